/*
 * Writes one faulty policy at a time into the policy tree and runs PolicyChecker in-process. Each
 * test expects a failed overall status and a given code among the messages of the Policy entry for
 * the resource the fault is reported under. The @Before step reloads the tree's config and
 * rewrites the default policies, so each test starts from good files whatever the previous one
 * left. policyMessages flattens the matching entries' messages into text that feeds both the
 * assertion and its failure label.
 */
package lbl.akenti.policyEngine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lbl.akenti.PolicyTree;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.policyEngine.check.CertInfo;
import lbl.akenti.policyEngine.check.CertInfoCollector;
import lbl.akenti.policyEngine.check.PolicyChecker;
import lbl.akenti.util.ConfFileParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The policy checks behind CheckPolicy, in-process: each fault is named on its policy. */
public class PolicyCheckerTest {
    static PolicyTree tree;

    @BeforeClass
    public static void makeTree() throws Exception {
        tree = new PolicyTree();
    }

    @Before
    public void goodPolicies() throws Exception {
        // The config is loaded before every test because PolicyChecker is called without one.
        ConfFileParser.loadFromFile(tree.conf.getPath());
        tree.writePolicies();
    }

    /** The messages of the Policy entry for the resource, one a line. */
    static String policyMessages(CertInfoCollector col, String resource) {
        CertInfo[] cinfos = col.getCertInfos();
        StringBuffer sb = new StringBuffer();
        // An entry must match on both type and resource; messages from several matches are joined
        // in order, and no match gives an empty string.
        for (int i = 0; i < cinfos.length; i++) {
            if (cinfos[i].getType().equals("Policy") && cinfos[i].getResource().equals(resource)) {
                AkentiMessage[] m = cinfos[i].getAkentiMessages();
                for (int j = 0; j < m.length; j++) {
                    sb.append(m[j]).append('\n');
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void policyForAnotherResourceIsNamed() throws Exception {
        // The file at R1/S1's place holds a policy for R1/S2, and 431 is expected on the entry
        // named by the policy's own resource, R1/S2.
        tree.writePolicy("R1/S1", tree.policy("R1/S2", tree.stakeholder,
            new CertificateAuthorityInfo[] { PolicyTree.caInfo(tree.ca, PolicyTree.fileURL(tree.ids)) },
            PolicyTree.fileURL(tree.useConds), PolicyTree.fileURL(tree.attrs), 0, 30));
        CertInfoCollector col = new PolicyChecker().checkPolicy("R1/S1");
        assertFalse(col.isStatus());
        assertTrue(policyMessages(col, "R1/S2"), policyMessages(col, "R1/S2").contains("431"));
    }

    @Test
    public void expiredPolicyIsNamed() throws Exception {
        // Both validity offsets are negative, so the policy has already expired and 480 is
        // expected.
        tree.writePolicy(tree.policy("R1", tree.stakeholder,
            new CertificateAuthorityInfo[] { PolicyTree.caInfo(tree.ca, PolicyTree.fileURL(tree.ids)) },
            PolicyTree.fileURL(tree.useConds), PolicyTree.fileURL(tree.attrs), -10, -1));
        CertInfoCollector col = new PolicyChecker().checkPolicy("R1");
        assertFalse(col.isStatus());
        assertTrue(policyMessages(col, "R1"), policyMessages(col, "R1").contains("480"));
    }

    @Test
    public void policySignedByKeyItsCAsDoNotCertifyIsNamed() throws Exception {
        // a self-signed CA that R1's policy does not list, with its certificate and that of the
        // signer it certified in the identity directory
        PolicyTree.Identity rogueCA = tree.identity("rogueca", "/C=US/O=Test/CN=Rogue CA", null,
                                                    tree.ids);
        PolicyTree.Identity rogue = tree.identity("rogue", "/C=US/O=Test/CN=Rogue", rogueCA,
                                                  tree.ids);
        // R1's policy is signed by rogue, whose chain leads to rogueCA. R1's policy lists only the
        // tree's CA, so its signer is not certified, and 481 is expected.
        tree.writePolicy(tree.policy("R1", rogue,
            new CertificateAuthorityInfo[] { PolicyTree.caInfo(tree.ca, PolicyTree.fileURL(tree.ids)) },
            PolicyTree.fileURL(tree.useConds), PolicyTree.fileURL(tree.attrs), 0, 30));
        CertInfoCollector col = new PolicyChecker().checkPolicy("R1");
        assertFalse(col.isStatus());
        assertTrue(policyMessages(col, "R1"), policyMessages(col, "R1").contains("481"));
    }
}

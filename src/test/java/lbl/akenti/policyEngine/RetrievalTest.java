package lbl.akenti.policyEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lbl.akenti.PolicyTree;
import lbl.akenti.policyEngine.check.CertInfo;
import lbl.akenti.policyEngine.check.CertInfoCollector;
import lbl.akenti.policyEngine.check.PolicyChecker;
import lbl.akenti.policyEngine.impl.AkentiEngine;
import lbl.akenti.util.LDAPSearchUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The same decisions with the certificates fetched over http (identity, use-condition and
 * attribute directories) and ldap (identity directories), from servers on loopback.
 */
public class RetrievalTest {
    static PolicyTree tree;

    @BeforeClass
    public static void makeTree() throws Exception {
        LDAPSearchUtil.init();
        tree = new PolicyTree();
    }

    @AfterClass
    public static void stop() {
        PolicyTree.stopServers();
    }

    static String[] granted(String resource, PolicyTree.Identity user) throws Exception {
        assertTrue(AkentiEngine.init(tree.conf.getPath(), new StringBuffer()));
        AkentiEngine eng = new AkentiEngine();
        if (!eng.checkAccess(resource, user.principal())) {
            return new String[] { eng.getAkentiMessage().toString() };
        }
        return eng.getCapabilityCertificate().getUnConditionalActions();
    }

    @Test
    public void http() throws Exception {
        String http = PolicyTree.serveHttp(tree.base);
        tree.writePolicies(http + "/ids", http + "/ids2", http + "/useconds", http + "/attrs");
        assertArrayEquals(new String[] { "read", "write" }, granted("R1", tree.alice));
        assertArrayEquals(new String[] { "delete", "read" }, granted("R1", tree.carol));
        assertArrayEquals(new String[] { "read" }, granted("R1/S1", tree.dave));
        assertEquals(450, Integer.parseInt(granted("R1", tree.bob)[0].substring(0, 3)));

        CertInfoCollector col = new PolicyChecker().checkPolicy("R1/S1");
        assertTrue(col.isStatus());
        CertInfo[] cinfos = col.getCertInfos();
        assertEquals(http + "/useconds", cinfos[cinfos.length - 1].getLocation());
    }

    @Test
    public void ldap() throws Exception {
        String ldap = tree.serveLdap();
        tree.writePolicies(ldap, ldap, PolicyTree.fileURL(tree.useConds),
                           PolicyTree.fileURL(tree.attrs));
        assertArrayEquals(new String[] { "read", "write" }, granted("R1", tree.alice));
        assertArrayEquals(new String[] { "delete", "read" }, granted("R1", tree.carol));
        assertArrayEquals(new String[] { "read" }, granted("R1/S1", tree.dave));
        assertEquals(430, Integer.parseInt(granted("R1", tree.dave)[0].substring(0, 3)));
        assertTrue(new PolicyChecker().checkPolicy("R1/S1").isStatus());
    }
}

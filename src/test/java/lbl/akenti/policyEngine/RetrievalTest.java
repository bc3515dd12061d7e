/*
 * Repeats engine decisions and policy checks with the policies pointing at certificate directories
 * served over http and ldap on loopback, expecting the same outcomes as with local files.
 * LDAPSearchUtil.init runs before the tree is built, and stopServers ends the servers once all
 * tests are done.
 */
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
        assertTrue(AkentiEngine.init(tree.conf.getPath(), new StringBuffer()));
    }

    @AfterClass
    public static void stop() {
        PolicyTree.stopServers();
    }

    @Test
    public void http() throws Exception {
        String http = PolicyTree.serveHttp(tree.base);
        // The four locations are, in order, the identity directory, the second identity directory,
        // use-conditions and attributes; here all four are served over http.
        tree.writePolicies(http + "/ids", http + "/ids2", http + "/useconds", http + "/attrs");
        // No desired actions are given, so carol's full grant of delete and read is expected.
        AkentiEngine eng = AkentiEngineTest.check("R1", tree.carol);
        assertArrayEquals(eng.getAkentiMessage().toString(), new String[] { "delete", "read" },
                          eng.getCapabilityCertificate().getUnConditionalActions());

        CertInfoCollector col = new PolicyChecker().checkPolicy("R1/S1");
        assertTrue(col.isStatus());
        CertInfo[] cinfos = col.getCertInfos();
        // The last CertInfo is expected to be the use-condition entry, located at the http URL.
        assertEquals(http + "/useconds", cinfos[cinfos.length - 1].getLocation());
    }

    @Test
    public void ldap() throws Exception {
        String ldap = tree.serveLdap();
        // Only the two identity directories move to ldap; use-conditions and attributes stay at
        // file URLs.
        tree.writePolicies(ldap, ldap, PolicyTree.fileURL(tree.useConds),
                           PolicyTree.fileURL(tree.attrs));
        AkentiEngine eng = AkentiEngineTest.check("R1/S1", tree.dave);
        assertArrayEquals(eng.getAkentiMessage().toString(), new String[] { "read" },
                          eng.getCapabilityCertificate().getUnConditionalActions());
        assertTrue(new PolicyChecker().checkPolicy("R1/S1").isStatus());
    }
}

/*
 * Runs CheckAccess and CheckPolicy through the command dispatcher in a child JVM via
 * PolicyTree.akenti, checking exit codes and printed text under both long and short command names
 * (CA, CP). Each Run carries exit, out and err, and its toString labels every assertion.
 */
package lbl.akenti.policyEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lbl.akenti.PolicyTree;

import org.junit.BeforeClass;
import org.junit.Test;

/** CheckAccess and CheckPolicy as the dispatcher runs them, in their own JVM. */
public class CheckCommandsTest {
    static PolicyTree tree;

    @BeforeClass
    public static void makeTree() throws Exception {
        tree = new PolicyTree();
    }

    @Test
    public void checkAccess() throws Exception {
        String conf = tree.conf.getPath();
        // -x passes a user certificate file; exit 0 comes with a capability certificate that lists
        // write.
        PolicyTree.Run r = PolicyTree.akenti("CheckAccess", "-f", conf, "-r", "R1",
                                             "-x", tree.alice.cert.getPath());
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.out.contains("<CapabilityCertificate>")
                   && r.out.contains("<Action>write</Action>"));

        // With -q the output gives the allowed actions and the use-condition's text.
        r = PolicyTree.akenti("CA", "-f", conf, "-r", "R1/S1", "-x", tree.alice.cert.getPath(), "-q");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.out.contains("Allowed actions: read, write")
                   && r.out.contains("( project = apollo )"));

        // With no certificate file, -u gives the user DN and -c the CA's DN; -P adds the policy
        // and attribute certificates to the output.
        r = PolicyTree.akenti("CA", "-f", conf, "-r", "R1", "-u", tree.carol.dn,
                              "-c", tree.carol.caDN(), "-P");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.out.contains("<PolicyCertificate>")
                   && r.out.contains("<Constraint>( role = admin )</Constraint>")
                   && r.out.contains("<AttributeCertificate>")
                   && r.out.contains("<Action>delete</Action>"));

        // A denial exits 1, reports on standard error and prints no capability.
        r = PolicyTree.akenti("CA", "-f", conf, "-r", "R1", "-x", tree.bob.cert.getPath());
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.toString(), r.err.contains("denied") && !r.out.contains("Capability"));
    }

    @Test
    public void checkPolicy() throws Exception {
        String conf = tree.conf.getPath();
        String[] levels = { "2", "3" };
        // Both levels list R1/S1's use-condition at its file location, but a PolicyCertificate is
        // printed only at level 3.
        for (int i = 0; i < levels.length; i++) {
            PolicyTree.Run r = PolicyTree.akenti("CheckPolicy", "-f", conf, "-r", "R1/S1",
                                                 "-l", levels[i]);
            assertEquals(r.toString(), 0, r.exit);
            assertTrue(r.toString(), r.out.contains("Resource = R1/S1, Used = true, Type = UseCondition")
                       && r.out.contains("Location = " + PolicyTree.fileURL(tree.useConds)));
            assertEquals(r.toString(), levels[i].equals("3"), r.out.contains("<PolicyCertificate>"));
        }

        // With R1's policy file removed, checking R1/S1 fails with 404 and exit 1, so the check
        // needs the root's policy as well as its own; writePolicies puts the file back.
        assertTrue(tree.policyFile("R1").delete());
        try {
            PolicyTree.Run r = PolicyTree.akenti("CP", "-f", conf, "-r", "R1/S1", "-v");
            assertEquals(r.toString(), 1, r.exit);
            assertTrue(r.toString(), r.out.contains("404 root policy file does not exist"));
        } finally {
            tree.writePolicies();
        }
    }
}

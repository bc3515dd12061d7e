/*
 * Exercises resource administration on plain directories. First, the browse, create and
 * delete-resource commands and the policy upload and delete commands run through the dispatcher in
 * a child JVM. Then the same rules are checked by calling LocalProtocolHandler.process directly
 * and reading the response codes. Each test gets a fresh temporary layout with two roots on disk
 * and a third, Rel, named by a relative path, so no state carries over between tests. With -v, a
 * command prints its code and message, followed by any listing.
 */
package lbl.akenti.protocolHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import lbl.akenti.PolicyTree;
import lbl.akenti.PolicyTree.Run;
import lbl.akenti.messaging.CreateResourceRequest;
import lbl.akenti.messaging.DeletePolicyCertificateRequest;
import lbl.akenti.messaging.DeleteResourceRequest;
import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.util.ConfFileParser;

import org.junit.Before;
import org.junit.Test;

/** The local resource administration commands and the rules of LocalProtocolHandler. */
public class ResourceAdminTest {

    /**
     * roots holds R1, R2 lives under a sibling roots2 directory, and conf names all three roots
     * plus the policy file name.
     */
    private File roots, conf;

    @Before
    public void twoRoots() throws Exception {
        File base = Files.createTempDirectory("resources").toFile();
        roots = new File(base, "roots");
        new File(roots, "R1").mkdirs();
        new File(base, "roots2/R2").mkdirs();
        conf = new File(base, "conf.txt");
        // Rel's relative path is what makes creating under it fail with 713 later.
        PolicyTree.write(conf, "# two roots\nRootResourceName R1 " + roots
                + "\nRootResourceName R2 " + new File(base, "roots2")
                + "\nRootResourceName Rel relative/path\n"
                + "PolicyFileName policy\nAK_CERT_ENC_TYPE PEM\n");
    }

    private Run run(String command, String resource) throws Exception {
        // With no resource, only -f and -v are passed, and browsing then lists the root resources.
        return resource == null ? PolicyTree.akenti(command, "-f", conf.getPath(), "-v")
            : PolicyTree.akenti(command, "-f", conf.getPath(), "-r", resource, "-v");
    }

    @Test
    public void resourceBrowseListsRootsThenSubResources() throws Exception {
        new File(roots, "R1/S1").mkdir();
        new File(roots, "R1/plain.txt").createNewFile();
        Run r = run("RB", null);
        assertEquals(r.toString(), 0, r.exit);
        // Roots are listed in config order after the 162 line.
        assertEquals("162 Resource Browse is OK, listing root resources\nR1\nR2\nRel\n", r.out);
        r = run("ResourceBrowse", "R1");
        // Only directories count as sub-resources, so plain.txt is left out.
        assertEquals(r.toString(), "161 Resource Browse is OK\nS1\n", r.out);
        // An empty path segment fails parsing with 701 and exit 1.
        r = run("RB", "R1//S1");
        assertEquals(r.toString(), 1, r.exit);
        assertEquals("701 parsing resource name failed\n", r.out);
    }

    @Test
    public void createResourceMakesOneLevel() throws Exception {
        assertEquals(0, run("CR", "R1/S1").exit);
        // Creating works one level below an existing resource; R1/X/Y fails because R1/X does not
        // exist, and creating R1/S1 again gives 714.
        Run r = run("CreateResource", "R1/S1/T1");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(new File(roots, "R1/S1/T1").isDirectory());
        assertEquals("714 resource already exists\n", run("CR", "R1/S1").out);
        assertEquals(1, run("CR", "R1/X/Y").exit);
    }

    @Test
    public void deleteResourceRemovesOnlyEmptyResources() throws Exception {
        new File(roots, "R1/S1/T1").mkdirs();
        // A resource with sub-resources is refused with 756 and left in place; deleting from the
        // deepest level up works.
        Run r = run("DR", "R1/S1");
        assertEquals(r.toString(), 1, r.exit);
        assertEquals("756 resource could not be deleted, it is not empty\n", r.out);
        assertEquals(0, run("DeleteResource", "R1/S1/T1").exit);
        assertEquals(0, run("DR", "R1/S1").exit);
        assertFalse(new File(roots, "R1/S1").exists());
        // a resource's policy file is not a resource
        new File(roots, "R1/policy").createNewFile();
        // policy is the PolicyFileName from conf, so a file by that name is not a resource and
        // gives 754.
        assertEquals("754 resource doesn't exists\n", run("DR", "R1/policy").out);
    }

    @Test
    public void missingOptionsGiveUsage() throws Exception {
        // Without -f each command exits 2 with usage text starting "Must provide a"; CR also exits
        // 2 when only -r is missing.
        String[] commands = { "RB", "CR", "DR", "UP", "DP" };
        for (int i = 0; i < commands.length; i++) {
            Run r = PolicyTree.akenti(commands[i], "-v");
            assertEquals(commands[i], 2, r.exit);
            assertTrue(r.err, r.err.startsWith("Must provide a"));
        }
        assertEquals(2, PolicyTree.akenti("CR", "-f", conf.getPath()).exit);
    }

    @Test
    public void uploadedPolicyIsCheckedAndDeleted() throws Exception {
        // A full PolicyTree with signed policies and its own config is needed here rather than the
        // two-root layout above.
        PolicyTree tree = new PolicyTree();
        File policy = tree.policyFile("R1/S1");
        File copy = new File(tree.base, "S1policy.xml");
        // With the policy moved out, the upload gets no -r, yet it is expected to put the file
        // back at R1/S1's policy path.
        assertTrue(policy.renameTo(copy));
        String confPath = tree.conf.getPath();

        Run r = PolicyTree.akenti("UP", "-f", confPath, "-p", copy.getPath(), "-v");
        assertEquals(r.toString(), "181 Upload Certificate is OK\n", r.out);
        assertTrue(policy.isFile());
        // The restored policy passes CheckPolicy with exit 0.
        assertEquals(0, PolicyTree.akenti("CP", "-f", confPath, "-r", "R1/S1").exit);
        File useCond = tree.useConds.listFiles()[0];
        // A use-condition certificate is refused as a policy upload with exit 2.
        assertEquals(2, PolicyTree.akenti("UploadPolCert", "-f", confPath, "-p", useCond.getPath())
                        .exit);

        r = PolicyTree.akenti("DP", "-f", confPath, "-r", "R1/S1", "-v");
        assertEquals(r.toString(), "191 Delete Certificate is OK\n", r.out);
        assertFalse(policy.exists());
        // Deleting a second time fails with 734 and exit 1.
        r = PolicyTree.akenti("DeletePolCert", "-f", confPath, "-r", "R1/S1", "-v");
        assertEquals(r.toString(), 1, r.exit);
        assertEquals("734 resource policy certificate does not exist\n", r.out);
    }

    private int code(Object response) throws Exception {
        // A response of any other type would make this cast throw ClassCastException.
        return ((lbl.akenti.messaging.AkentiResponse) response).getMessage().getCode();
    }

    @Test
    public void resourceNamesAndRootsAreChecked() throws Exception {
        // process reads its roots from the loaded config, so conf must be loaded first.
        ConfFileParser.loadFromFile(conf.getPath());
        LocalProtocolHandler h = new LocalProtocolHandler();
        // Empty segments, "..", leading or trailing slashes and spaces all give 711.
        String[] bad = { "R1//S1", "../x", "/R1", "R1/", "R1 S1" };
        for (int i = 0; i < bad.length; i++) {
            assertEquals(bad[i], 711, code(h.process(new CreateResourceRequest(1, bad[i]))));
        }
        // R9 is no root (712), Rel's relative root gives 713, and a plain file at the path gives
        // 715.
        assertEquals(712, code(h.process(new CreateResourceRequest(1, "R9/S1"))));
        assertEquals(713, code(h.process(new CreateResourceRequest(1, "Rel/S1"))));
        new File(roots, "R1/file").createNewFile();
        assertEquals(715, code(h.process(new CreateResourceRequest(1, "R1/file"))));
        // Browsing a missing resource gives 704, deleting it gives 754, and deleting root R2
        // itself gives 755.
        assertEquals(704, code(h.process(new ResourceBrowseRequest(1, "R1/none"))));
        assertEquals(754, code(h.process(new DeleteResourceRequest(1, "R1/none"))));
        assertEquals(755, code(h.process(new DeleteResourceRequest(1, "R2"))));
        // Once R2's directory is gone, creating the root gives 716.
        assertTrue(new File(roots.getParentFile(), "roots2/R2").delete());
        assertEquals(716, code(h.process(new CreateResourceRequest(1, "R2"))));
        assertEquals(734, code(h.process(new DeletePolicyCertificateRequest(1, "R1/none"))));
    }
}

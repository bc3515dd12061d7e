/*
 * Starts a SOAP server in this JVM on a free port with the tree's config, then runs the Remote*
 * commands in child JVMs against it. They reach it through a client config holding host, port and
 * SslMode off. Each test checks exit codes, output and the files on disk. The server and client
 * config are shared across tests, so tests that change the tree restore it in finally.
 * noServerMeansExit3 makes its own client config for a port that was just released, so nothing
 * listens there.
 */
package lbl.akenti.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import lbl.akenti.PolicyTree;
import lbl.akenti.stub.SoapServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Remote* commands, run through the dispatcher in their own JVM, against the stand-in SOAP
 * server started in this JVM on a free loopback port with the policy tree's config.
 */
public class RemoteCommandsTest {
    static PolicyTree tree;
    static HttpServer server;
    static File client;

    @BeforeClass
    public static void start() throws Exception {
        tree = new PolicyTree();
        // Port 0 lets the server take any free port; the port actually bound is read back from its
        // address.
        server = SoapServer.start(tree.conf.getPath(), 0);
        client = clientConf(server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        // stop(0) shuts the server down without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** The client config lines that point the Remote* commands at the port. */
    static File clientConf(int port) throws Exception {
        // The file is created in the tree's base directory.
        File f = File.createTempFile("client", ".txt", tree.base);
        PolicyTree.write(f, "AkentiHost 127.0.0.1\nAkentiPort " + port + "\nSslMode off\n");
        return f;
    }

    /** Runs the command with -F and the client config, then the other arguments. */
    static PolicyTree.Run remote(File conf, String command, String... args) throws Exception {
        // -F and the client config go right after the command name, ahead of the other options.
        List all = new ArrayList();
        all.add(command);
        all.add("-F");
        all.add(conf.getPath());
        all.addAll(Arrays.asList(args));
        return PolicyTree.akenti((String[]) all.toArray(new String[all.size()]));
    }

    @Test
    public void remoteCheckAccess() throws Exception {
        PolicyTree.Run r = remote(client, "RemoteCheckAccess", "-r", "R1/S1",
                                  "-x", tree.alice.cert.getPath(), "-q");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.out.contains("Allowed actions: read, write")
                   && r.out.contains("( project = apollo )"));

        // -R restricts the request to delete. The grant is reported on standard error, and -P
        // prints the policy, attribute and capability certificates on standard output.
        r = remote(client, "RCA", "-r", "R1", "-u", tree.carol.dn, "-c", tree.carol.caDN(),
                   "-R", "delete", "-P");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.err.contains("access granted on R1: actions [delete]")
                   && r.out.contains("<PolicyCertificate>")
                   && r.out.contains("<Constraint>( role = admin )</Constraint>")
                   && r.out.contains("<AttributeCertificate>")
                   && r.out.contains("<CapabilityCertificate>")
                   && r.out.contains("<Action>delete</Action>"));

        // A denial exits 1 and prints no capability, as with the local command.
        r = remote(client, "RCA", "-r", "R1", "-x", tree.bob.cert.getPath());
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.toString(), r.err.contains("denied") && !r.out.contains("Capability"));
    }

    @Test
    public void remoteCheckPolicy() throws Exception {
        PolicyTree.Run r = remote(client, "RemoteCheckPolicy", "-r", "R1/S1", "-v");
        assertEquals(r.toString(), 0, r.exit);
        // -v puts the 150 line first. Splitting on the UseCondition entry with its file location
        // gives 5 pieces for 4 matches: two use-conditions for each of R1 and R1/S1.
        assertTrue(r.toString(), r.out.startsWith("150 Policy is OK")
                   && r.out.contains("Location = " + PolicyTree.fileURL(tree.useConds)));
        // both use-conditions of each of R1 and R1/S1, each found good where it was found
        assertEquals(r.toString(), 5, r.out.split("Used = true, Type = UseCondition\nLocation = "
                                                  + PolicyTree.fileURL(tree.useConds)).length);

        File policy = tree.policyFile("R1/S1");
        try {
            String xml = new String(Files.readAllBytes(policy.toPath()), "UTF-8");
            // Changing CacheTime edits the policy's XML, and the check then marks R1/S1's Policy
            // entry Used = false and exits 1.
            Files.write(policy.toPath(), xml.replace("<CacheTime>3600<", "<CacheTime>3601<")
                        .getBytes("UTF-8"));
            r = remote(client, "RCP", "-r", "R1/S1");
            assertEquals(r.toString(), 1, r.exit);
            assertTrue(r.toString(), r.out.contains("Resource = R1/S1, Used = false, Type = Policy"));
        } finally {
            tree.writePolicies();
        }
    }

    @Test
    public void remoteResourceBrowse() throws Exception {
        // the root resources of every config loaded in this JVM, so R1 among others
        PolicyTree.Run r = remote(client, "RemoteResourceBrowse");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), Arrays.asList(r.out.split("\n")).contains("R1"));

        r = remote(client, "RRB", "-r", "R1", "-v");
        assertEquals(r.toString(), 0, r.exit);
        // Only S1 is expected under R1, so New and Old must not be left behind by the other tests.
        assertEquals(r.toString(), "161 Resource Browse is OK\nS1\n", r.out);
    }

    @Test
    public void remoteCreateResource() throws Exception {
        File dir = new File(tree.resources, "R1/S1/New");
        try {
            PolicyTree.Run r = remote(client, "RemoteCreateResource", "-r", "R1/S1/New");
            assertEquals(r.toString(), 0, r.exit);
            assertTrue(dir.isDirectory());
        } finally {
            // File.delete removes only an empty directory, which New is.
            dir.delete();
        }
    }

    @Test
    public void remoteDeleteResource() throws Exception {
        File dir = new File(tree.resources, "R1/S1/Old");
        // mkdir must create the directory now, so that its absence afterwards comes from the
        // command.
        assertTrue(dir.mkdir());
        PolicyTree.Run r = remote(client, "RemoteDeleteResource", "-r", "R1/S1/Old", "-v");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.toString(), r.out.contains("176 Delete Resource is OK"));
        assertFalse(dir.exists());
    }

    @Test
    public void remoteUploadPolCert() throws Exception {
        File policy = tree.policyFile("R1/S1");
        File upload = new File(tree.base, "upload-policy");
        // The policy is moved out so that only the upload can recreate it; the two files' texts
        // must then be equal.
        Files.move(policy.toPath(), upload.toPath());
        try {
            PolicyTree.Run r = remote(client, "RemoteUploadPolCert", "-p", upload.getPath());
            assertEquals(r.toString(), 0, r.exit);
            assertEquals(new String(Files.readAllBytes(upload.toPath()), "UTF-8"),
                         new String(Files.readAllBytes(policy.toPath()), "UTF-8"));
        } finally {
            // REPLACE_EXISTING restores the file whether or not the upload wrote it.
            Files.copy(upload.toPath(), policy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void remoteDeletePolCert() throws Exception {
        try {
            PolicyTree.Run r = remote(client, "RDP", "-r", "R1/S1", "-v");
            assertEquals(r.toString(), 0, r.exit);
            assertFalse(tree.policyFile("R1/S1").exists());
        } finally {
            // writePolicies rewrites the deleted policy for later tests.
            tree.writePolicies();
        }
    }

    @Test
    public void noServerMeansExit3() throws Exception {
        // Binding port 0 on loopback and closing at once gives a port with nothing listening; exit
        // 3 marks the connection error, reported with the URL built from host and port.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        PolicyTree.Run r = remote(clientConf(port), "RCP", "-r", "R1");
        assertEquals(r.toString(), 3, r.exit);
        assertTrue(r.toString(), r.err.contains("There was an error connecting to http://127.0.0.1:"
                                                + port + "/"));
    }
}

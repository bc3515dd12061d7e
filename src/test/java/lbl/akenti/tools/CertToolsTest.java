/*
 * Runs the certificate tools through the dispatcher in a child JVM: template printing, generation,
 * pretty printing, format conversion and signature verification. A class-wide temporary folder
 * holds a test key pair and a use-condition certificate for R1/S1, signed with that key and saved
 * as XML. setUp makes them once, and several tests read them. run stores each command's standard
 * output in the static out, so a test must read out right after the run it belongs to.
 */
package lbl.akenti.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import lbl.akenti.PolicyTree;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.TestKeys;
import lbl.akenti.certs.UseCondCertGenerator;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.util.Util;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The certificate commands, run through the dispatcher in a separate JVM.
 */
public class CertToolsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static TestKeys keys;

    // a use-condition certificate signed with keys, in XML
    static File signed;

    static String out;

    @BeforeClass
    public static void setUp() throws Exception {
        // The certificate's subject and issuer DNs become the use-condition's issuer.
        keys = new TestKeys(tmp.newFolder(), "/C=US/O=Test Lab/CN=Issuer");
        UseCondCertGenerator gen = new UseCondCertGenerator();
        gen.setIssuer(new AkentiIssuer(new AkentiPrincipal(keys.cert.getSubjectDN(),
                                                           keys.cert.getIssuerDN())));
        gen.setResource("R1/S1");
        gen.sign("MD5withRSA", keys.key);
        signed = tmp.newFile("uc.xml");
        // These saved bytes are what convertToPemAndBack expects its round trip to reproduce
        // exactly.
        AkentiCertificateFactory.writeCertToFile("XML", gen.generate(), signed.getPath());
    }

    /** Runs the dispatcher with args and returns its exit code; its standard output goes to out. */
    static int run(String... args) throws Exception {
        PolicyTree.Run r = PolicyTree.akenti(args);
        out = r.out;
        return r.exit;
    }

    static File write(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void certGenSignsEditedTemplate() throws Exception {
        assertEquals(0, run("PrintAkentiCertTemplate", "-t", "Attribute"));
        // The template's placeholder attribute name becomes group; the hash of this unsigned
        // template gives the output file's name.
        File template = write(out.replace("<AttrName>NO_NAME<", "<AttrName>group<"));
        String p12 = keys.file("key.p12").getPath();
        String pw = keys.file("pw.txt").getPath();
        String hash = Util.createHashName(AkentiCertificateFactory
            .initCertFromFile("XML", template.getPath()).getHashString());

        // -o gives a path prefix, and the file written is the prefix plus "." plus the hash name
        // plus ".0".
        assertEquals(0, run("CG", "-i", template.getPath(), "-k", p12, "-p", pw,
                            "-o", new File(keys.dir, "alice").getPath()));
        File result = new File(keys.dir, "alice." + hash + ".0");
        AttributeCertificate cert = (AttributeCertificate)
            AkentiCertificateFactory.initCertFromFile("XML", result.getPath());
        assertEquals("group", cert.getAttribute());
        // CG signs with SHA256withRSA, unlike the MD5withRSA use-condition made in setUp.
        assertEquals("SHA256withRSA", cert.getSignatureAlg());
        assertTrue(cert.verify(keys.cert.getPublicKey()));

        // without -o the certificate, and only it, goes to the screen
        assertEquals(0, run("CG", "-i", template.getPath(), "-k", p12, "-p", pw));
        // The captured output is written back to a file so it can be parsed and verified like the
        // saved one.
        assertTrue(AkentiCertificateFactory.initCertFromFile("XML", write(out).getPath())
                   .verify(keys.cert.getPublicKey()));

        // CG without -k, and PT without -t, exit 2.
        assertEquals(2, run("CG", "-i", template.getPath(), "-p", pw));
        assertEquals(2, run("PT"));
    }

    @Test
    public void prettyPrintShowsHeaderAndContent() throws Exception {
        assertEquals(0, run("PP", "-a", signed.getPath()));
        // PP shows the issuer's name and the certificate's resource.
        assertTrue(out, out.contains("Name: /C=US/O=Test Lab/CN=Issuer"));
        assertTrue(out, out.contains("Resource: R1/S1"));

        // an attribute certificate without its value is refused as unparsable
        assertEquals(0, run("PT", "-t", "Attribute"));
        // Removing the AttrValue element makes the template fail to parse, reported on standard
        // error.
        PolicyTree.Run r = PolicyTree.akenti("PP", "-a",
            write(out.replaceAll("<AttrValue>.*</AttrValue>", "")).getPath());
        assertTrue(r.toString(), r.err.contains("XML (parsing failed)"));
    }

    @Test
    public void convertToPemAndBack() throws Exception {
        assertEquals(0, run("CO", "-a", signed.getPath(), "-o", "PEM"));
        assertTrue(out, out.startsWith("-----BEGIN USECONDITION CERTIFICATE-----"));
        // The PEM text from standard output is fed back in; converting it to XML must give the
        // saved file's text exactly.
        assertEquals(0, run("CO", "-a", write(out).getPath(), "-i", "PEM", "-o", "XML"));
        assertEquals(new String(Files.readAllBytes(signed.toPath()), "UTF-8"), out);
    }

    @Test
    public void verifyChecksSignature() throws Exception {
        String x509 = keys.file("cert.pem").getPath();
        assertEquals(0, run("VA", "-a", signed.getPath(), "-x", x509));
        String text = new String(Files.readAllBytes(signed.toPath()), "UTF-8");
        // Changing the resource alters the signed content, so VA exits 1 with "Signature: FAILED";
        // without -x it exits 2.
        File altered = write(text.replace(">R1/S1<", ">R1/S2<"));
        assertEquals(1, run("VA", "-a", altered.getPath(), "-x", x509));
        assertTrue(out, out.contains("Signature: FAILED"));
        assertEquals(2, run("VA", "-a", signed.getPath()));
    }
}

/*
 * Builds one certificate of each kind through its generator, signs it with a throwaway RSA key,
 * and checks that it verifies both before and after being written to a file and read back. The
 * keys are made once per class by TestKeys inside a class-wide temporary folder, so makeKeys must
 * run before any test. Each test fills its generator's own fields, hands the generator to sign for
 * the shared header and signature, and passes the result to assertRoundTrips. A last test flips
 * one bit of a serialized certificate and expects verify to fail.
 */
package lbl.akenti.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Condition;
import lbl.akenti.certs.elements.ConditionalActions;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.util.XMLUtil;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Each certificate type survives the stream form, XML and PEM with its signature intact.
 */
public class CertificatesTest {

    /**
     * JUnit creates this folder before makeKeys runs and deletes it after all tests finish, so the
     * keys and every written certificate file exist only for this class run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by makeKeys and shared by all tests; its certificate's public key is the one every
     * verify call checks against.
     */
    static TestKeys keys;

    /**
     * Used both as the openssl subject of the signing certificate and as the issuer DN written
     * into each certificate.
     */
    static final String ISSUER = "/C=US/O=Test Lab/CN=Issuer";
    /**
     * The CA DN that is paired with ISSUER and with the principals, and that also appears inside
     * CONDITION.
     */
    static final String CA = "/C=US/O=Test Lab/CN=Test CA";

    // a constraint with one attribute info of each type 1, 2 and 3
    static final String CONDITION =
        "<Condition><Constraint>(ou = Lab) &amp;&amp; (role = admin) || (quota = big)</Constraint>"
        + "<AttributeInfo type='X509'><AttrName>ou</AttrName><AttrValue>Lab</AttrValue>"
        + "<CA>" + CA + "</CA><CA>/CN=Other CA</CA></AttributeInfo>"
        + "<AttributeInfo type='AttributeCertificate'><AttrName>role</AttrName>"
        + "<AttrValue>admin</AttrValue><Issuer><DN>" + ISSUER + "</DN><CADN>" + CA + "</CADN>"
        + "</Issuer><Directory>file:/tmp/attr certs</Directory></AttributeInfo>"
        + "<AttributeInfo type='Authority'><AttrName>quota</AttrName><AttrValue>big</AttrValue>"
        + "<Authority><DN>/CN=Quota</DN><CADN>" + CA + "</CADN></Authority>"
        + "<Directory>http://localhost/q</Directory><Argument>a \"quoted\" arg</Argument>"
        + "<Argument>x</Argument></AttributeInfo></Condition>";

    /**
     * Runs once before the tests, after the class rule has created tmp, because newFolder needs
     * that folder to exist.
     */
    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new TestKeys(tmp.newFolder(), ISSUER);
    }

    /**
     * Parses the text as UTF-8 XML and returns its root element, which is the form the Condition
     * and CertificateAuthorityInfo constructors take here.
     */
    static Element xml(String text) throws Exception {
        return XMLUtil.readDocument(new ByteArrayInputStream(text.getBytes("UTF-8")))
            .getDocumentElement();
    }

    /**
     * The caller sets the fields specific to the certificate kind first; this method adds the
     * header common to all kinds, signs with MD5withRSA and the test key, and only then calls
     * generate.
     */
    static AkentiCertificate sign(AkentiCertGenerator gen) throws Exception {
        gen.setVersionNumber(2);
        gen.setUniqueID("id-1");
        gen.setIssuer(new AkentiIssuer(new AkentiPrincipal(ISSUER, CA)));
        gen.sign("MD5withRSA", keys.key);
        return gen.generate();
    }

    /**
     * Writes the certificate as XML and as PEM and reads both back without naming the format:
     * the same class, and the signature still verifies over what was read.
     */
    static void assertRoundTrips(AkentiCertificate cert) throws Exception {
        // Checking the freshly signed certificate first means that a failure inside the loop
        // points at writing or reading, not at signing.
        assertTrue(cert.verify(keys.cert.getPublicKey()));
        String[] formats = { "XML", "PEM" };
        for (int i = 0; i < formats.length; i++) {
            // Each format gets its own new temporary file, so the PEM pass cannot read what the
            // XML pass wrote.
            File f = tmp.newFile();
            AkentiCertificateFactory.writeCertToFile(formats[i], cert, f.getPath());
            AkentiCertificate back = AkentiCertificateFactory.initCertFromFile(null, f.getPath());
            // Comparing the exact classes shows that the reader picked the right certificate kind
            // and not some common base type.
            assertEquals(cert.getClass(), back.getClass());
            // The format name is the assertion message, so a failure tells which of XML or PEM
            // broke.
            assertTrue(formats[i], back.verify(keys.cert.getPublicKey()));
        }
    }

    @Test
    public void attributeCertificateRoundTrips() throws Exception {
        AttributeCertGenerator gen = new AttributeCertGenerator();
        // The DN holds embedded double quotes, and the value below holds a backslash, quotes, a
        // u-umlaut and a CJK character, so escaping and non-ASCII text are tested in both formats.
        gen.setPrincipal(new AkentiPrincipal("/O=Test Lab/CN=Alice \"Al\" Smith", CA));
        gen.setAttribute("group name");
        gen.setValue("dev \\ ops \u00fc\u4e2d \"x\"");
        gen.setCondition(new Condition(xml(CONDITION)));
        assertRoundTrips(sign(gen));
    }

    @Test
    public void useCondCertificateRoundTrips() throws Exception {
        UseCondCertGenerator gen = new UseCondCertGenerator();
        // Sets critical and local scope to true and gives two actions, one containing a space,
        // next to the full three-part condition.
        gen.setResource("R1/S1");
        gen.setCritical(true);
        gen.setLocalScope(true);
        gen.setCondition(new Condition(xml(CONDITION)));
        gen.setActions(new String[] { "read", "write file" });
        assertRoundTrips(sign(gen));
    }

    @Test
    public void policyCertificateRoundTrips() throws Exception {
        // The signing certificate's own PEM text is embedded in the CA info XML, so a whole X.509
        // certificate must survive while nested inside the policy certificate.
        String pem = new String(Files.readAllBytes(keys.file("cert.pem").toPath()), "US-ASCII");
        PolicyCertGenerator gen = new PolicyCertGenerator();
        gen.setResource("R1");
        gen.setCacheTime(7200);
        gen.setCertificateAuthorityInfos(new CertificateAuthorityInfo[] {
            new CertificateAuthorityInfo(xml("<CertificateAuthority><X509Certificate>" + pem
                + "</X509Certificate><IdentityDirectory>file:/tmp/ids</IdentityDirectory>"
                + "</CertificateAuthority>")) });
        // Holds one populated group and one built with no arguments, so an empty group is
        // round-tripped too.
        gen.setUseCondIssuerGroups(new UseCondIssuerGroup[] {
            new UseCondIssuerGroup(new AkentiPrincipal[] { new AkentiPrincipal(ISSUER, CA) },
                                   new Directory[] { new Directory("file:/tmp/uc") }),
            new UseCondIssuerGroup() });
        gen.setAttributeDirectories(new Directory[] { new Directory("file:/tmp/attrs") });
        assertRoundTrips(sign(gen));
    }

    @Test
    public void capabilityCertificateRoundTrips() throws Exception {
        CapabilityCertGenerator gen = new CapabilityCertGenerator();
        gen.setResource("R1/S1");
        gen.setPrincipal(new AkentiPrincipal("/O=Test Lab/CN=Alice", CA));
        // Binds the test public key into the capability, the same key that later verifies the
        // signature.
        gen.setPublicKey(keys.cert.getPublicKey());
        gen.setUnConditionalActions(new String[] { "read" });
        // two in a row: each starts right after the other's closing boolean
        gen.setConditionalActions(new ConditionalActions[] {
            new ConditionalActions(new Condition(xml(CONDITION)),
                                   new String[] { "write", "delete" }, true),
            new ConditionalActions(new Condition("(x = y)"), new String[] { "list" }) });
        assertRoundTrips(sign(gen));
    }

    /**
     * Signs a certificate with only the header fields set, then parses the altered bytes straight
     * through the UseCondCertificate stream constructor rather than through the factory.
     */
    @Test
    public void tamperedCertificateFailsVerify() throws Exception {
        // a changed signature byte, the last byte of the stream form
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sign(new UseCondCertGenerator()).writeObject(new AkentiOutputStream(baos));
        byte[] data = baos.toByteArray();
        // XOR with 1 flips the lowest bit, so this byte always differs from the byte that was
        // signed.
        data[data.length - 1] ^= 1;
        assertFalse(new UseCondCertificate(new AkentiInputStream(new ByteArrayInputStream(data)))
                    .verify(keys.cert.getPublicKey()));
    }
}

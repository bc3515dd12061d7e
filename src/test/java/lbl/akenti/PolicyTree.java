package lbl.akenti;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

import lbl.akenti.certs.AkentiCertGenerator;
import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.AttributeCertGenerator;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.PolicyCertGenerator;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertGenerator;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Condition;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.util.Base64;
import lbl.akenti.util.P12Reader;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;
import lbl.akenti.util.X509CertReader;
import lbl.akenti.util.XMLUtil;

/**
 * A policy tree in a temporary folder, for tests. openssl (with string_mask = default, so that
 * subject hashes match) makes the keys and X.509 certificates; the certs generators sign the
 * policy, use-condition and attribute certificates.
 *
 * <pre>
 * CA "Test CA" (level 1, identity directory ids/) issues the stakeholder (signs policies and
 *   use-conditions), the attribute issuer, and users alice (OU=Staff), bob and carol (OU=Guests);
 * CA "Second CA" (listed in R1/S1's policy only, identity directory ids2/) issues dave (OU=Staff).
 * carol holds an attribute certificate role=admin from the attribute issuer (attrs/).
 * R1   (policy lists Test CA):       "( OU = Staff )"  -> read, write
 *                                    "( role = admin )" (attribute certificate) -> read, delete
 * R1/S1 (policy lists both CAs):     critical "( OU != Guests )" -> read
 *                                    "( OU = Staff ) &amp;&amp; ( project = apollo )" -> write
 *                                    (project has no attribute info, so it stays a condition)
 * </pre>
 * The config file names R1 with the folder resources/, policy file "policy", XML encoding.
 */
public class PolicyTree {
    public static final String PASSWORD = "secret";
    public static final String POLICY_FILE = "policy";

    public final File base, keys, resources, ids, ids2, useConds, attrs, conf, passwordFile;
    public final Identity ca, ca2, stakeholder, attrIssuer, alice, bob, carol, dave;

    private final File opensslConf;
    private final List identities = new ArrayList();

    /** An X.509 identity made with openssl: PEM key and certificate, PKCS#12 file. */
    public static class Identity {
        public final String dn;
        public final File key, cert, p12;
        public final String hash;

        public Identity(String dn, File key, File cert, File p12, String hash) {
            this.dn = dn;
            this.key = key;
            this.cert = cert;
            this.p12 = p12;
            this.hash = hash;
        }

        public X509Certificate x509() throws Exception {
            return new X509CertReader().readX509Cert(cert.getPath());
        }

        /** Subject and issuer, as CheckAccess -x and CertGen name a key's holder. */
        public AkentiPrincipal principal() throws Exception {
            X509Certificate c = x509();
            return new AkentiPrincipal(c.getSubjectDN(), c.getIssuerDN());
        }

        /** The issuer's DN in /attr=value form, as CheckAccess -c takes it. */
        public String caDN() throws Exception {
            return principal().getGuarantor().to500String();
        }

        public PrivateKey privateKey() throws Exception {
            P12Reader r = new P12Reader();
            r.readP12File(p12.getPath(), PASSWORD);
            return r.getPrivateKey();
        }
    }

    /** Makes the whole tree described above, with file: directories. */
    public PolicyTree() throws Exception {
        base = Files.createTempDirectory("policytree").toFile();
        keys = mkdir("keys");
        resources = mkdir("resources");
        ids = mkdir("ids");
        ids2 = mkdir("ids2");
        useConds = mkdir("useconds");
        attrs = mkdir("attrs");
        new File(resources, "R1/S1").mkdirs();
        opensslConf = new File(keys, "openssl.cnf");
        write(opensslConf, "[req]\ndistinguished_name = dn\nstring_mask = default\n[dn]\n"
              + "[v3_ca]\nbasicConstraints = critical,CA:TRUE\nkeyUsage = keyCertSign, cRLSign\n");
        passwordFile = new File(keys, "password");
        write(passwordFile, PASSWORD + "\n");
        conf = new File(base, "conf.txt");
        write(conf, "RootResourceName R1 " + resources.getAbsolutePath() + "\n"
              + "PolicyFileName " + POLICY_FILE + "\nAK_CERT_ENC_TYPE XML\n");

        ca = identity("ca", "/C=US/O=Test/CN=Test CA", null, null);
        ca2 = identity("ca2", "/C=US/O=Test2/CN=Second CA", null, null);
        stakeholder = identity("stakeholder", "/C=US/O=Test/CN=Stakeholder", ca, ids);
        attrIssuer = identity("attrissuer", "/C=US/O=Test/CN=Attribute Issuer", ca, ids);
        alice = identity("alice", "/C=US/O=Test/OU=Staff/CN=Alice", ca, ids);
        bob = identity("bob", "/C=US/O=Test/OU=Guests/CN=Bob", ca, ids);
        carol = identity("carol", "/C=US/O=Test/OU=Guests/CN=Carol", ca, ids);
        dave = identity("dave", "/C=US/O=Test2/OU=Staff/CN=Dave", ca2, ids2);

        String caDN = ca.dn;
        writeHashNamed(useConds, "uc", useCondition("R1", stakeholder, "( OU = Staff )",
            new AttributeInfo[] { x509Info("OU", "Staff", new String[] { caDN }) },
            new String[] { "read", "write" }, false));
        writeHashNamed(useConds, "uc", useCondition("R1", stakeholder, "( role = admin )",
            new AttributeInfo[] { attributeCertInfo("role", "admin", attrIssuer) },
            new String[] { "read", "delete" }, false));
        writeHashNamed(useConds, "uc", useCondition("R1/S1", stakeholder, "( OU != Guests )",
            new AttributeInfo[] { x509Info("OU", "Guests", new String[] { caDN }) },
            new String[] { "read" }, true));
        writeHashNamed(useConds, "uc", useCondition("R1/S1", stakeholder,
            "( OU = Staff ) && ( project = apollo )",
            new AttributeInfo[] { x509Info("OU", "Staff", new String[] { caDN }) },
            new String[] { "write" }, false));
        writeHashNamed(attrs, "carol", attributeCertificate(carol, "role", "admin", attrIssuer));

        writePolicies();
    }

    /** (Re)writes the policies of R1 and R1/S1 with the tree's own file: directories. */
    public void writePolicies() throws Exception {
        writePolicies(fileURL(ids), fileURL(ids2), fileURL(useConds), fileURL(attrs));
    }

    /**
     * (Re)writes the policies of R1 and R1/S1 with the given directory URLs: identity directory
     * of Test CA and of Second CA, use-condition and attribute directories.
     */
    public void writePolicies(String idDir, String idDir2, String ucDir, String attrDir)
        throws Exception {
        writePolicy(policy("R1", stakeholder, new CertificateAuthorityInfo[] { caInfo(ca, idDir) },
                           ucDir, attrDir, 0, 30));
        writePolicy(policy("R1/S1", stakeholder,
                           new CertificateAuthorityInfo[] { caInfo(ca, idDir), caInfo(ca2, idDir2) },
                           ucDir, attrDir, 0, 30));
    }

    public static String fileURL(File dir) {
        return "file:" + dir.getAbsolutePath();
    }

    // ---- X.509 identities (openssl) ----

    /**
     * Makes a key and certificate for the subject (/C=../CN=.. form), self-signed CA when issuer
     * is null, and puts the certificate in idDir as &lt;subject_hash_old&gt;.N (the first free N)
     * when idDir is given.
     */
    public Identity identity(String name, String dn, Identity issuer, File idDir) throws Exception {
        File key = new File(keys, name + ".key");
        File cert = new File(keys, name + ".pem");
        File p12 = new File(keys, name + ".p12");
        String serial = "0x" + Long.toHexString(System.nanoTime());
        if (issuer == null) {
            openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(),
                    "-out", cert.getPath(), "-days", "365", "-subj", dn, "-set_serial", serial,
                    "-config", opensslConf.getPath(), "-extensions", "v3_ca");
        } else {
            File csr = new File(keys, name + ".csr");
            openssl("req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(),
                    "-out", csr.getPath(), "-subj", dn, "-config", opensslConf.getPath());
            openssl("x509", "-req", "-in", csr.getPath(), "-CA", issuer.cert.getPath(),
                    "-CAkey", issuer.key.getPath(), "-set_serial", serial, "-days", "365",
                    "-out", cert.getPath());
        }
        openssl("pkcs12", "-export", "-inkey", key.getPath(), "-in", cert.getPath(),
                "-out", p12.getPath(), "-passout", "pass:" + PASSWORD);
        String hash = openssl("x509", "-noout", "-subject_hash_old", "-in", cert.getPath()).trim();
        if (idDir != null) {
            Files.copy(cert.toPath(), new File(Util.createFileName(
                new File(idDir, hash + ".").getPath())).toPath());
        }
        Identity id = new Identity(dn, key, cert, p12, hash);
        identities.add(id);
        return id;
    }

    /** Runs openssl and returns its output; a failure is an IOException. */
    public static String openssl(String... args) throws Exception {
        List cmd = new ArrayList();
        cmd.add("openssl");
        cmd.addAll(Arrays.asList(args));
        Run r = exec(cmd);
        if (r.exit != 0) {
            throw new IOException("openssl " + Arrays.asList(args) + ": " + r.err);
        }
        return r.out;
    }

    // ---- certificate elements ----

    /** A CA trusted by a policy, with its identity directory. */
    public static CertificateAuthorityInfo caInfo(Identity ca, String idDir) throws Exception {
        String pem = new String(Base64.encode(ca.x509().getEncoded()));
        return new CertificateAuthorityInfo(element("<CertificateAuthority><X509Certificate>" + pem
            + "</X509Certificate><IdentityDirectory>" + idDir
            + "</IdentityDirectory></CertificateAuthority>"));
    }

    /** Type 1: an attribute of the user's DN, vouched for by one of the CAs (/.. form). */
    public static AttributeInfo x509Info(String attr, String value, String[] cas) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cas.length; i++) {
            sb.append("<CA>" + cas[i] + "</CA>");
        }
        return new AttributeInfo(element("<AttributeInfo type=\"X509\"><AttrName>" + attr
            + "</AttrName><AttrValue>" + value + "</AttrValue>" + sb + "</AttributeInfo>"));
    }

    /** Type 2: an attribute certificate from the issuer, in the policy's attribute directories. */
    public static AttributeInfo attributeCertInfo(String attr, String value, Identity issuer)
        throws Exception {
        AkentiPrincipal p = issuer.principal();
        return new AttributeInfo(element("<AttributeInfo type=\"AttributeCertificate\"><AttrName>"
            + attr + "</AttrName><AttrValue>" + value + "</AttrValue><Issuer><DN>"
            + p.getName().to500String() + "</DN><CADN>" + p.getGuarantor().to500String()
            + "</CADN></Issuer></AttributeInfo>"));
    }

    private static org.w3c.dom.Element element(String xml) throws Exception {
        return XMLUtil.readDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")))
            .getDocumentElement();
    }

    // ---- signed certificates ----

    /**
     * A policy for the resource signed by the signer, whose use-condition issuer group comes
     * first, then one group for each of others; valid from now + fromDays to now + toDays.
     */
    public PolicyCertificate policy(String resource, Identity signer, CertificateAuthorityInfo[] cas,
                                    String ucDir, String attrDir, int fromDays, int toDays,
                                    Identity... others)
        throws Exception {
        PolicyCertGenerator gen = new PolicyCertGenerator();
        gen.setResource(resource);
        gen.setCertificateAuthorityInfos(cas);
        UseCondIssuerGroup[] groups = new UseCondIssuerGroup[others.length + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new UseCondIssuerGroup(new AkentiPrincipal[] {
                (i == 0 ? signer : others[i - 1]).principal() },
                new Directory[] { new Directory(ucDir) });
        }
        gen.setUseCondIssuerGroups(groups);
        gen.setAttributeDirectories(new Directory[] { new Directory(attrDir) });
        gen.setCacheTime(3600);
        return (PolicyCertificate) sign(gen, signer, fromDays, toDays);
    }

    public UseCondCertificate useCondition(String resource, Identity signer, String constraint,
                                           AttributeInfo[] infos, String[] actions, boolean critical)
        throws Exception {
        UseCondCertGenerator gen = new UseCondCertGenerator();
        gen.setResource(resource);
        gen.setCritical(critical);
        gen.setLocalScope(false);
        gen.setCondition(new Condition(constraint, infos));
        gen.setActions(actions);
        return (UseCondCertificate) sign(gen, signer, 0, 30);
    }

    public AttributeCertificate attributeCertificate(Identity subject, String attr, String value,
                                                     Identity signer) throws Exception {
        AttributeCertGenerator gen = new AttributeCertGenerator();
        gen.setPrincipal(subject.principal());
        gen.setAttribute(attr);
        gen.setValue(value);
        return (AttributeCertificate) sign(gen, signer, 0, 30);
    }

    /** Signs with SHA256withRSA as CertGen does, the issuer named as CertGen names it. */
    private static AkentiCertificate sign(AkentiCertGenerator gen, Identity signer, int fromDays,
                                          int toDays) throws Exception {
        final long day = 24L * 3600 * 1000;
        UTCTime now = new UTCTime();
        gen.setVersionNumber(2);
        gen.setUniqueID(Util.createUniqueID(Util.createHashName(gen.generate().getHashString())));
        gen.setIssuer(new AkentiIssuer(signer.principal()));
        gen.setNotBefore(new UTCTime(now, fromDays * day - 60000));
        gen.setNotAfter(new UTCTime(now, toDays * day));
        gen.sign("SHA256withRSA", signer.privateKey());
        return gen.generate();
    }

    /** Writes the policy as the policy file of its resource. */
    public File writePolicy(PolicyCertificate policy) throws Exception {
        return writePolicy(policy.getResource(), policy);
    }

    /** Writes the certificate as the policy file of the resource folder. */
    public File writePolicy(String resource, AkentiCertificate cert) throws Exception {
        File f = policyFile(resource);
        f.getParentFile().mkdirs();
        AkentiCertificateFactory.writeCertToFile("XML", cert, f.getPath());
        return f;
    }

    /** The policy file of the resource folder. */
    public File policyFile(String resource) {
        return new File(new File(resources, resource), POLICY_FILE);
    }

    /** Writes the certificate as CertGen names it: prefix.hash.N. */
    public static File writeHashNamed(File dir, String prefix, AkentiCertificate cert)
        throws Exception {
        File f = new File(Util.createFileName(new File(dir, prefix).getPath() + "."
                                              + Util.createHashName(cert.getHashString()) + "."));
        AkentiCertificateFactory.writeCertToFile("XML", cert, f.getPath());
        return f;
    }

    // ---- directory servers on loopback ----

    private static final List servers = new ArrayList();

    /**
     * Serves the folder over HTTP: a folder as a listing with one HREF="name" a line, a file as
     * its bytes. Returns the base URL (no trailing slash).
     */
    public static String serveHttp(final File root) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(root, ex.getRequestURI().getPath());
                byte[] body;
                int code = 200;
                if (f.isDirectory()) {
                    String[] names = f.list();
                    Arrays.sort(names);
                    StringBuffer sb = new StringBuffer("<HTML><BODY>\n");
                    for (int i = 0; i < names.length; i++) {
                        sb.append("<A HREF=\"" + names[i] + "\">" + names[i] + "</A>\n");
                    }
                    body = sb.append("</BODY></HTML>\n").toString().getBytes("UTF-8");
                } else if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                } else {
                    code = 404;
                    body = new byte[0];
                }
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the X.509 certificates of all identities made so far from an in-memory LDAP server,
     * each as the userCertificate of the entry named by its subject. Returns ldap://host:port/.
     */
    public String serveLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=US");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        for (int i = 0; i < identities.size(); i++) {
            X509Certificate c = ((Identity) identities.get(i)).x509();
            DN dn = new DN(c.getSubjectX500Principal().getName());
            addParents(ds, dn.getParent());
            Entry e = new Entry(dn);
            e.addAttribute("objectClass", "top", "person");
            e.addAttribute("cn", dn.getRDN().getAttributeValues()[0]);
            e.addAttribute("userCertificate", c.getEncoded());
            ds.add(e);
        }
        ds.startListening();
        servers.add(ds);
        return "ldap://127.0.0.1:" + ds.getListenPort() + "/";
    }

    private static void addParents(InMemoryDirectoryServer ds, DN dn) throws Exception {
        if (dn == null || dn.isNullDN() || ds.getEntry(dn.toString()) != null) {
            return;
        }
        addParents(ds, dn.getParent());
        RDN rdn = dn.getRDN();
        Entry e = new Entry(dn);
        e.addAttribute("objectClass", "top");
        e.addAttribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
        ds.add(e);
    }

    /** Stops every server started by serveHttp and serveLdap. */
    public static void stopServers() {
        for (int i = 0; i < servers.size(); i++) {
            Object s = servers.get(i);
            if (s instanceof HttpServer) {
                ((HttpServer) s).stop(0);
            } else {
                ((InMemoryDirectoryServer) s).shutDown(true);
            }
        }
        servers.clear();
    }

    // ---- running the command-line tools ----

    /** Exit code and output of a process. */
    public static class Run {
        public int exit;
        public String out, err;

        public String toString() {
            return "exit " + exit + "\n--- out:\n" + out + "--- err:\n" + err;
        }
    }

    /**
     * Runs the dispatcher, lbl.akenti.tools.Akenti, with the arguments in a new JVM on this test
     * JVM's class path.
     */
    public static Run akenti(String... args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("lbl.akenti.tools.Akenti");
        cmd.addAll(Arrays.asList(args));
        return exec(cmd);
    }

    private static Run exec(List cmd) throws Exception {
        File out = File.createTempFile("run", ".out");
        File err = File.createTempFile("run", ".err");
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
            Run r = new Run();
            r.exit = p.waitFor();
            r.out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            r.err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
            return r;
        } finally {
            out.delete();
            err.delete();
        }
    }

    private File mkdir(String name) {
        File f = new File(base, name);
        f.mkdirs();
        return f;
    }

    public static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}

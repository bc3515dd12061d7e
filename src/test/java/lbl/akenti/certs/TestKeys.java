/*
 * Creates fresh key material for tests by running openssl in the given folder. It makes a
 * self-signed RSA certificate and key, then bundles both into PKCS#12 protected by
 * PolicyTree.PASSWORD. The private key is read back from that bundle, and the certificate from its
 * PEM file.
 */
package lbl.akenti.certs;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lbl.akenti.PolicyTree;
import lbl.akenti.util.P12Reader;
import lbl.akenti.util.X509CertReader;

/**
 * An RSA key with a self-signed X.509 certificate, made by openssl in a folder:
 * key.pem, cert.pem, key.p12 and its passphrase file pw.txt.
 */
public final class TestKeys {

    public final File dir;
    public final PrivateKey key;
    public final X509Certificate cert;

    public TestKeys(File dir, String subject) throws Exception {
        this.dir = dir;
        String keyFile = file("key.pem").getPath(), certFile = file("cert.pem").getPath();
        // -nodes leaves key.pem unencrypted, so the pkcs12 step can read it without a passphrase.
        PolicyTree.openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", keyFile,
                           "-out", certFile, "-days", "2", "-subj", subject);
        // The passphrase is passed through a file because -passout is given in file: form.
        Files.write(file("pw.txt").toPath(), (PolicyTree.PASSWORD + "\n").getBytes("US-ASCII"));
        PolicyTree.openssl("pkcs12", "-export", "-in", certFile, "-inkey", keyFile,
                           "-out", file("key.p12").getPath(), "-passout", "file:" + file("pw.txt"));
        P12Reader p12 = new P12Reader();
        p12.readP12File(file("key.p12").getPath(), PolicyTree.PASSWORD);
        key = p12.getPrivateKey();
        cert = new X509CertReader().readX509Cert(certFile);
    }

    /**
     * Resolves a name inside dir; used for the generated files and by tests that read cert.pem.
     */
    public File file(String name) {
        return new File(dir, name);
    }
}

package lbl.akenti.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import lbl.akenti.util.Base64;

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
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem",
                "-out", "cert.pem", "-days", "2", "-subj", subject);
        Files.write(file("pw.txt").toPath(), "secret\n".getBytes("US-ASCII"));
        openssl("pkcs12", "-export", "-in", "cert.pem", "-inkey", "key.pem",
                "-out", "key.p12", "-passout", "file:pw.txt");
        String pem = new String(Files.readAllBytes(file("key.pem").toPath()), "US-ASCII");
        byte[] der = Base64.decode(pem.replaceAll("-----[^-]*-----", ""));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        InputStream in = new FileInputStream(file("cert.pem"));
        cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        in.close();
    }

    public File file(String name) {
        return new File(dir, name);
    }

    private void openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(file("openssl.log")).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("openssl failed: "
                + new String(Files.readAllBytes(file("openssl.log").toPath())));
        }
    }
}

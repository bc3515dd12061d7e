/*
 * Wraps the platform X.509 CertificateFactory. For a file path it yields one certificate, and for
 * a URL it yields every certificate in the stream. Both methods close the stream they open, even
 * on failure.
 */
package lbl.akenti.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Reads X.509 certificates in PEM or DER form.
 */
public class X509CertReader {

    /** Reads the first certificate of a file. */
    public X509Certificate readX509Cert(String file)
        throws IOException, CertificateException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // Any certificates after the first one in the file are left unread.
            return (X509Certificate)CertificateFactory.getInstance("X.509").
                generateCertificate(in);
        } finally {
            in.close();
        }
    }

    /** Reads all certificates found at a URL. */
    public X509Certificate[] readX509Certs(URL url)
        throws IOException, CertificateException {
        InputStream in = new BufferedInputStream(url.openStream());
        try {
            // generateCertificates accepts several concatenated certificates or a PKCS#7 bundle.
            Collection certs = CertificateFactory.getInstance("X.509").
                generateCertificates(in);
            return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
        } finally {
            in.close();
        }
    }
}

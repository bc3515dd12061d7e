package lbl.akenti.dirServices;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import lbl.akenti.certs.AkentiCertificate;

/**
 * An abstract implementation of a service to retrieve policy/attribute
 * certificates and X.509 CA certificates.  It is likely to be retrieval
 * method specific (ie. one for retreiving from LDAP, one for
 * directories and files over HTTP, etc.
 */
public abstract class CertificateRetrieval
{
    /**
     * Only constructor.
     */
    protected CertificateRetrieval() {}

    /**
     * Retrieve X.509 CA certificates.
     *
     * @param serv The base URL for X.509 CA certificates.
     * @param args Any additional arguments.
     *
     * @return An array of X.509 certificates.  If there are no X.509 CA
     *         certificates or they can't be retrieved then a zero length array
     *         is returned.
     */
    public X509Certificate[] retrieveX509Certificates(URL serv, Map args)
    {
        // The default is an empty array, never null.
        return new X509Certificate[0];
    }

    /**
     * Retrieve Akenti certificates.
     *
     * @param serv The base URL for Akenti certificates.
     * @param args Any additional arguments.
     *
     * @return An array of Akenti certificates.  If there are no Akenti
     *         certificates or they can't be retrieved then a zero length array
     *         is returned.
     */
    public AkentiCertificate[] retrieveAkentiCertificates(URL serv, Map args)
    {
        // The default is an empty array, never null.
        return new AkentiCertificate[0];
    }
}

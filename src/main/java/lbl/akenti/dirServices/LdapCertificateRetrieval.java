package lbl.akenti.dirServices;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import lbl.akenti.util.LDAPSearchUtil;

/**
 * A service to retrieve policy/attribute certificates and X.509 CA
 * certificates from LDAP directories.
 */
public final class LdapCertificateRetrieval extends CertificateRetrieval {
    /**
     * Retrieve the X.509 CA certificates from an LDAP directory.
     *
     * @param serv The base URL of the X.509 CA certificates.
     * @param args Any additional arguments for retrieval.
     *
     * @return The list of X.509 certificates found.
     */
    public X509Certificate[] retrieveX509Certificates(URL serv, Map args)
    {
        // The "base" argument replaces the URL path and the protocol is forced to "ldap". The
        // filter "cn=*" selects every entry that has a cn. Unchecked exceptions propagate, and
        // checked ones give an empty array. Akenti certificates are not overridden here, so they
        // always come back empty.
        try {
            String path = (String)args.get("base");
            serv = new URL("ldap", serv.getHost(), serv.getPort(), path);

            return LDAPSearchUtil.loadX509Certs(serv, "cn=*");
        } catch(RuntimeException ex) {
            throw ex;
        } catch(Exception ex) {
            return new X509Certificate[0];
        }
    }
}

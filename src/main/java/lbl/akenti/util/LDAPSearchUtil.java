/*
 * Lets ldap: URLs be built as java.net.URL objects and turns such a URL plus a search filter into
 * X.509 certificates through JNDI. init installs a JVM-wide stream handler factory once.
 * loadX509Certs reads only host, port and path from the URL and opens its own directory context.
 * It decodes each DER value of the two certificate attributes of every matching entry.
 */
package lbl.akenti.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Searches LDAP directories named by ldap: URLs for X.509 certificates.
 */
public final class LDAPSearchUtil {

    /**
     * Both attributes are also listed as binary in the environment, and they are read in this
     * order for each entry, so user certificates come before CA certificates within one result.
     */
    private static final String[] CERT_ATTRS = { "userCertificate", "cACertificate" };

    private static boolean initialized = false;

    private LDAPSearchUtil() {
    }

    /**
     * Makes ldap: URLs legal in this JVM. The URLs only name a directory, so they cannot be
     * opened as streams.
     */
    public static synchronized void init() {
        // URL.setURLStreamHandlerFactory may be called only once per JVM, so this flag makes later
        // calls of init return without calling it again.
        if (initialized) {
            return;
        }
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!protocol.equals("ldap")) {
                    return null;
                }
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) throws IOException {
                        throw new IOException("ldap URLs name directories: " + u);
                    }
                };
            }
        });
        initialized = true;
    }

    /**
     * Searches the subtree under the URL's path on the URL's host and port with the given filter
     * and returns the certificates of the entries found.
     */
    public static X509Certificate[] loadX509Certs(URL url, String filter) throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Port -1 means the URL gave none, so the LDAP default 389 is used. Only host and port go
        // into the provider URL; the path becomes the search base.
        env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":"
                + (url.getPort() == -1 ? 389 : url.getPort()));
        // Attributes listed here come back from JNDI as byte arrays rather than strings, which the
        // byte[] cast below relies on.
        env.put("java.naming.ldap.attributes.binary", "userCertificate cACertificate");
        String base = url.getPath();
        if (base.startsWith("/")) {
            base = base.substring(1);
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(CERT_ATTRS);

        ArrayList certs = new ArrayList();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        DirContext ctx = new InitialDirContext(env);
        try {
            NamingEnumeration results = ctx.search(base, filter, controls);
            while (results.hasMore()) {
                SearchResult result = (SearchResult)results.next();
                for (int i = 0; i < CERT_ATTRS.length; i++) {
                    Attribute attr = result.getAttributes().get(CERT_ATTRS[i]);
                    for (int j = 0; attr != null && j < attr.size(); j++) {
                        byte[] der = (byte[])attr.get(j);
                        certs.add(cf.generateCertificate(new ByteArrayInputStream(der)));
                    }
                }
            }
        } finally {
            // Closing in finally releases the connection even when a search or a certificate
            // decode fails partway through.
            ctx.close();
        }
        return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
    }
}

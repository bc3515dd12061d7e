package lbl.akenti.dirServices;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import lbl.akenti.certs.AkentiCertificate;

/**
 * Provides a high level interface for retrieving policy/attribute
 * certificates and X.509 CA certificates.
 */
public class CertificateRetrievalFactory {
    /**
     * The single shared instance, created on first use by getInstance.
     */
    private static volatile CertificateRetrievalFactory fac;

    /**
     * Maps URL protocol names to retrieval services. It is a Hashtable, so calls are synchronized
     * and a null protocol or service throws NullPointerException.
     */
    private Map map;

    private CertificateRetrievalFactory()
    {
        map = new Hashtable();
    }

    /**
     * Add an instance of a <code>CertificateRetrieval</code> for a specific
     * protocol (ie. file for files, ldap for ldap).
     *
     * @param protocol The protocol of the service (URL.getProtocol()).
     * @param cr The low level service for retrieving certificates over URLs.
     *
     * @return The old <code>CertificateRetrieval</code> for the protocol is
     *         there was one, null otherwise.
     */
    public CertificateRetrieval addCertificateRetrieval(String protocol,
                                                        CertificateRetrieval cr)
    {
        // Replaces any service already registered for the protocol, including the built-in file,
        // http and ldap ones.
        return (CertificateRetrieval)map.put(protocol, cr);
    }

    /**
     * Get the <code>CertificateRetrieval</code> that will be used for a
     * specific protocol.
     *
     * @param protocol The protocol of the service (URL.getProtocol()).
     *
     * @return A <code>CertificateRetrieval</code> that service the protocol,
     *         null if there is not one.
     */
    public CertificateRetrieval getCertificateRetrieval(String protocol)
    {
        return (CertificateRetrieval)map.get(protocol);
    }

    /**
     * Get an instance of this service.
     *
     * @return The instance of this service.
     */
    public static CertificateRetrievalFactory getInstance()
    {
	// Double-checked creation. The inner test stops a second instance when two threads pass the
	// outer check together. The lock is this class's own Class object.
	if(fac == null) {	    
	    synchronized(CertificateRetrievalFactory.class) {
		if(fac == null) {
		    CertificateRetrievalFactory f = new CertificateRetrievalFactory();
		    
		    // The built-in services are registered before the instance is published, so no
		    // caller gets it without them.
		    f.addCertificateRetrieval("file",
						new FileCertificateRetrieval());
		    f.addCertificateRetrieval("http",
						new
						HttpCertificateRetrieval());
		    f.addCertificateRetrieval("ldap",
						new LdapCertificateRetrieval());
		    fac = f;
		}
	    }
	}
	
	return fac;
    }

    /**
     * Retrieve the X.509 CA certificates for the given server.
     *
     * <p> It is expected that the caller of this method will choose some of
     * all of the returned certificates to use.
     *
     * @param serv The URL of the directory the X.509 CA certificates are in.
     * @param args Any additional arguments.
     *
     * @return The list of X.509 CA certificates for the server.
     */
    public static X509Certificate[] retrieveX509Certificates(URL serv, Map args)
    {
        // Dispatch uses only the URL's protocol. A protocol with no service gives an empty array,
        // not null.
        CertificateRetrieval cr =
            getInstance().getCertificateRetrieval(serv.getProtocol());
        
        if(cr == null) {
            return new X509Certificate[0];
        } else {
            return cr.retrieveX509Certificates(serv, args);
        }
    }
    
    /**
     * Retrieve the Akenti certificates for the given server.
     *
     * <p> It is expected that the caller of this method will choose some of
     * all of the returned certificates to use.
     *
     * @param serv The URL of the directory the Akenti certificates are in.
     * @param args Any additional arguments.
     *
     * @return The list of Akenti certificates for the server.
     */
    public static AkentiCertificate[]
        retrieveAkentiCertificates(URL serv, Map args)
    {
        // Same dispatch as for X.509 certificates; an unknown protocol gives an empty array.
        CertificateRetrieval cr =
            getInstance().getCertificateRetrieval(serv.getProtocol());
        
        if(cr == null) {
            return new AkentiCertificate[0];
        } else {
            return cr.retrieveAkentiCertificates(serv, args);
        }
    }
}

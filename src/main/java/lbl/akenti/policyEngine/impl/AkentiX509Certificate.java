/*
 * Wraps a standard X509Certificate as an Akenti Certificate of type "X509" so that
 * AkentiTrustVerifier can treat CA and identity certificates like other Akenti certificates.
 * Subject, issuer, validity dates, public key and signature checks are handed to the wrapped
 * certificate, while signature bytes, unique ID, stream and XML forms throw
 * UnsupportedOperationException.
 */
package lbl.akenti.policyEngine.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.DistinguishedName;
import lbl.akenti.util.UTCTime;

import org.w3c.dom.Element;

public class AkentiX509Certificate extends Certificate {

    private X509Certificate cert;

    /**
     * Used by newInstance; the wrapped certificate stays null here.
     */
    public AkentiX509Certificate() {
	super("X509");
    }

    public AkentiX509Certificate(X509Certificate cert) {
	super("X509");
	this.cert = cert;
    }

    public X509Certificate getX509Certificate() {
	return cert;
    }

    /**
     * The subject DN in to400String form is the same key AkentiTrustVerifier uses for the
     * certificate cache.
     */
    public String getHashString() {
	return getSubject().to400String(); 
    }


    public int getVersion() {
	return cert.getVersion();
    }

    public String getUniqueID() {
	throw new UnsupportedOperationException();
    }

    public DistinguishedName getSubject() {
	try {
	    return new DistinguishedName(cert.getSubjectDN());
	} catch (ParseException ex) {
	    // A subject DN that fails to parse becomes an unchecked RuntimeException, so callers need
	    // not handle ParseException.
	    throw new RuntimeException();
	}
    }

    public AkentiIssuer getIssuer() {
	try {
	    // The issuer's DN fills the name, and a default-constructed DistinguishedName fills the
	    // guarantor slot.
	    return new AkentiIssuer(new AkentiPrincipal(new DistinguishedName(cert.getIssuerDN()),
					       new DistinguishedName()));
	} catch (ParseException ex) {
	    throw new RuntimeException();			    
	}
    }

    public UTCTime getNotBefore() {
	return new UTCTime(cert.getNotBefore());
    }

    public UTCTime getNotAfter() {
	return new UTCTime(cert.getNotAfter());
    }

    public String getSignatureAlg() {
	return cert.getSigAlgName();
    }

    public String getCanonAlg() {
	return "ASN.1";
    }

    public byte[] getSignature() {
	throw new UnsupportedOperationException();
    }

    public byte[] getSignable() throws IOException {
 	throw new UnsupportedOperationException();
    }

    public PublicKey getPublicKey() {
	return cert.getPublicKey();
    }

    public boolean verify(PublicKey publicKey)
	throws GeneralSecurityException, IOException
    {
	try {
	    // Only SignatureException maps to false; other GeneralSecurityException cases, such as a
	    // wrong key type or an unknown algorithm, propagate, and findX509Certificate catches and
	    // prints them before trying the next candidate.
	    cert.verify(publicKey);
	    return true;
	} catch (SignatureException  ex) {
	    return false;
	}
    }

    protected Certificate newInstance() {
	return new AkentiX509Certificate();
    }

    public void writeObject(AkentiOutputStream drain) throws IOException {
	throw new UnsupportedOperationException();
    }

    protected void readObject(AkentiInputStream source) 
	throws IOException, ParseException 
    {
	throw new UnsupportedOperationException();
    }

    protected void fromXML(Element root) throws ParseException {
	throw new UnsupportedOperationException();
    }

    public void toXML(Element root) {
	throw new UnsupportedOperationException();
    }
}

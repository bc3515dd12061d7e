package lbl.akenti.policyEngine.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.DistinguishedName;
import lbl.akenti.dirServices.CertificateRetrievalFactory;
import lbl.akenti.policyEngine.CertificateCache;
import lbl.akenti.policyEngine.CertificateHolder;
import lbl.akenti.policyEngine.ResourcePolicy;
import lbl.akenti.policyEngine.TrustVerifier;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

/**
 * Keeps the CA certificates of each resource policy in per-level maps keyed by subject DN. Level 1
 * is the first policy the context iterates, level 2 the next, and so on.
 */
public final class AkentiTrustVerifier
    implements TrustVerifier
{
    /**
     * Holder for a CA certificate together with its CA level and
     * identity directories.
     */
    class CACertHolder extends AkentiCertificateHolder {
	int caLevel;
	Directory[] idDirs;

	CACertHolder(Certificate cert, int trustLevel, int caLevel,
		     Directory[] idDirs) {
	    super(cert, trustLevel);
	    this.caLevel = caLevel;
	    this.idDirs  = idDirs;
	}
    }

    /**
     * Maps each Integer level to a map of DN to CACertHolder. listedDirs caches, per level,
     * the identity directories of all that level's CAs once merged.
     */
    private Map listedCAS  = new HashMap();
    private Map listedDirs = new HashMap();

    private lbl.akenti.policyEngine.Runtime runtime;

    AkentiTrustVerifier(lbl.akenti.policyEngine.Runtime runtime) {
	this.runtime = runtime;
    }

    public void loadTrustMaterial() {
	AkentiPolicyContext ctx = (AkentiPolicyContext)runtime.getPolicyContext();
	Iterator iter = ctx.getResourcePolicies();
	
	// Only the level-1 CAs start with trust level 1. CAs of later levels start at 0 and earn a
	// level only through verify.
	int caLevel = 1;
	while(iter.hasNext()) {
	    ResourcePolicy resourcePolicy = (ResourcePolicy)iter.next();
	    PolicyCertificate policyCert = resourcePolicy.getPolicyCertificate();

	    CertificateAuthorityInfo[] infos = 
		policyCert.getCertificateAuthorityInfos();
	    Map cas = new HashMap();

	    for(int i = 0; i < infos.length; i++) {
		X509Certificate[] chain = infos[i].getChain();
		// chain[0] is the CA's own certificate. Two infos with the same DN in one policy leave
		// only the later entry.
		cas.put(infos[i].getDistinguishedName(),
			new CACertHolder(new AkentiX509Certificate(chain[0]),
					 caLevel == 1? 1 : 0,
					 caLevel, 
					 infos[i].getIdentityDirectories()));

		/* Add other certificates in the chain to the previous level CA chain
		 */
		Map previous = (Map)listedCAS.get(new Integer(caLevel-1));
		// previous is null at level 1, so the caLevel > 1 guard must be tested before it is used.
		for(int j = 1; caLevel > 1 && j<chain.length; j++) {
		    AkentiX509Certificate cert = new AkentiX509Certificate(chain[j]);
		    DistinguishedName dn = cert.getSubject();
		    // Entries already present at the previous level are kept. Added intermediates get
		    // trust 0 and no identity directories.
		    if(previous.get(dn) == null) {
			previous.put(dn, new CACertHolder(cert, 0, caLevel-1,
							  new Directory[0]));
		    }
		}
	    }
	    listedCAS.put(new Integer(caLevel++), cas);
	}
    }

    /**
     * Looks up the certificate of the given principal and verifies it.
     */
    public CertificateHolder verifySubject(AkentiPrincipal ap) {
	AkentiCertificateHolder h =
	    findX509Certificate(ap.getName(),
				ap.getGuarantor(), 
				new Directory[0],
				runtime.getPolicyLevel(), null);
	if(h != null) {
	    if(verify(h)) {
		return h;
	    }
	}
	return null;
    }

    public CertificateHolder verify(Certificate cert) {
	AkentiCertificateHolder h = new AkentiCertificateHolder(cert);
	if(!verify(h)) h.setTrustLevel(-1);
	return h;
    }

    public boolean verify(CertificateHolder h) {
	Certificate cert = h.getCertificate();
	AkentiIssuer issuer = cert.getIssuer();

	// Falls back to the nearest lower level that has CAs.
	int startLevel = getCALevelStartingAt(runtime.getPolicyLevel());
	int caLevel = startLevel;

	// h takes the policy level only once verified, so a certificate that names itself as its
	// issuer is not found trusted on the way.
	AkentiCertificateHolder holder =
	    findX509Certificate(issuer.getName(),
				issuer.getGuarantor(), 
				issuer.getIdentityDirs(),
				caLevel, cert);

	if(holder == null) {
	    return false;
	} else 
	if(holder.getTrustLevel() < 0) {
	    return false;
	} else 
	if(holder.getTrustLevel() >= caLevel) {
	    ((AkentiCertificateHolder)h).setTrustLevel(runtime.getPolicyLevel());
	    return true;
	}

	/* Follow certificate chain back up to a CA certificate.
	 */
	ArrayList chain = new ArrayList(10);
	// Caps the climb at 10 lookups so that a loop of issuers cannot run forever.
	int depth = 10;

	// Climbing stops at a missing issuer, at an issuer trusted at the current CA level, at one
	// marked untrusted (-1), or at a listed CA not yet marked (level 0); an unverified
	// certificate from a directory is climbed through.
	do {
	    chain.add(holder); /* save certificate chain */
	    cert = holder.getCertificate();
	    issuer = cert.getIssuer();
	    // Reaching a listed CA moves the walk to that CA's level.
	    if(holder instanceof CACertHolder) {
		caLevel = ((CACertHolder)holder).caLevel;
	    }

	    holder =
		findX509Certificate(issuer.getName(), null,
				    issuer.getIdentityDirs(), caLevel, cert);

	} while(holder != null  
		&& (holder.getTrustLevel() > 0 || holder.getTrustLevel() == 0
		    && !(holder instanceof CACertHolder))
		&& holder.getTrustLevel() < caLevel
		&& --depth > 0);
	    
	// depth reaches 0 only when all 10 lookups still wanted to climb. The chain is then left
	// unmarked.
	if(depth == 0) {
	    /* Some user has setup a loop of certificates
	     */
	    return false;
	}
	/* Trustworthy or not, mark certificates as being verified
	 */
	Iterator iter;
	// Every holder on a chain that is unresolved or ends at an untrusted issuer gets -1, so a
	// later verify of any of them fails at once.
	if(holder == null || holder.getTrustLevel() < 0) {
	    iter = chain.iterator();
	    while(iter.hasNext()) {
		holder = (AkentiCertificateHolder)iter.next();
		holder.setTrustLevel(-1);
	    }
	    return false;
	} else {
	    iter = chain.iterator();
	    // Each holder takes the level of the nearest listed CA at or before it in the chain, or
	    // startLevel if there is none.
	    caLevel = startLevel;
	    while(iter.hasNext()) {
		holder = (AkentiCertificateHolder)iter.next();
		if(holder instanceof CACertHolder) {
		    caLevel = ((CACertHolder)holder).caLevel;
		}
		holder.setTrustLevel(caLevel);
	    }
	    ((AkentiCertificateHolder)h).setTrustLevel(runtime.getPolicyLevel());
	    return true;
	}
    }

    /**
     * Find any certificates for this DN in each directory
     */
    private AkentiCertificateHolder findX509Certificate(DistinguishedName dn,
							DistinguishedName caDN,
							Directory[] idDirs,
							int startLevel, 
							Certificate cert) 
    {
	CertificateHolder[] holders = findX509Certificates(dn, caDN, idDirs,
							   startLevel);


	if(holders.length == 0) {
	    return null;
	}

	// Returns the first candidate valid now. When cert is given, that candidate must also have
	// signed it. A signature check that throws only skips that candidate.
	UTCTime now = new UTCTime();
	for(int i = 0; i < holders.length; i++) {
	    Certificate signerCert = holders[i].getCertificate();
	    if(signerCert.checkValidity(now)) {
		if(cert == null) {
		    return (AkentiCertificateHolder)holders[i];
		} else 
		try {
		    if(cert.verify(((AkentiX509Certificate)
				    signerCert).getPublicKey())) {
			return (AkentiCertificateHolder)holders[i];
		    }

		} catch (IOException ex) {
		    ex.printStackTrace();
		} catch (GeneralSecurityException ex) {
		    ex.printStackTrace();
		}
	    }
	}
	return null;
    }

    private CertificateHolder[] findX509Certificates(DistinguishedName dn, 
						     DistinguishedName caDN,
						     Directory[] idDirs,
						     int startLevel) 
    {
	// Lookup order is listed CAs, then the certificate cache, then the identity directories.
	CACertHolder holder =  getCAStartingAtLevel(dn, startLevel);
	if(holder != null) {
	    return new CertificateHolder[] { holder };
	}

	CertificateCache certCache = runtime.getCertificateCache();
	// The DN string serves both as the cache key and as the X500 name to search.
	String key = dn.to400String();
	CertificateHolder[] holders = certCache.getCertificateHolders(key);

	if(holders.length != 0) {
	    return holders;
	}

	// An empty directory list falls back to the directories of all CAs at the level.
	if(idDirs.length == 0) {      
	    /* no directories given, so use those of the CAs
	     */
	    idDirs = getIDDirsStartingAtLevel(startLevel);
	    if(idDirs.length == 0) {
		/* this is bad...do the CAs have no identity directories?
		 */
		return new CertificateHolder[0];
	    }
	}

	/* Search for them in the identity directories...give up if not
	 * there.
	 */

	X500Principal princ = new X500Principal(key);
	byte[] der;
	try {
	    der = princ.getEncoded();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new RuntimeException();
	}

	Map args = new HashMap();
	args.put("type", "X509");
	args.put("hash", Util.createHashName(der));
	args.put("base", key);

	List holderList = new ArrayList(1);
	int i = 0;

	// Stops at the first directory that yields any certificate whose subject equals dn.
	while(holderList.size() == 0 && i < idDirs.length) {
	    X509Certificate[] certs = retrieveCertificates(idDirs[i], args);
	    for(int j=0; j < certs.length; j++) {
		AkentiX509Certificate cert = new AkentiX509Certificate(certs[j]);
		// Only exact subject matches are cached and returned.
		if(cert.getSubject().equals(dn)) {
		    holderList.add(certCache.addCertificate(key, cert));
		}
	    }
	    i++;
	}
	return (CertificateHolder[])holderList.toArray(new CertificateHolder[0]);
    }
    
    private Directory[] getIDDirsStartingAtLevel(int startLevel) {
	int caLevel = getCALevelStartingAt(startLevel);
	Integer key = new Integer(caLevel);
	Directory[] idDirs = (Directory[])listedDirs.get(key);

	// Computed on first use per level and reused afterwards.
	if(idDirs == null) {
	    Map cas = (Map)listedCAS.get(new Integer(caLevel));
	    Iterator iter = cas.values().iterator();
	    ArrayList temp = new ArrayList();
	    while(iter.hasNext()) {
		CACertHolder holder = (CACertHolder)iter.next();
		for(int i =0; i < holder.idDirs.length; i++) {
		    temp.add(holder.idDirs[i]);
		}
	    }
	    idDirs = (Directory[])temp.toArray(new Directory[0]);
	    listedDirs.put(key, idDirs);
	}
	return idDirs;
    }

    private CACertHolder getCAStartingAtLevel(DistinguishedName dn, 
					      int startLevel) 
    {
	int caLevel = getCALevelStartingAt(startLevel);
	Map cas = (Map)listedCAS.get(new Integer(caLevel));
	return (CACertHolder)cas.get(dn);
    }

    /**
     * Walks down to the nearest level whose CA map is non-empty. A level with no map, or no
     * non-empty level at or below startLevel, ends in a NullPointerException.
     */
    private int getCALevelStartingAt(int startLevel) {
	Map cas = (Map)listedCAS.get(new Integer(startLevel));
	while(cas.size() == 0) {
	    cas = (Map)listedCAS.get(new Integer(--startLevel));
	}
	return startLevel;
    }

    private X509Certificate[] retrieveCertificates(Directory dir, Map args) {
	try {
	    URL url = dir.parseDirectory();
	    return CertificateRetrievalFactory.retrieveX509Certificates(url, args);
	} catch (MalformedURLException ex) {
	    ex.printStackTrace();
	    return new X509Certificate[0];
	}
    }
}

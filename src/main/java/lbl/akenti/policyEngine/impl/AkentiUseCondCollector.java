package lbl.akenti.policyEngine.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.dirServices.CertificateRetrievalFactory;
import lbl.akenti.policyEngine.CertificateHolder;
import lbl.akenti.policyEngine.TrustVerifier;
import lbl.akenti.policyEngine.UseCondCollector;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

/**
 * Collects and verifies the UseCond certificates for each level of the
 * ResourcePolicy Certificates. Each resourcePolicy is updated with its
 * list of verified certificates, and each UseCondCert is also stored
 * into the certificate cache.
 */

class AkentiUseCondCollector implements UseCondCollector 
{   
    private lbl.akenti.policyEngine.Runtime runtime;

    AkentiUseCondCollector(lbl.akenti.policyEngine.Runtime runtime) {
	this.runtime = runtime;
    }

    /**
     * Sets policy level 1, 2, … before handling each policy in iterator order. It fails at the
     * first policy with no use-condition certificates. The context must supply at least one
     * policy.
     */
    public boolean collectAndVerify() {
	TrustVerifier trustVerifier = runtime.getTrustVerifier();
	AkentiPolicyContext ctx =(AkentiPolicyContext)runtime.getPolicyContext();
	Iterator resourcePolicies = ctx.getResourcePolicies();

	int policyLevel = 1;
	do {
	    runtime.setPolicyLevel(policyLevel++);
	    AkentiResourcePolicy resourcePolicy =
		(AkentiResourcePolicy)resourcePolicies.next();
	    String resource = resourcePolicy.getResource();

	    List holders = collectUseCondCertificates(resourcePolicy);
	    if(holders.size() == 0) {
		ctx.setMessage(501, 
			       "failed to find uc certs for " + resource);
		return false;
	    }

	    Iterator iter = holders.iterator();
	    // holders is known to be non-empty here, so the first next() is safe.
	    while(true) { // do list...processing!!
		CertificateHolder holder = (CertificateHolder)iter.next();
		UseCondCertificate ucCert =
		    (UseCondCertificate)holder.getCertificate();
		
		// Local-scope certificates are accepted only for the last policy.
		if(!ucCert.isScopeLocal() || !resourcePolicies.hasNext()) {
		    if(trustVerifier.verify(holder)) {
			resourcePolicy.addUseCondCertificate(ucCert);
		    }
		}

		if(!iter.hasNext()) {
		    break;
		}
	    }
	} while(resourcePolicies.hasNext());

	ctx.setMessage(103, 
		       "collecting and verifying UseCondCertficate ok");
	return true;
    }

    /**
     * Each issuer group in turn must yield one certificate whose trust level equals the current
     * policy level. If a group fails, the list is empty: holders found for earlier groups are
     * dropped, not cached, and nothing from rest is added. groups must not be empty.
     */
    List collectUseCondCertificates(AkentiResourcePolicy resourcePolicy) {
	PolicyCertificate policyCert = resourcePolicy.getPolicyCertificate();
	String resource = policyCert.getResource();

	AkentiCertificateCache certCache = (AkentiCertificateCache)
	runtime.getCertificateCache();

	Map args = new HashMap();

	args.put("type",  "UseCondition");
	args.put("hash", Util.createHashName(resource));

	UTCTime now = new UTCTime();
	TrustVerifier trustVerifier = runtime.getTrustVerifier();

	UseCondIssuerGroup[] groups = policyCert.getUseCondIssuerGroups();

	List holders;
	List rest;

	holders = new ArrayList();
	rest = new ArrayList();


	int policyLevel = runtime.getPolicyLevel();
	int i = 0;
	boolean foundValidUC;

	do {
	    /* Collect ALL valid certificates along way...but have
	     * to be verified all the way until we find the
	     * valid ones.
	     */

	    Directory[] dirs = groups[i].getDirectories();
	    foundValidUC = false;
	    
	    for(int j = 0; !foundValidUC && j<dirs.length; j++) {
		Certificate[] certs = retrieveCertificates(dirs[j], args);

		int k = 0;
		// k ends just past the accepted certificate. For example, with 5 certificates and a match
		// at index 2, indices 3 and 4 are screened into rest. With no match, k equals certs.length
		// and rest gets nothing.
		for( ; !foundValidUC && k < certs.length; k++) {
		    AkentiIssuer issuer = certs[k].getIssuer(); 
		    if(certs[k].getHashString().equals(resource)
		       && certs[k].checkValidity(now) 
		       && groups[i].containsUCIssuer(issuer.getIssuer())) {

			/* OK...we can check this one *now* because
			 * we are doing the verification of the cert.
			 * This part could be postponed
			 */
			CertificateHolder holder = trustVerifier.verify(certs[k]);
			// An exact match is required, so a certificate trusted only at another level is passed
			// over.
			if(holder.getTrustLevel() == policyLevel) {
			    foundValidUC = true;
			    holders.add(holder);
			}
		    }
		}

		/* collect the (maybe) correct certificates...
		 */
		for(int l = k; l < certs.length; l++) {
		    AkentiIssuer issuer = certs[l].getIssuer(); 
		    if(certs[l].getHashString().equals(resource)
		       && certs[l].checkValidity(now) 
		       && groups[i].containsUCIssuer(issuer.getIssuer())) {
			rest.add(certs[l]);
		    }
		}
	    }
	    if(!foundValidUC) {
		holders.clear();
		break;
	    }
	} while(++i < groups.length);

	if(foundValidUC) {
	    Iterator iter = holders.iterator();
	    while(true) {
		CertificateHolder holder = (CertificateHolder)iter.next();
		certCache.addCertificateHolder(resource, holder);
		if(!iter.hasNext()) {
		    break;
		} 
	    }

	    /* postponed...but entered now into the correct list :)
	     */
	    iter = rest.iterator();
	    // Leftover candidates are cached and returned without verification.
	    while(iter.hasNext()) {
		Certificate cert = (Certificate)iter.next();
		CertificateHolder holder = certCache.addCertificate(resource, cert);
		holders.add(holder);
	    } 
	}

	return holders;
    }


    static Certificate[] retrieveCertificates(Directory dir, Map args) {
	try {
	    URL url = dir.parseDirectory();
	    return CertificateRetrievalFactory.retrieveAkentiCertificates(url, args);
	} catch (MalformedURLException ex) {
	    return new Certificate[0];
	}
    }
}

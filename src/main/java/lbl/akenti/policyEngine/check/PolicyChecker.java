/*
 * Builds a report of certificate entries for a resource. CheckPolCertCollector first gathers and
 * verifies the policy certificates of the resource and its ancestors into a CertInfoCollector.
 * Then each policy's use-condition directories are searched, and every certificate found becomes
 * one more entry. The shared AkentiRuntime carries the trust material and the current policy
 * level, so each policy's level must be set before its use-conditions are verified. Each
 * use-condition entry starts as used, and all four checks run, so one entry can gather several
 * fault messages.
 */
package lbl.akenti.policyEngine.check;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.dirServices.CertificateRetrievalFactory;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.policyEngine.ResourcePolicy;
import lbl.akenti.policyEngine.TrustVerifier;
import lbl.akenti.policyEngine.impl.AkentiCertificateHolder;
import lbl.akenti.policyEngine.impl.AkentiRuntime;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

/**
 * Checks the policy certificates of a resource and its ancestors and the
 * use-condition certificates found for them, and reports on each.
 */
public class PolicyChecker {

    /**
     * Collects and verifies the policies of the resource, then records each
     * use-condition certificate in each policy's use-condition directories
     * as a "UseCondition" entry (location: its directory; used: it passed
     * every check at that policy's level). A fault clears the status of the
     * returned collector.
     */
    public CertInfoCollector checkPolicy(String resource) {
	AkentiRuntime runtime = new AkentiRuntime(resource);
	CertInfoCollector cinfoCol = new CertInfoCollector();
	CheckPolCertCollector collector =
	    new CheckPolCertCollector(runtime, cinfoCol);

	// When collection fails, the report holds only what the collector recorded, and no
	// use-conditions are searched.
	if(!collector.collectPolicies()) {
	    return cinfoCol;
	}
	// Its result is not consulted here; the use-conditions of every collected policy are checked
	// either way.
	collector.verifyPolicies();

	ResourcePolicy[] policies =
	    runtime.getPolicyContext().toResourcePolicies();
	for(int i = 0; i < policies.length; i++) {
	    // the trust material was loaded with the policies in this order
	    runtime.setPolicyLevel(i + 1);
	    checkUseConditions(runtime, cinfoCol,
			       policies[i].getPolicyCertificate());
	}
	return cinfoCol;
    }

    private void checkUseConditions(AkentiRuntime runtime,
				    CertInfoCollector cinfoCol,
				    PolicyCertificate pcert) {
	String resource = pcert.getResource();
	TrustVerifier trustVerifier = runtime.getTrustVerifier();
	UTCTime now = new UTCTime();

	// Each directory is asked for use-condition certificates filed under the hash name of this
	// policy's resource.
	Map args = new HashMap();
	args.put("type", "UseCondition");
	args.put("hash", Util.createHashName(resource));

	int found = 0;
	UseCondIssuerGroup[] groups = pcert.getUseCondIssuerGroups();
	for(int i = 0; i < groups.length; i++) {
	    Directory[] dirs = groups[i].getDirectories();
	    for(int j = 0; j < dirs.length; j++) {
		AkentiCertificate[] certs = retrieveCertificates(dirs[j], args);
		for(int k = 0; k < certs.length; k++) {
		    UseCondCertificate ucCert = (UseCondCertificate)certs[k];
		    CertInfo cinfo = new CertInfo(ucCert,
			new AkentiMessage(104, "found use-condition certificate"),
			true);
		    cinfo.setResource(resource);
		    cinfo.setLocation(dirs[j].toString());
		    // A certificate filed under the right hash name but naming another resource is flagged
		    // with 520.
		    if(!ucCert.getHashString().equals(resource)) {
			fault(cinfo, 520, "use-condition is for resource "
			      + ucCert.getHashString());
		    }
		    if(!ucCert.checkValidity(now)) {
			fault(cinfo, 521, "use-condition is not valid now (valid "
			      + ucCert.getNotBefore() + " to "
			      + ucCert.getNotAfter() + ")");
		    }
		    if(!groups[i].containsUCIssuer(ucCert.getIssuer().getIssuer())) {
			fault(cinfo, 522, "use-condition issuer is not in the "
			      + "use-condition issuer group");
		    }
		    // A fresh holder starts at trust level 0, so verification runs at the level set by
		    // checkPolicy instead of reusing an earlier holder.
		    if(!trustVerifier.verify(new AkentiCertificateHolder(ucCert))) {
			fault(cinfo, 523, "use-condition failed trust verification");
		    }
		    if(cinfo.isUsed()) {
			cinfo.addMessage(new AkentiMessage(105,
					     "verifying use-condition ok"));
		    } else {
			cinfoCol.setStatus(false);
		    }
		    cinfoCol.addCertInfo(cinfo);
		    found++;
		}
	    }
	}

	// The count spans every group and directory, so 501 is added only when none of them yields a
	// certificate; it goes on the policy's own entry.
	if(found == 0) {
	    AkentiMessage mesg = new AkentiMessage(501,
		"no use-condition certificates found for " + resource);
	    cinfoCol.addMessage(cinfoCol.lookup(pcert.getHashString(), "Policy"),
				mesg);
	    cinfoCol.setStatus(false);
	}
    }

    /**
     * Clears used and sets error together; the caller keeps running its later checks, so messages
     * accumulate.
     */
    private static void fault(CertInfo cinfo, int code, String text) {
	cinfo.addMessage(new AkentiMessage(code, text));
	cinfo.setUsed(false);
	cinfo.setError(true);
    }

    private static AkentiCertificate[] retrieveCertificates(Directory dir,
							     Map args) {
	try {
	    return CertificateRetrievalFactory.retrieveAkentiCertificates(
		dir.parseDirectory(), args);
	} catch (MalformedURLException ex) {
	    // A malformed directory address counts as an empty directory, adding no entry and no
	    // message.
	    return new AkentiCertificate[0];
	}
    }
}

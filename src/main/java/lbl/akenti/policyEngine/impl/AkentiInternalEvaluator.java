package lbl.akenti.policyEngine.impl;

import java.util.HashMap;
import java.util.Map;

import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.parsers.Result;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

/**
 * Reduces the comparisons of a use-condition's constraint for one user,
 * with the attribute infos of that use-condition:
 * <ul>
 * <li>type 1 (X.509): "attr = value" holds when the user's DN has that
 *     attribute value and the user's CA is one of the info's CAs;
 * <li>type 2 (attribute certificate): it holds when a valid,
 *     trust-verified attribute certificate for the user, attribute and
 *     value, issued by one of the info's issuers, is found in the info's
 *     directories (else the policy's attribute directories);
 * <li>type 3 (authority): the runtime's authorizer answers.
 * </ul>
 * "!=" negates. Other operators, type 0 and attributes without an info
 * stay unreduced.
 */
class AkentiInternalEvaluator extends DefaultInternalEvaluator {
    private AkentiPrincipal user;
    private PolicyCertificate policy;

    AkentiInternalEvaluator(lbl.akenti.policyEngine.Runtime runtime,
			    AkentiPrincipal user) {
	super(runtime);
	this.user = user;
    }

    /**
     * The policy whose use-conditions are reduced next; the runtime's
     * policy level must be that policy's.
     */
    void setPolicy(PolicyCertificate policy) {
	this.policy = policy;
    }

    public Result reduce(int op, String attribute, String value) {
	if(op != EQ && op != NEQ) {
	    return Result.NULL;
	}
	AttributeInfo info = findAttributeInfo(attribute, value);
	if(info == null) {
	    return Result.NULL;
	}
	boolean holds;
	switch(info.getType()) {
	case 1:
	    holds = user.getName().containsAttributeValue(attribute, value)
		&& contains(info.getCAs(), user.getGuarantor());
	    break;
	case 2:
	    holds = findAttributeCertificate(info, attribute, value);
	    break;
	case 3:
	    holds = runtime.getAuthorizer().authorize();
	    break;
	default:
	    return Result.NULL;
	}
	return (holds == (op == EQ)) ? Result.TRUE : Result.FALSE;
    }

    /**
     * The info for this attribute and value, else the first for this
     * attribute.
     */
    private AttributeInfo findAttributeInfo(String attribute, String value) {
	AttributeInfo[] infos = getAttributeInfos();
	AttributeInfo ret = null;
	for(int i = infos.length - 1; i >= 0; i--) {
	    if(infos[i].getAttribute().equals(attribute)) {
		if(infos[i].getValue().equals(value)) {
		    return infos[i];
		}
		ret = infos[i];
	    }
	}
	return ret;
    }

    private boolean findAttributeCertificate(AttributeInfo info,
					     String attribute, String value) {
	// must equal AttributeCertificate.getHashString() of the wanted certificate
	String hash = Util.createHashName(user.getName().to500String()
					  + user.getGuarantor().to500String()
					  + attribute + value);
	Directory[] dirs = info.getDirectories();
	if(dirs.length == 0) {
	    dirs = policy.getAttributeDirectories();
	}
	Map args = new HashMap();
	args.put("type", "Attribute");
	args.put("hash", hash);

	UTCTime now = new UTCTime();
	AttributeCertificate match = null;
	for(int i = 0; match == null && i < dirs.length; i++) {
	    Certificate[] certs =
		AkentiUseCondCollector.retrieveCertificates(dirs[i], args);
	    for(int j = 0; match == null && j < certs.length; j++) {
		AttributeCertificate cert = (AttributeCertificate)certs[j];
		if(cert.getPrincipal().equals(user)
		   && cert.getAttribute().equals(attribute)
		   && cert.getValue().equals(value)
		   && cert.checkValidity(now)
		   && contains(info.getIssuers(), cert.getIssuer().getIssuer())
		   && runtime.getTrustVerifier().verify(
			  new AkentiCertificateHolder(cert))) {
		    match = cert;
		}
	    }
	}
	if(match != null) {
	    ((AkentiPolicyContext)runtime.getPolicyContext()).
		addAttributeCertificate(match);
	}
	return match != null;
    }

    private static boolean contains(Object[] list, Object o) {
	for(int i = 0; i < list.length; i++) {
	    if(list[i].equals(o)) {
		return true;
	    }
	}
	return false;
    }
}

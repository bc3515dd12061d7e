package lbl.akenti.policyEngine.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.policyEngine.PolicyContext;
import lbl.akenti.policyEngine.ResourcePolicy;

/**
 * The resource asked for, the policies of it and its ancestors (the root
 * first), the attribute certificates used and the last message.
 */
public class AkentiPolicyContext implements PolicyContext {
    private String resource;
    private List policies = new ArrayList();
    private List attrCerts = new ArrayList();
    private AkentiMessage message = new AkentiMessage();

    AkentiPolicyContext(String resource) {
	this.resource = resource;
    }

    public String getResource() {
	return resource;
    }

    public void addResourcePolicy(AkentiResourcePolicy policy) {
	policies.add(policy);
    }

    /**
     * The policies in level order, the root (level 1) first.
     */
    Iterator getResourcePolicies() {
	return policies.iterator();
    }

    /**
     * Adds a certificate unless one with its unique ID is already there.
     */
    void addAttributeCertificate(AttributeCertificate cert) {
	for(int i = 0; i < attrCerts.size(); i++) {
	    if(((AttributeCertificate)attrCerts.get(i)).getUniqueID().
	       equals(cert.getUniqueID())) {
		return;
	    }
	}
	attrCerts.add(cert);
    }

    void setMessage(int code, String text) {
	message = new AkentiMessage(code, text);
    }

    AkentiMessage getMessage() {
	return message;
    }

    public ResourcePolicy[] toResourcePolicies() {
	return (ResourcePolicy[])policies.toArray(new ResourcePolicy[policies.size()]);
    }

    public AttributeCertificate[] toAttributeCertificates() {
	return (AttributeCertificate[])
	    attrCerts.toArray(new AttributeCertificate[attrCerts.size()]);
    }
}

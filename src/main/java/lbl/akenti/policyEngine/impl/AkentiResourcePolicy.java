/*
 * Holds one policy certificate, a flag marking whether its resource is the leaf, and the
 * use-condition certificates added for it.
 */
package lbl.akenti.policyEngine.impl;

import java.util.ArrayList;
import java.util.List;

import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.policyEngine.ResourcePolicy;

/**
 * A policy certificate, whether its resource is the one asked for (the
 * leaf), and the use-condition certificates verified for it.
 */
public class AkentiResourcePolicy implements ResourcePolicy {
    private PolicyCertificate policyCert;
    private boolean leaf;
    private List useConds = new ArrayList();

    public AkentiResourcePolicy(PolicyCertificate policyCert) {
	this.policyCert = policyCert;
    }

    public PolicyCertificate getPolicyCertificate() {
	return policyCert;
    }

    public String getResource() {
	return policyCert.getResource();
    }

    public void setLeaf(boolean leaf) {
	this.leaf = leaf;
    }

    void addUseCondCertificate(UseCondCertificate ucCert) {
	useConds.add(ucCert);
    }

    /**
     * Builds a new array on each call, in the order the certificates were added, so later
     * additions don't appear in an array already returned.
     */
    public UseCondCertificate[] toUseCondCertificates() {
	return (UseCondCertificate[])
	    useConds.toArray(new UseCondCertificate[useConds.size()]);
    }
}

package lbl.akenti.policyEngine;

import lbl.akenti.certs.AttributeCertificate;

/**
 * The resource policies and attribute certificates that a decision used.
 */
public interface PolicyContext {
    /**
     * The policies of the resource and its ancestors, the root first.
     */
    public ResourcePolicy[] toResourcePolicies();

    /**
     * The attribute certificates that satisfied a use-condition.
     */
    public AttributeCertificate[] toAttributeCertificates();
}

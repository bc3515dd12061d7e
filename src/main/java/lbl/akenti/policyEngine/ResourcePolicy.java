package lbl.akenti.policyEngine;

import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;

/**
 * A policy certificate with the verified use-condition certificates found
 * for it.
 */
public interface ResourcePolicy {
    public PolicyCertificate getPolicyCertificate();
    public UseCondCertificate[] toUseCondCertificates();
}

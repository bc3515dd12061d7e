package lbl.akenti.policyEngine;

import lbl.akenti.certs.Certificate;

/**
 * Certificates already found, kept under a key.
 */
public interface CertificateCache {
    /**
     * The holders kept under the key; empty when none.
     */
    public CertificateHolder[] getCertificateHolders(String key);

    /**
     * Keeps the certificate under the key and returns its holder.
     */
    public CertificateHolder addCertificate(String key, Certificate cert);
}

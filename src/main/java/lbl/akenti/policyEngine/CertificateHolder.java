package lbl.akenti.policyEngine;

import lbl.akenti.certs.Certificate;

/**
 * A certificate and the level at which it is trusted: 0 not yet verified,
 * -1 not trusted, n trusted at policy level n.
 */
public interface CertificateHolder {
    public Certificate getCertificate();
    public int getTrustLevel();
}

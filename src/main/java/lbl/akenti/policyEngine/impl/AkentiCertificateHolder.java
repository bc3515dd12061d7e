package lbl.akenti.policyEngine.impl;

import lbl.akenti.certs.Certificate;
import lbl.akenti.policyEngine.CertificateHolder;

/**
 * A certificate and its trust level: 0 when new (not yet verified), -1 when
 * found untrustworthy, n when trusted at policy level n.
 */
public class AkentiCertificateHolder implements CertificateHolder {
    private Certificate cert;
    private int trustLevel;

    public AkentiCertificateHolder(Certificate cert) {
	this(cert, 0);
    }

    public AkentiCertificateHolder(Certificate cert, int trustLevel) {
	this.cert = cert;
	this.trustLevel = trustLevel;
    }

    public Certificate getCertificate() {
	return cert;
    }

    public int getTrustLevel() {
	return trustLevel;
    }

    void setTrustLevel(int trustLevel) {
	this.trustLevel = trustLevel;
    }
}

package lbl.akenti.policyEngine;

import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.elements.AkentiPrincipal;

/**
 * Decides whether certificates chain back to the CAs that the policies
 * trust.
 */
public interface TrustVerifier {
    /**
     * Finds the X.509 certificate of the principal and verifies it; null
     * when none is found or it is not trusted.
     */
    public CertificateHolder verifySubject(AkentiPrincipal principal);

    /**
     * Verifies the certificate; the holder's trust level tells the result.
     */
    public CertificateHolder verify(Certificate cert);

    /**
     * Verifies the held certificate and sets the holder's trust level.
     */
    public boolean verify(CertificateHolder holder);
}

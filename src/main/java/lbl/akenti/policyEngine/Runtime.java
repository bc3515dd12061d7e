package lbl.akenti.policyEngine;

/**
 * The state of one policy decision: the policy context, the certificate
 * cache, the trust verifier, the authorizer and the level (1 for the root
 * resource policy, 2 for the next, ...) of the policy being handled.
 */
public interface Runtime {
    public PolicyContext getPolicyContext();
    public CertificateCache getCertificateCache();
    public TrustVerifier getTrustVerifier();
    public Authorizer getAuthorizer();
    public int getPolicyLevel();
    public void setPolicyLevel(int level);
}

package lbl.akenti.policyEngine.impl;

import lbl.akenti.policyEngine.Authorizer;
import lbl.akenti.policyEngine.CertificateCache;
import lbl.akenti.policyEngine.TrustVerifier;
import lbl.akenti.policyEngine.UseCondCollector;

/**
 * The parts of one decision about a resource, made afresh for each
 * request: the policy context, an empty certificate cache, the trust
 * verifier, the use-condition collector and the authorizer, and the level
 * of the policy being handled (1, the root's, to begin with).
 */
public class AkentiRuntime implements lbl.akenti.policyEngine.Runtime {
    private AkentiPolicyContext policyContext;
    private AkentiCertificateCache certCache;
    private AkentiTrustVerifier trustVerifier;
    private AkentiUseCondCollector useCondCollector;
    private DefaultAuthorizer authorizer;
    private int policyLevel = 1;

    public AkentiRuntime(String resource) {
	policyContext = new AkentiPolicyContext(resource);
	certCache = new AkentiCertificateCache();
	trustVerifier = new AkentiTrustVerifier(this);
	useCondCollector = new AkentiUseCondCollector(this);
	authorizer = new DefaultAuthorizer();
	authorizer.setRuntime(this);
    }

    public AkentiPolicyContext getPolicyContext() {
	return policyContext;
    }

    public CertificateCache getCertificateCache() {
	return certCache;
    }

    public TrustVerifier getTrustVerifier() {
	return trustVerifier;
    }

    public UseCondCollector getUseCondCollector() {
	return useCondCollector;
    }

    public Authorizer getAuthorizer() {
	return authorizer;
    }

    public int getPolicyLevel() {
	return policyLevel;
    }

    public void setPolicyLevel(int level) {
	policyLevel = level;
    }
}

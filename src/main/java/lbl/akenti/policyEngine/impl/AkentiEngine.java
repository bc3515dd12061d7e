package lbl.akenti.policyEngine.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lbl.akenti.certs.CapabilityCertGenerator;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.Condition;
import lbl.akenti.certs.elements.ConditionalActions;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.parsers.Result;
import lbl.akenti.policyEngine.CertificateHolder;
import lbl.akenti.policyEngine.PolicyContext;
import lbl.akenti.policyEngine.ResourcePolicy;
import lbl.akenti.policyEngine.check.CertInfo;
import lbl.akenti.policyEngine.check.CertInfoCollector;
import lbl.akenti.policyEngine.check.CheckPolCertCollector;
import lbl.akenti.util.ConfFileParser;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

/**
 * Decides what a user may do with a resource. The steps:
 * <ol>
 * <li>collect and verify the policy certificates of the resource and its
 *     ancestors (CheckPolCertCollector); this also loads the trust
 *     material, the CAs each policy lists;
 * <li>collect and verify the use-condition certificates of each policy;
 * <li>find and verify the user's X.509 certificate;
 * <li>reduce each use-condition's constraint for the user: true grants
 *     its actions, false on a critical one denies the request, otherwise
 *     its actions become conditional; only the desired actions, if any
 *     were set, are kept, but a critical conditional is kept even without
 *     one, as it constrains the whole grant;
 * <li>if an action remains, grant it in an (unsigned) capability
 *     certificate.
 * </ol>
 * getAkentiMessage() tells the outcome and, when denied, which step failed.
 */
public class AkentiEngine {

    private Set desiredActions = new TreeSet();
    private AkentiRuntime runtime;
    private AkentiMessage message = new AkentiMessage();
    private CapabilityCertificate capability;

    /**
     * Loads the config file: its keys become system properties and its
     * RootResourceName lines name the root resources. Returns false, with
     * the reason in sb, when the file cannot be read or names no root
     * resource.
     */
    public static boolean init(String confFile, StringBuffer sb) {
	try {
	    ConfFileParser.loadFromFile(confFile);
	    if(!RootResources.loadFromFile(confFile)) {
		sb.append("no RootResourceName in " + confFile);
		return false;
	    }
	} catch (IOException ex) {
	    sb.append("cannot read config file " + confFile + ": " + ex);
	    return false;
	}
	String[] roots = ConfFileParser.getResources();
	sb.append("loaded " + confFile + "; root resources:");
	for(int i = 0; i < roots.length; i++) {
	    sb.append(" " + roots[i] + " (" + RootResources.getRootResourcePath(roots[i]) + ")");
	}
	return true;
    }

    /**
     * Limits the result to these actions; an empty set keeps them all.
     */
    public void setDesiredActions(Set actions) {
	desiredActions = actions;
    }

    public AkentiMessage getAkentiMessage() {
	return message;
    }

    /**
     * The capability granted by the last checkAccess, or null.
     */
    public CapabilityCertificate getCapabilityCertificate() {
	return capability;
    }

    /**
     * The policies, use-conditions and attribute certificates the last
     * checkAccess used.
     */
    public PolicyContext getPolicyContext() {
	return runtime.getPolicyContext();
    }

    public boolean checkAccess(String resource, AkentiPrincipal user) {
	capability = null;
	runtime = new AkentiRuntime(resource);
	AkentiPolicyContext ctx = runtime.getPolicyContext();

	// 1. the policies; verifyPolicies also loads the trust material of
	// exactly these policies, level by level, for the steps below
	CertInfoCollector cinfoCol = new CertInfoCollector();
	CheckPolCertCollector collector =
	    new CheckPolCertCollector(runtime, cinfoCol);
	if(!collector.collectPolicies() || !cinfoCol.isStatus()
	   || !collector.verifyPolicies()) {
	    return deny(410, "policy check failed: " + faults(cinfoCol));
	}

	// 2. the use-conditions of each policy
	if(!runtime.getUseCondCollector().collectAndVerify()) {
	    return deny(420, "use-condition check failed: " + ctx.getMessage());
	}

	// 3. the user's identity certificate, issued by the user's CA
	CertificateHolder subject = runtime.getTrustVerifier().verifySubject(user);
	if(subject == null
	   || !subject.getCertificate().getIssuer().getName().
	       equals(user.getGuarantor())) {
	    return deny(430, "no trusted X.509 certificate found for "
			+ user.getName().to500String() + " issued by "
			+ user.getGuarantor().to500String());
	}
	AkentiX509Certificate userCert =
	    (AkentiX509Certificate)subject.getCertificate();

	// 4. the use-conditions reduced for the user, kept for the desired
	// actions
	AkentiInternalEvaluator evaluator =
	    new AkentiInternalEvaluator(runtime, user);
	Set actions = new TreeSet();
	List conditionals = new ArrayList();
	int conditionalActions = 0;
	ResourcePolicy[] policies = ctx.toResourcePolicies();
	for(int i = 0; i < policies.length; i++) {
	    runtime.setPolicyLevel(i + 1);
	    evaluator.setPolicy(policies[i].getPolicyCertificate());
	    UseCondCertificate[] ucs = policies[i].toUseCondCertificates();
	    for(int j = 0; j < ucs.length; j++) {
		Condition cond = ucs[j].getCondition();
		evaluator.setAttributeInfos(cond.getAttributeInfos());
		Result result = evaluator.reduce(cond.parseConstraint());
		String[] wanted = wanted(ucs[j].getActions());
		if(result.isTrue()) {
		    for(int k = 0; k < wanted.length; k++) {
			actions.add(wanted[k]);
		    }
		} else if(result.isFalse()) {
		    if(ucs[j].isCritical()) {
			return deny(440, "critical use-condition of "
				    + ucs[j].getResource() + " not met: "
				    + cond.getConstraint());
		    }
		} else if(wanted.length > 0 || ucs[j].isCritical()) {
		    conditionals.add(new ConditionalActions(
			new Condition(result.getValue().toString(),
				      cond.getAttributeInfos()),
			wanted, ucs[j].isCritical()));
		    conditionalActions += wanted.length;
		}
	    }
	}

	if(actions.isEmpty() && conditionalActions == 0) {
	    return deny(450, "no action granted on " + resource
			+ (desiredActions.isEmpty()
			   ? "" : " among " + desiredActions));
	}

	capability = makeCapability(resource, user, userCert,
	    (String[])actions.toArray(new String[actions.size()]),
	    (ConditionalActions[])conditionals.toArray(
		new ConditionalActions[conditionals.size()]),
	    policies);
	message = new AkentiMessage(100, "access granted on " + resource
				    + ": actions " + actions
				    + ", conditional actions "
				    + conditionals.size());
	return true;
    }

    /**
     * The desired ones among the actions, all of them when none are desired.
     */
    private String[] wanted(String[] actions) {
	if(desiredActions.isEmpty()) {
	    return actions;
	}
	List wanted = new ArrayList();
	for(int i = 0; i < actions.length; i++) {
	    if(desiredActions.contains(actions[i])) {
		wanted.add(actions[i]);
	    }
	}
	return (String[])wanted.toArray(new String[wanted.size()]);
    }

    /**
     * A version 2 capability with the user's public key, valid from now
     * for the shortest cache time (in seconds) of the policies. No engine
     * key is configured, so it is not signed.
     */
    private CapabilityCertificate makeCapability(String resource,
	AkentiPrincipal user, AkentiX509Certificate userCert,
	String[] actions, ConditionalActions[] conditionals,
	ResourcePolicy[] policies)
    {
	UTCTime now = new UTCTime();
	long cacheTime = Long.MAX_VALUE;
	for(int i = 0; i < policies.length; i++) {
	    cacheTime = Math.min(cacheTime,
				 policies[i].getPolicyCertificate().getCacheTime());
	}

	CapabilityCertGenerator gen = new CapabilityCertGenerator();
	gen.setVersionNumber(2);
	gen.setUniqueID(Util.createUniqueID(Util.createHashName(
	    resource + user.getName().to500String()
	    + user.getGuarantor().to500String())));
	gen.setIssuer(new AkentiIssuer());
	gen.setNotBefore(now);
	gen.setNotAfter(new UTCTime(now, cacheTime * 1000));
	gen.setResource(resource);
	gen.setPrincipal(user);
	gen.setPublicKey(userCert.getPublicKey());
	gen.setUnConditionalActions(actions);
	gen.setConditionalActions(conditionals);
	return (CapabilityCertificate)gen.generate();
    }

    private boolean deny(int code, String text) {
	message = new AkentiMessage(code, "access denied: " + text);
	return false;
    }

    /**
     * The failure messages of the policy check, with their resources.
     */
    private static String faults(CertInfoCollector cinfoCol) {
	StringBuffer sb = new StringBuffer();
	CertInfo[] cinfos = cinfoCol.getCertInfos();
	for(int i = 0; i < cinfos.length; i++) {
	    AkentiMessage[] mesgs = cinfos[i].getAkentiMessages();
	    for(int j = 0; j < mesgs.length; j++) {
		if(mesgs[j].getCode() >= 200) {
		    if(sb.length() > 0) {
			sb.append("; ");
		    }
		    if(cinfos[i].getResource() != null) {
			sb.append(cinfos[i].getResource() + ": ");
		    }
		    sb.append(mesgs[j]);
		}
	    }
	}
	return sb.toString();
    }
}

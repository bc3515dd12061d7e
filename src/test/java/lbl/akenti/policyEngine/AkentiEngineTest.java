/*
 * Drives the access-decision engine in the same JVM against a policy tree built once for the
 * class. Each test checks whether a user, resource and set of desired actions yields a capability
 * certificate, or which message code ends the decision. makeTree loads the tree's config into the
 * static engine before any test runs. check then builds a fresh engine for each call, so decisions
 * share only that loaded config and the files under the tree. Tests that rewrite a policy or add a
 * use-condition restore the tree in a finally block, because later tests read the same files.
 */
package lbl.akenti.policyEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import lbl.akenti.PolicyTree;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.policyEngine.check.CertInfoCollector;
import lbl.akenti.policyEngine.check.CheckPolCertCollector;
import lbl.akenti.policyEngine.impl.AkentiEngine;
import lbl.akenti.policyEngine.impl.AkentiRuntime;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, in-process, on the default PolicyTree. */
public class AkentiEngineTest {
    static PolicyTree tree;

    @BeforeClass
    public static void makeTree() throws Exception {
        tree = new PolicyTree();
        // AkentiEngine.init is static and must succeed before any checkAccess, both here and for
        // RetrievalTest, which borrows check; the StringBuffer passed in is not read afterwards.
        assertTrue(AkentiEngine.init(tree.conf.getPath(), new StringBuffer()));
    }

    /** The engine after checkAccess (config loaded by the caller), desired actions given. */
    static AkentiEngine check(String resource, PolicyTree.Identity user, String... desired)
        throws Exception {
        AkentiEngine eng = new AkentiEngine();
        // An empty array gives an empty set, and the tests then expect every granted action back,
        // as with carol's delete and read on R1.
        eng.setDesiredActions(new HashSet(Arrays.asList(desired)));
        // Only the identity's principal reaches the engine; callers read the outcome afterwards
        // through getCapabilityCertificate and getAkentiMessage.
        eng.checkAccess(resource, user.principal());
        return eng;
    }

    @Test
    public void forgedAttributeCertificateGrantsNothing() throws Exception {
        // bob's role=admin certificate names the attribute issuer but bob's key signed it
        PolicyTree.Identity forger = new PolicyTree.Identity(tree.attrIssuer.dn, tree.bob.key,
            tree.attrIssuer.cert, tree.bob.p12, tree.attrIssuer.hash);
        // The forger identity pairs the attribute issuer's DN, certificate and hash with bob's
        // key. The certificate saved under bob's hash name therefore claims that issuer but was
        // not signed with its key, and the test expects the engine to drop the role=admin grant.
        PolicyTree.writeHashNamed(tree.attrs, "bob",
            tree.attributeCertificate(tree.bob, "role", "admin", forger));
        AkentiEngine eng = check("R1", tree.bob, new String[0]);
        assertEquals(null, eng.getCapabilityCertificate());
        // With no usable attribute there is no capability at all, and the decision ends with code
        // 450.
        assertEquals(450, eng.getAkentiMessage().getCode());
    }

    @Test
    public void failedCriticalUseConditionDeniesEverything() throws Exception {
        // carol's attribute certificate grants her read and delete on R1 ...
        assertTrue(check("R1", tree.carol, new String[0]).getCapabilityCertificate() != null);
        // ... but she is a Guest, which R1/S1's critical use-condition refuses
        AkentiEngine eng = check("R1/S1", tree.carol, new String[0]);
        // The same user gets a capability on R1 but none on R1/S1, so the refusal comes from the
        // sub-resource's policy, with code 440.
        assertEquals(null, eng.getCapabilityCertificate());
        assertEquals(440, eng.getAkentiMessage().getCode());
    }

    @Test
    public void desiredActionsFilterTheResult() throws Exception {
        AkentiEngine eng = check("R1/S1", tree.alice, new String[] { "write", "delete" });
        CapabilityCertificate cap = eng.getCapabilityCertificate();
        // Of the desired write and delete, only write comes back unconditional, and one
        // conditional entry remains from R1/S1's use-conditions.
        assertArrayEquals(new String[] { "write" }, cap.getUnConditionalActions());
        assertEquals(1, cap.getConditionalActions().length);

        eng = check("R1", tree.alice, new String[] { "delete" });
        // Asking only for delete on R1 gives no capability rather than an empty one, with code
        // 450.
        assertEquals(null, eng.getCapabilityCertificate());
        assertEquals(450, eng.getAkentiMessage().getCode());

        // a critical condition left undecided constrains the grant, though none of its actions
        // is desired
        File uc = PolicyTree.writeHashNamed(tree.useConds, "uc", tree.useCondition("R1/S1",
            tree.stakeholder, "( project = apollo )", new AttributeInfo[0],
            new String[] { "read" }, true));
        // The extra use-condition is critical, grants read and names no attribute infos. It is
        // deleted in finally so that the other tests see the tree's usual set.
        try {
            cap = check("R1/S1", tree.alice, new String[] { "write" }).getCapabilityCertificate();
            // Two conditional entries now instead of one: the undecided critical condition is
            // added to the result even though only write was asked for.
            assertEquals(2, cap.getConditionalActions().length);
        } finally {
            uc.delete();
        }
    }

    @Test
    public void userTrustedOnlyAtTheLevelOfThePolicyListingHisCA() throws Exception {
        // dave's CA is listed by R1/S1's policy (level 2), not by R1's (level 1)
        AkentiEngine eng = check("R1", tree.dave, new String[0]);
        // R1's own policy does not list dave's CA, so the trust check fails with 430; the message
        // text labels the assertion on failure.
        assertEquals(eng.getAkentiMessage().toString(), 430, eng.getAkentiMessage().getCode());

        // At R1/S1 the policy that lists his CA applies, and read comes back unconditionally.
        eng = check("R1/S1", tree.dave, new String[0]);
        assertArrayEquals(eng.getAkentiMessage().toString(), new String[] { "read" },
                          eng.getCapabilityCertificate().getUnConditionalActions());
    }

    @Test
    public void selfSignedUserCertificateIsNotTrusted() throws Exception {
        // A null issuer makes mallory's certificate self-signed, and the engine is expected to
        // give the same 430 as for an unlisted CA.
        PolicyTree.Identity mallory = tree.identity("mallory", "/C=US/O=Test/OU=Staff/CN=Mallory",
                                                    null, tree.ids);
        AkentiEngine eng = check("R1", mallory, new String[0]);
        assertEquals(eng.getAkentiMessage().toString(), 430, eng.getAkentiMessage().getCode());
    }

    @Test
    public void everyUseCondIssuerGroupMustYieldAUseCondition() throws Exception {
        // the attribute issuer, in a second group, issued no use-condition for R1
        tree.writePolicy(tree.policy("R1", tree.stakeholder, new CertificateAuthorityInfo[] {
            PolicyTree.caInfo(tree.ca, PolicyTree.fileURL(tree.ids)) },
            PolicyTree.fileURL(tree.useConds), PolicyTree.fileURL(tree.attrs), 0, 30,
            tree.attrIssuer));
        // The last argument adds the attribute issuer as a second use-condition issuer group; that
        // issuer wrote no use-condition for R1, so the check ends with 420 instead of a grant.
        try {
            AkentiEngine eng = check("R1", tree.alice, new String[0]);
            assertEquals(eng.getAkentiMessage().toString(), 420, eng.getAkentiMessage().getCode());
        } finally {
            tree.writePolicies();
        }
    }

    @Test
    public void chainEndingAtACAFoundUntrustedIsRefused() throws Exception {
        // Sub CA, listed by R1/S1's policy, was issued by a root that is nowhere to be found
        File ids3 = new File(tree.base, "ids3");
        // Only inter's and frank's certificates go into ids3; root and sub are given no directory,
        // so the chain's root can never be fetched.
        ids3.mkdir();
        PolicyTree.Identity root = tree.identity("root", "/C=US/O=Sub/CN=Lost Root", null, null);
        PolicyTree.Identity sub = tree.identity("sub", "/C=US/O=Sub/CN=Sub CA", root, null);
        PolicyTree.Identity inter = tree.identity("inter", "/C=US/O=Sub/CN=Inter", sub, ids3);
        PolicyTree.Identity frank = tree.identity("frank", "/C=US/O=Sub/CN=Frank", inter, ids3);
        tree.writePolicy(tree.policy("R1/S1", tree.stakeholder, new CertificateAuthorityInfo[] {
            PolicyTree.caInfo(tree.ca, PolicyTree.fileURL(tree.ids)),
            PolicyTree.caInfo(sub, PolicyTree.fileURL(ids3)) },
            PolicyTree.fileURL(tree.useConds), PolicyTree.fileURL(tree.attrs), 0, 30));
        try {
            // The runtime and collector are built directly rather than through checkAccess, so
            // that the trust verifier can be asked about single subjects.
            AkentiRuntime runtime = new AkentiRuntime("R1/S1");
            CheckPolCertCollector collector =
                new CheckPolCertCollector(runtime, new CertInfoCollector());
            // Policies must be collected and verified before the trust verifier is used;
            // setPolicyLevel(2) then selects R1/S1's policy, the one listing Sub CA.
            assertTrue(collector.collectPolicies() && collector.verifyPolicies());
            runtime.setPolicyLevel(2);
            // the walk from inter marks Sub CA untrusted; frank's walk then ends there
            assertNull(runtime.getTrustVerifier().verifySubject(inter.principal()));
            assertNull(runtime.getTrustVerifier().verifySubject(frank.principal()));
        } finally {
            tree.writePolicies();
        }
    }
}

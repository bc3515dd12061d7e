/*
 * Sends every request kind and every response kind through AkentiRequests and AkentiResponses into
 * one byte buffer and parses them back, checking class, ID and the fields of each kind. Helpers
 * build a throwaway RSA key pair, one principal used both as user and as issuer, a shared
 * certificate header and a signed policy certificate that requests and responses embed. Both
 * arrays list one message of each kind in a fixed order with IDs 1 to 8, so index i on the way
 * back maps to the same kind.
 */
package lbl.akenti.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import lbl.akenti.certs.AkentiCertGenerator;
import lbl.akenti.certs.CapabilityCertGenerator;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.PolicyCertGenerator;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.util.UTCTime;

import org.junit.Test;

/**
 * Every request and response is written by AkentiRequests/AkentiResponses and read back with its
 * fields.
 */
public class MessagingRoundTripTest
{
    /**
     * Builds a new but equal principal on each call; the test compares it with assertEquals, so
     * the round trip must keep equality, not identity.
     */
    private static AkentiPrincipal user() throws Exception
    {
        return new AkentiPrincipal("/O=Test/CN=Some User", "/O=Test/CN=Test CA");
    }

    /**
     * Generates a fresh 1024-bit RSA pair on every call, independent of any other test's keys.
     */
    private static KeyPair keys() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /**
     * Sets the fields shared by the policy and capability certificates; notAfter is derived from
     * now with an offset of 3600000L.
     */
    private static void header(AkentiCertGenerator gen) throws Exception
    {
        UTCTime now = new UTCTime();
        gen.setVersionNumber(2);
        gen.setUniqueID("id-1");
        gen.setIssuer(new AkentiIssuer(user()));
        gen.setNotBefore(now);
        gen.setNotAfter(new UTCTime(now, 3600000L));
    }

    /**
     * Uses one empty issuer group and a cache time of 3600; certificates built this way go into
     * the upload request and into a CertificateInfo.
     */
    private static PolicyCertificate policyCert(KeyPair kp) throws Exception
    {
        PolicyCertGenerator gen = new PolicyCertGenerator();
        header(gen);
        gen.setResource("R1");
        gen.setUseCondIssuerGroups(new UseCondIssuerGroup[] { new UseCondIssuerGroup() });
        gen.setCacheTime(3600);
        gen.sign("MD5withRSA", kp.getPrivate());
        // The cast holds because the generator is a PolicyCertGenerator.
        return (PolicyCertificate)gen.generate();
    }

    @Test
    public void requestsKeepTheirKindAndFields() throws Exception
    {
        // Holds one request of each kind with IDs 1 to 8; the CheckAccess request carries one
        // restricted attribute and a final true that is read back through isDetailed.
        AkentiRequest[] sent = {
            new CheckAccessRequest(1, user(), "R1/S1", new String[] { "read" },
                new RestrictedAttribute[] { new RestrictedAttribute("group", "staff") }, true),
            new CheckPolicyRequest(2, "R1"),
            new ResourceBrowseRequest(3, "R1"),
            new CreateResourceRequest(4, "R1/S2"),
            new DeleteResourceRequest(5, "R1/S2"),
            new UploadPolicyCertificateRequest(6, policyCert(keys())),
            new DeletePolicyCertificateRequest(7, "R1/S1"),
            new GetResourceInfoRequest(8, "R1"),
        };
        // All requests share one buffer and are read back together, so the parser must find each
        // message boundary in sequence.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AkentiRequests(sent).toStream(out);
        AkentiRequest[] got = new AkentiRequests(
            new ByteArrayInputStream(out.toByteArray())).toAkentiRequestsArray();

        // Matching the count and, position by position, the class and ID shows that both order and
        // kind are kept.
        assertEquals(sent.length, got.length);
        for(int i = 0; i < sent.length; i += 1)
        {
            assertEquals(sent[i].getClass(), got[i].getClass());
            assertEquals(sent[i].getID(), got[i].getID());
        }
        // The field checks rely on index order; for example got[0] must be the CheckAccessRequest.
        CheckAccessRequest ca = (CheckAccessRequest)got[0];
        assertEquals("R1/S1", ca.getResource());
        assertEquals(user(), ca.getAkentiPrincipal());
        assertArrayEquals(new String[] { "read" }, ca.getDesiredActions());
        assertEquals(1, ca.getRestrictedAttributes().length);
        assertEquals("group", ca.getRestrictedAttributes()[0].getName());
        assertEquals("staff", ca.getRestrictedAttributes()[0].getValue());
        assertTrue(ca.isDetailed());
        assertEquals("R1", ((CheckPolicyRequest)got[1]).getResource());
        assertEquals("R1", ((ResourceBrowseRequest)got[2]).getResource());
        assertEquals("R1/S2", ((CreateResourceRequest)got[3]).getResource());
        assertEquals("R1/S2", ((DeleteResourceRequest)got[4]).getResource());
        assertEquals("R1",
            ((UploadPolicyCertificateRequest)got[5]).getCertificate().getResource());
        assertEquals("R1/S1", ((DeletePolicyCertificateRequest)got[6]).getResource());
        assertEquals("R1", ((GetResourceInfoRequest)got[7]).getResource());
    }

    @Test
    public void responsesKeepTheirKindAndFields() throws Exception
    {
        // One key pair both signs the policy certificates and is bound into the capability
        // certificate.
        KeyPair kp = keys();
        CapabilityCertGenerator capGen = new CapabilityCertGenerator();
        header(capGen);
        capGen.setResource("R1/S1");
        capGen.setPrincipal(user());
        capGen.setPublicKey(kp.getPublic());
        capGen.setUnConditionalActions(new String[] { "read" });
        // Builds a CertificateInfo holding a policy certificate, one message with code 151, a
        // location and the used flag set to true, then nests it into a PolicyInfo for R1.
        CertificateInfo ci = new CertificateInfo(policyCert(kp),
            new AkentiMessage[] { new AkentiMessage(151, "signature verified") },
            "file:/policies/R1", true);
        PolicyInfo pi = new PolicyInfo(ci, "R1", true);
        AkentiMessage ok = new AkentiMessage(150, "OK");

        // One response of each kind with IDs 1 to 8; the CheckAccess response gets null as its
        // fourth argument while its other parts are set.
        AkentiResponse[] sent = {
            new CheckAccessResponse(1, ok, (CapabilityCertificate)capGen.generate(),
                null, new PolicyInfo[] { pi }),
            new CheckPolicyResponse(2, ok, pi),
            new ResourceBrowseResponse(3, ok, new String[] { "S1", "S2" }),
            new CreateResourceResponse(4, ok),
            new DeleteResourceResponse(5, ok),
            new UploadPolicyCertificateResponse(6, ok),
            new DeletePolicyCertificateResponse(7, ok),
            new GetResourceInfoResponse(8, ok, "info"),
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AkentiResponses(sent).toStream(out);
        AkentiResponse[] got = new AkentiResponses(
            new ByteArrayInputStream(out.toByteArray())).toAkentiResponsesArray();

        assertEquals(sent.length, got.length);
        for(int i = 0; i < sent.length; i += 1)
        {
            assertEquals(sent[i].getClass(), got[i].getClass());
            assertEquals(sent[i].getID(), got[i].getID());
            // Every response carries the same message, whose toString joins code and text with a
            // space: 150 and OK give "150 OK".
            assertEquals("150 OK", got[i].getMessage().toString());
        }
        CheckAccessResponse car = (CheckAccessResponse)got[0];
        assertEquals("R1/S1", car.getCapabilityCertificate().getResource());
        assertArrayEquals(new String[] { "read" },
            car.getCapabilityCertificate().getUnConditionalActions());
        assertEquals("R1", car.getPolicyInfos()[0].getResource());
        // Unwraps the nesting layer by layer, PolicyInfo then CertificateInfo then certificate,
        // checking that each layer kept its fields.
        PolicyInfo back = ((CheckPolicyResponse)got[1]).toPolicyInfosArray()[0];
        assertEquals("R1", back.getResource());
        CertificateInfo ciBack = back.toCertificateInfosArray()[0];
        assertEquals("R1", ((PolicyCertificate)ciBack.getAkentiCertificate()).getResource());
        assertEquals("file:/policies/R1", ciBack.getLocation());
        assertTrue(ciBack.isUsed());
        assertEquals("151 signature verified", ciBack.getAkentiMessages()[0].toString());
        assertArrayEquals(new String[] { "S1", "S2" },
            ((ResourceBrowseResponse)got[2]).getResources());
        assertEquals("info", ((GetResourceInfoResponse)got[7]).getResourceInfo());
    }
}

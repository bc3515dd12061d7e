/*
 * Builds the chain of Akenti policy certificates for the resource named in the runtime's policy
 * context, then checks each one. collectPolicies splits the resource into nested paths and reads
 * one policy file per level, starting at the root. Each result or error is recorded in the shared
 * CertInfoCollector, and each accepted policy is added to the policy context. verifyPolicies must
 * run after collection, because it walks the collector's entries in order. It checks time
 * validity, issuer membership and trust for each entry still marked used. Outcomes go into the
 * collector, keyed by certificate hash and the type "Policy".
 */
package lbl.akenti.policyEngine.check;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.policyEngine.impl.AkentiCertificateHolder;
import lbl.akenti.policyEngine.impl.AkentiResourcePolicy;
import lbl.akenti.policyEngine.impl.AkentiRuntime;
import lbl.akenti.policyEngine.impl.AkentiTrustVerifier;
import lbl.akenti.util.AkentiConstants;
import lbl.akenti.util.ConfFileParser;
import lbl.akenti.util.UTCTime;

/**
 * This is the class for getting akenti policy certificates for the
 * policy engine and verifying them.
 *
 */

public class CheckPolCertCollector implements AkentiConstants{

    /** Class members: Akenti runtime context
     *                 Akenti messages.
     */
    private AkentiRuntime runtime;
    /**
     * Set only when collectPolicies gets past the root checks; it stays null until then.
     */
    private AkentiMessage message;
    /**
     * Shared record of per-certificate results and the overall status, read and updated by every
     * method here.
     */
    private CertInfoCollector cinfoCol;

    /**
     * Creates a collector for the given runtime and certificate info collector.
     */
    public CheckPolCertCollector (AkentiRuntime runtime,
            CertInfoCollector cinfoCol) {
        this.runtime = runtime;
        this.cinfoCol = cinfoCol;
    }

    /**
     * Returns any messages generated.
     *
     * @return the AkentiMessage object
     */
    public AkentiMessage getAkentiMessage() {
        return message;
    }

    /**
     * Collects policy certificates.
     */
    public boolean collectPolicies() {
        // Failures that happen before any certificate has been read are recorded against this
        // object, so that every failure still yields a CertInfo entry.
        DummyCertificate dummyCert = new DummyCertificate();

        // For a resource "a/b/c" this gives {"a", "a/b", "a/b/c"}: index 0 is the root and each
        // later entry is one level deeper.
        String [] resources =  parseResource(runtime.getPolicyContext().
                getResource());

        // Null covers an empty resource, a leading, trailing or doubled slash, and a space
        // anywhere in the name.
        if (resources == null) {
            AkentiMessage mesg = new AkentiMessage(401,
                    "Parsing resource name failed");
            CertInfo cinfo = new CertInfo(dummyCert, mesg,false);
            cinfoCol.addCertInfo(cinfo);
            cinfoCol.setStatus(false);
            return false;
        }

        // The base directory comes from configuration keyed by the root name, and every later file
        // path is built under it.
        String base = ConfFileParser.getResourcePath(resources[0]);
        if (base == null || base.length() == 0) {
            AkentiMessage mesg = new AkentiMessage(402,
                    "root path unspecified");
            CertInfo cinfo = new CertInfo(dummyCert, mesg,false);
            cinfoCol.addCertInfo(cinfo);
            cinfoCol.setStatus(false);
            return false;
        }

        // Get the properties.
        Properties props = System.getProperties();

        // Get the default policy file name.
        String policyFileName = props.getProperty("PolicyFileName");

        // The policy file name comes from the system property "PolicyFileName", so that property
        // must be set before this runs; the root policy is read from base/root/name.
        String temp = base + '/' + resources[0] + '/' +
                policyFileName;

        File f = new File(temp);
        // The check on the joined path succeeds only when base is absolute, since the rest of the
        // path is relative.
        if (! f.isAbsolute()) {
            AkentiMessage mesg = new AkentiMessage(403,
                    "root path is not absolute");
            CertInfo cinfo = new CertInfo(dummyCert, mesg,false);
            cinfoCol.addCertInfo(cinfo);
            cinfoCol.setStatus(false);
            return false;
        }

        if (!f.exists()) {
            AkentiMessage mesg = new AkentiMessage(404,
                    "root policy file does not exist");
            CertInfo cinfo = new CertInfo(dummyCert, mesg,false);
            cinfoCol.addCertInfo(cinfo);
            cinfoCol.setStatus(false);
            return false;
        }

        // Load the first policy certificate.
        PolicyCertificate polCert = loadPolicyCertificate(temp);
        // Null covers unreadable or unparsable files and certificates that are not policy
        // certificates.
        if (polCert == null) {
            AkentiMessage mesg = new AkentiMessage(405,
                    "error reading root policy from " + temp);
            CertInfo cinfo = new CertInfo(dummyCert, mesg,false);
            cinfoCol.addCertInfo(cinfo);
            cinfoCol.setStatus(false);
            return false;
        }

        // The resource named inside the certificate must equal the root name, so a policy file
        // cannot be reused under another directory.
        if (!polCert.getResource().equals(resources[0])) {
            AkentiMessage mesg = new AkentiMessage(406,
                    "wrong root resource name ");
            // When the collector already holds this certificate (same hash, type "Policy"), the
            // message is appended to that entry instead of creating a duplicate.
            int index = cinfoCol.lookup(polCert.getHashString(), "Policy");
            if (index < 0) {
                CertInfo cinfo = new CertInfo(polCert, mesg,false);
                cinfo.setHashCode(polCert.getHashString());
                cinfo.setResource(polCert.getResource());
                cinfoCol.addCertInfo(cinfo);
            } else {
                cinfoCol.addMessage(index, mesg);
            }
            cinfoCol.setStatus(false);
            return false;
        }

        // Only the root policy must carry certificate-authority information; deeper policies are
        // not checked for it.
        if (!polCert.containsCertificateAuthorityInfos()) {
            int index = cinfoCol.lookup(polCert.getHashString(), "Policy");
            AkentiMessage mesg = new AkentiMessage(407,
                    "missing root cas in root policy");
            if (index < 0) {
                CertInfo cinfo = new CertInfo(polCert, mesg,false);
                cinfo.setHashCode(polCert.getHashString());
                cinfo.setResource(polCert.getResource());
                cinfoCol.addCertInfo(cinfo);
            } else {
                cinfoCol.addMessage(index, mesg);
            }
            cinfoCol.setStatus(false);
            return false;
        }

        // Get the resource path then set them in the policy context.
        int size = resources.length;
        // The collector may already be failed from an earlier run, and then this returns false
        // without recording anything new.
        if (!cinfoCol.isStatus()) return false;

        boolean leaf = false;
        // The root is a leaf when no deeper resource exists, or when the only deeper resource is a
        // plain file and not a directory. For example, with "a/b" and base/a/b a file, the root
        // policy is the last policy.
        if (size == 1) {
            leaf = true;
        } else if (size == 2) {
            f = new File(base + '/' + resources[1]);
            leaf = !f.isDirectory();
        }
        int index = cinfoCol.lookup(polCert.getHashString(), "Policy");
        AkentiMessage mesg = new AkentiMessage(101,
                "Collect policy certificates ok");
        if (index < 0) {
            CertInfo cinfo = new CertInfo(polCert, mesg,true);
            cinfo.setHashCode(polCert.getHashString());
            cinfo.setResource(polCert.getResource());
            cinfo.setLeaf(leaf);
            cinfoCol.addCertInfo(cinfo);
        } else {
            cinfoCol.addMessage(index, mesg);
        }
        // The accepted root policy goes into the policy context first, so the context lists
        // policies from root to deepest.
        AkentiResourcePolicy arp = new AkentiResourcePolicy(polCert);
        arp.setLeaf(leaf);
        runtime.getPolicyContext().addResourcePolicy(arp);

        // Levels are walked top down. A directory with no policy file is skipped silently. A plain
        // file is accepted only as the last level.
        for (int i=1; i < size; i++) {
            temp = base + '/' + resources[i];
            f = new File(temp);
            if (f.isDirectory()) {
                temp = temp + '/' + policyFileName;
                f = new File(temp);
                if (f.exists()) {
                    // Load the policy certificate for this resource.
                    if (( polCert = loadPolicyCertificate(temp)) == null) {
                        // A level whose policy file is unreadable fails the collector status, but
                        // the loop continues with deeper levels.
                        AkentiMessage mesg1 = new AkentiMessage(430,
                                "unable to read policy " + resources[i]);
                        CertInfo cinfo = new CertInfo(dummyCert, mesg1, false);
                        cinfo.setResource(resources[i]);
                        cinfoCol.addCertInfo(cinfo);
                        cinfoCol.setStatus(false);
                        continue;
                    }
                    // A certificate naming another resource is marked as an error and set unused,
                    // so verifyPolicies will skip it; it is not added to the context.
                    if (!polCert.getResource().equals(resources[i])) {
                        AkentiMessage mesg1 = new AkentiMessage(
                                431, "unable to read policy " +
                                polCert.getResource());
                        int index1 = cinfoCol.lookup(polCert.getHashString(),
                                "Policy");
                        if (index1 < 0) {
                            CertInfo cinfo = new CertInfo(polCert, mesg1,
                                    false);
                            cinfo.setHashCode(polCert.getHashString());
                            cinfo.setResource(polCert.getResource());
                            cinfo.setError(true);
                            cinfoCol.addCertInfo(cinfo);
                        } else {
                            cinfoCol.addMessage(index1, mesg1);
                            cinfoCol.setUsed(index1,false);
                            cinfoCol.setError(index1,true);
                        }
                        cinfoCol.setStatus(false);
                    } else {
                        // Same leaf rule as for the root: the last level is a leaf, and the level
                        // before it is a leaf when the last resource is not a directory.
                        boolean leaf1 = false;
                        if (i == (size -1)){
                            leaf1 = true;
                        } else if (i == (size -2)) {
                            f = new File(base + '/' + resources[size-1]);
                            leaf1 = !f.isDirectory();
                        }
                        AkentiMessage mesg1 = new AkentiMessage(101,
                                "Collect policy certificates ok");
                        int index1 = cinfoCol.lookup(polCert.getHashString(),
                                "Policy");
                        if (index1 < 0) {
                            CertInfo cinfo = new CertInfo(polCert, mesg1, true);
                            cinfo.setHashCode(polCert.getHashString());
                            cinfo.setResource(polCert.getResource());
                            cinfo.setLeaf(leaf1);
                            cinfoCol.addCertInfo(cinfo);
                        } else {
                            cinfoCol.addMessage(index1, mesg1);
                        }
                        AkentiResourcePolicy arp1 = new AkentiResourcePolicy(polCert);
                        arp1.setLeaf(leaf1);
                        runtime.getPolicyContext().addResourcePolicy(arp1);
                    }
                }
            } else if (i != (size -1)) {
                // an intermeidate node in resource tree contains
                // no resource recorded in an policy certificate
                // while it is not the leaf resource
                AkentiMessage mesg1 = new AkentiMessage(432,
                        "bad resource tree");
                CertInfo cinfo = new CertInfo(dummyCert, mesg1, false);
                cinfo.setResource(resources[i]);
                cinfoCol.addCertInfo(cinfo);
                cinfoCol.setStatus(false);
                // A plain file in the middle of the path ends collection, so no deeper policies
                // are read.
                break;
            }
        }

        // Reached once the root policy is accepted, even if a deeper level set the collector
        // status to false; callers read that status for the full result.
        message = new AkentiMessage(101,
                "Collect policy certificates ok");
        return true;
    }

    /**
     * Verifies every used policy entry in the collector and returns false if any one fails; it
     * does not stop at the first failure.
     */
    public boolean verifyPolicies() {
        AkentiTrustVerifier trustVerifier =
        (AkentiTrustVerifier) runtime.getTrustVerifier();
        // Trust material is loaded once, before any certificate is verified.
        trustVerifier.loadTrustMaterial();
        boolean ret = true;
        // The count is taken once, so entries added while verifying are not visited by this loop.
        int size = cinfoCol.getCertInfos().length;
        // Levels count only the entries actually verified. With entries [root used, level 2
        // unused, level 3 used], the levels given are 1 and 3→2.
        int j=1;//use ResourcePolicy level starts from 1

        for (int i=0; i< size; i++) {
            CertInfo cinfo = cinfoCol.getCertInfos()[i];

            if (cinfo.getType().equals("Policy")) {
                PolicyCertificate pcert =
                (PolicyCertificate) cinfo.getAkentiCertificate();
                AkentiResourcePolicy policy = new AkentiResourcePolicy(pcert);
                policy.setLeaf(cinfo.isLeaf());
                if (cinfo.isUsed()) {
                    runtime.setPolicyLevel(j++);
                    if (!verifyPolicy(policy)) {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Applies three checks in turn: time validity, issuer listed in a use-condition issuer group,
     * and trust verification. Each failure marks the collector entry as an error and unused and
     * clears the status. The first two checks do not return early, so all their failures are
     * recorded.
     */
    public boolean verifyPolicy(AkentiResourcePolicy policy) {
        PolicyCertificate pcert = policy.getPolicyCertificate();
        boolean valid = true;
        // Validity is judged against the current UTC time at the moment of the call.
        if (!pcert.checkValidity(new UTCTime())) {
            valid = false;
            AkentiMessage mesg = new AkentiMessage(480,
                    " Validation failed");
            int index = cinfoCol.lookup(pcert.getHashString(), "Policy");
            if (index < 0) {
                CertInfo cinfo = new CertInfo(pcert, mesg, false);
                cinfo.setHashCode(pcert.getHashString());
                cinfo.setResource(pcert.getResource());
                cinfo.setError(true);
                cinfoCol.addCertInfo(cinfo);
            } else {
                cinfoCol.addMessage(index, mesg);
                cinfoCol.setUsed(index,false);
                cinfoCol.setError(index,true);
            }
            cinfoCol.setStatus(false);
        }

        AkentiIssuer issuer = policy.getPolicyCertificate().getIssuer();
        boolean nameVerified = false;
        int i=0;

        // Stops at the first group containing the issuer; a policy with no issuer groups never
        // passes this check.
        while(!nameVerified &&
                (i < policy.getPolicyCertificate().
                getUseCondIssuerGroups().length)) {
            UseCondIssuerGroup group = policy.getPolicyCertificate().
                    getUseCondIssuerGroups()[i];
            nameVerified = group.containsUCIssuer(issuer.getIssuer());
            i++;
        }

        if (!nameVerified) {
            valid = false;
            AkentiMessage mesg = new AkentiMessage(480,
                    " Validation failed");
            int index = cinfoCol.lookup(pcert.getHashString(), "Policy");
            if (index < 0) {
                CertInfo cinfo = new CertInfo(pcert, mesg, false);
                cinfo.setHashCode(pcert.getHashString());
                cinfo.setResource(pcert.getResource());
                cinfo.setError(true);
                cinfoCol.addCertInfo(cinfo);
            } else {
                cinfoCol.addMessage(index, mesg);
                cinfoCol.setUsed(index,false);
                cinfoCol.setError(index,true);
            }
            cinfoCol.setStatus(false);
        }
        // Trust verification runs even when an earlier check has failed.
        AkentiCertificateHolder holder = new AkentiCertificateHolder(pcert);

        // On trust success the result still reflects the validity and issuer checks, so this can
        // record "verifying policies ok" and return false.
        if (runtime.getTrustVerifier().verify(holder)) {
            AkentiMessage mesg = new AkentiMessage(102,
                    "verifying policies ok");
            int index = cinfoCol.lookup(pcert.getHashString(), "Policy");
            if (index < 0) {
                CertInfo cinfo = new CertInfo(pcert, mesg, true);
                cinfo.setHashCode(pcert.getHashString());
                cinfo.setResource(pcert.getResource());
                cinfoCol.addCertInfo(cinfo);
            } else {
                cinfoCol.addMessage(index, mesg);
            }
            return valid;
        }
        // After a trust failure the entry is marked unused and an error, and the method always
        // returns false.
        int index = cinfoCol.lookup(pcert.getHashString(), "Policy");
        cinfoCol.addMessage(index, new AkentiMessage(481, "trust verification failed"));
        cinfoCol.setUsed(index,false);
        cinfoCol.setError(index,true);
        cinfoCol.setStatus(false);
        return false;
    }

    /*
     * Initializes the policy certificate from the file.
     */
    private PolicyCertificate loadPolicyCertificate(String fileName) {
        try {
            // The encoding type.
            String encType = System.getProperty(
                    "AK_CERT_ENC_TYPE",
                    "XML");

            // The encoding defaults to "XML" unless the system property AK_CERT_ENC_TYPE names
            // another.
            AkentiCertificate cert =
                    AkentiCertificateFactory.initCertFromFile(encType,
                                                               fileName);

            // A readable certificate of another kind is treated the same as a read failure,
            // returning null.
            if (!(cert instanceof PolicyCertificate)) return null;
            return (PolicyCertificate) cert;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return null;
    }

    /*
     * Parse the resource in policyContext
     */
    private static String [] parseResource(String resource) {

        // Returning the delimiters as tokens lets the loop tell a slash separator from a space.
        StringTokenizer st =
                new StringTokenizer(resource, "/ ", true);

        // Holds true only right after a name token, so the input must end on a name to be
        // accepted.
        boolean ret = false;
        StringBuffer name = new StringBuffer();
        ArrayList resourcesBuffer = new ArrayList();

        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            // A delimiter where a name is expected, such as a leading or doubled slash, ends
            // parsing with a null result.
            if (temp.equals("/") || temp.equals(" ")) {
                break;
            } else {
                name.append(temp);
                resourcesBuffer.add(name.toString());
                ret = true;
                // The end of input right after a name is the only way to leave the loop with ret
                // true.
                if (!st.hasMoreTokens()) break;
                // A space after a name rejects the whole resource.
                if (st.nextToken().equals(" ")) {
                    ret = false;
                    break;
                } else {
                    // The slash becomes part of the accumulated name, so each later entry is the
                    // full path from the root, for example "a" then "a/b".
                    name.append("/");
                    ret = false;
                }
            }
        }
        // Empty input, or input ending in a slash such as "a/", leaves ret false.
        if (!ret) return null;
        return (String[])
        resourcesBuffer.toArray(new String[resourcesBuffer.size()]);
    }
}

package lbl.akenti.policyEngine.check;

import java.util.ArrayList;
import java.util.List;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.messaging.AkentiMessage;

/**
 * One entry of a policy check: a certificate (a DummyCertificate when
 * there is none), the messages about it, whether it was used (found good),
 * whether it is in error, the resource it belongs to, its hash string, the
 * directory it came from (never null, "" when none) and whether its
 * resource is the one checked (the leaf).
 */
public class CertInfo {
    private AkentiCertificate cert;
    private List mesgs = new ArrayList();
    private boolean used;
    private boolean error;
    private boolean leaf;
    private String resource;
    private String hashCode;
    private String location = "";

    public CertInfo(AkentiCertificate cert, AkentiMessage mesg, boolean used) {
	this.cert = cert;
	this.used = used;
	mesgs.add(mesg);
    }

    /**
     * The certificate's type: "Policy", "UseCondition", ..., or "dummy".
     */
    public String getType() {
	return cert.getType();
    }

    public AkentiCertificate getAkentiCertificate() {
	return cert;
    }

    public AkentiMessage[] getAkentiMessages() {
	return (AkentiMessage[])mesgs.toArray(new AkentiMessage[mesgs.size()]);
    }

    public void addMessage(AkentiMessage mesg) {
	mesgs.add(mesg);
    }

    public boolean isUsed() {
	return used;
    }

    public void setUsed(boolean used) {
	this.used = used;
    }

    public boolean isError() {
	return error;
    }

    public void setError(boolean error) {
	this.error = error;
    }

    public boolean isLeaf() {
	return leaf;
    }

    public void setLeaf(boolean leaf) {
	this.leaf = leaf;
    }

    public String getResource() {
	return resource;
    }

    public void setResource(String resource) {
	this.resource = resource;
    }

    public String getHashCode() {
	return hashCode;
    }

    public void setHashCode(String hashCode) {
	this.hashCode = hashCode;
    }

    public String getLocation() {
	return location;
    }

    public void setLocation(String location) {
	this.location = location;
    }
}

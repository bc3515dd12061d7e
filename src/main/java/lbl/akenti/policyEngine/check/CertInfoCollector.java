package lbl.akenti.policyEngine.check;

import java.util.ArrayList;
import java.util.List;

import lbl.akenti.messaging.AkentiMessage;

/**
 * The entries of a policy check in the order they were found, and the
 * overall status: true until a fault clears it.
 */
public class CertInfoCollector {
    private List cinfos = new ArrayList();
    private boolean status = true;

    public void addCertInfo(CertInfo cinfo) {
	cinfos.add(cinfo);
    }

    public CertInfo[] getCertInfos() {
	return (CertInfo[])cinfos.toArray(new CertInfo[cinfos.size()]);
    }

    public boolean isStatus() {
	return status;
    }

    public void setStatus(boolean status) {
	this.status = status;
    }

    /**
     * Returns the index of the first entry with this hash string and
     * certificate type, or -1.
     */
    public int lookup(String hash, String type) {
	for(int i = 0; i < cinfos.size(); i++) {
	    CertInfo cinfo = (CertInfo)cinfos.get(i);
	    if(hash.equals(cinfo.getHashCode()) && type.equals(cinfo.getType())) {
		return i;
	    }
	}
	return -1;
    }

    public void addMessage(int index, AkentiMessage mesg) {
	((CertInfo)cinfos.get(index)).addMessage(mesg);
    }

    public void setUsed(int index, boolean used) {
	((CertInfo)cinfos.get(index)).setUsed(used);
    }

    public void setError(int index, boolean error) {
	((CertInfo)cinfos.get(index)).setError(error);
    }
}

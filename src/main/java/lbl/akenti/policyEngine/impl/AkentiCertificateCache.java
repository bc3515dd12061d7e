package lbl.akenti.policyEngine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lbl.akenti.certs.Certificate;
import lbl.akenti.policyEngine.CertificateCache;
import lbl.akenti.policyEngine.CertificateHolder;

/**
 * Keeps certificate holders in lists under their key (a subject DN for
 * X.509 certificates, a resource for use-condition certificates), for the
 * length of one decision.
 */
class AkentiCertificateCache implements CertificateCache {
    private Map map = new HashMap();

    public CertificateHolder[] getCertificateHolders(String key) {
	List list = (List)map.get(key);
	if(list == null) {
	    return new CertificateHolder[0];
	}
	return (CertificateHolder[])list.toArray(new CertificateHolder[list.size()]);
    }

    public CertificateHolder addCertificate(String key, Certificate cert) {
	CertificateHolder holder = new AkentiCertificateHolder(cert);
	addCertificateHolder(key, holder);
	return holder;
    }

    void addCertificateHolder(String key, CertificateHolder holder) {
	List list = (List)map.get(key);
	if(list == null) {
	    list = new ArrayList();
	    map.put(key, list);
	}
	list.add(holder);
    }
}

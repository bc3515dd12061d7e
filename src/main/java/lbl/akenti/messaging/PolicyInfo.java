package lbl.akenti.messaging;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.CertificateInfoType;
import lbl.akenti.jaxb.PolicyInfoType;

/** Policy info for a resource. */
public final class PolicyInfo {
    /** Construct policy info object.
     * @param cr Resource info certificate info record.
     */
    public PolicyInfo(CertificateInfo cr) {
        // Wraps the single record in a one-element array, so the list always has exactly one
        // entry, even when cr is null.
        this(new CertificateInfo[] { cr } );
    }


    /** Construct policy info object.
     * @param crs Array of certificate info records.
     */
    public PolicyInfo(CertificateInfo[] crs) {
        // The array is copied and then wrapped read-only. Later changes to crs do not reach this
        // object, and callers cannot change the list. A null crs throws NullPointerException,
        // while null elements are kept. This constructor leaves resource null and policyCorrect
        // false.
        certInfosList = new ArrayList(crs.length);
        for (int i = 0; i < crs.length; i++) {
            certInfosList.add(crs[i]);
        }
        certInfosList = Collections.unmodifiableList(certInfosList);
    }


    /** Construct policy info object.
     * @param cr A CertificateInfo object containing information about
     * the certificate corresponding the resource.
     * @param resource The resource name with this policy corresponds to.
     * @param policyCorrect TRUE if policy info is correct, FALSE otherwise.
     */
    public PolicyInfo(CertificateInfo cr, String resource, 
                      boolean policyCorrect) {
        // Same one-element wrapping as the single-record constructor above.
        this(new CertificateInfo[] { cr }, resource, policyCorrect);
    }


    /** Construct policy info object.
     * @param crs An array of certificate info records containing information
     * about the certificates corresponding the resource.
     * @param resource The resource name with this policy corresponds to.
     * @param policyCorrect TRUE if policy info is correct, FALSE otherwise.
     */
    public PolicyInfo(CertificateInfo[] crs, String resource, 
                      boolean policyCorrect) {
        // Same copy-then-read-only rule as above, with a null crs throwing NullPointerException.
        certInfosList = new ArrayList(crs.length);
        for (int i = 0; i < crs.length; i++) {
            certInfosList.add(crs[i]);
        }
        certInfosList = Collections.unmodifiableList(certInfosList);
        this.resource = resource;
        this.policyCorrect = policyCorrect;
    }


    /** Get an array of all policy certificates info records 
     * for this policy object.
     * @return Array of certificate info records.
     */
    public CertificateInfo[] toCertificateInfosArray() {
        // Builds a fresh array on each call, so changing it does not alter this policy.
        CertificateInfo[] ret = new CertificateInfo[certInfosList.size()];
        certInfosList.toArray(ret);
        return ret;
    }


    /** Get an Iterator for all certificates within this policy object.
     * @return Iterator of attribute certificates.
     */
    public Iterator getCertificateInfos() {
        // The list is unmodifiable, so remove() on this iterator throws
        // UnsupportedOperationException.
        return certInfosList.iterator();
    }


    /** Get the resource name for this policy.
     * @return Resource name.
     */
    public String getResource() { return resource; }


    /** Test if policy is consistent.
     * @return TRUE if policy is consistent, FALSE otherwise.
     */
    public boolean isPolicyCorrect() { return policyCorrect; }


    /** Construct an PolicyInfo object from a JAXB data structure.
     * @param impl PolicyInfoType JAXB data structure.
     */
    PolicyInfo(PolicyInfoType impl)
       throws IOException, ParseException {
        // Each JAXB record is converted in order, and the list is made read-only like in the other
        // constructors.
        List tempList = impl.getCertificateInfo();
        Iterator iter = tempList.iterator();
        certInfosList = new ArrayList(tempList.size());
        while (iter.hasNext()) {
            CertificateInfoType certInfoImpl = (CertificateInfoType)iter.next();
            certInfosList.add(new CertificateInfo(certInfoImpl));
        }
        certInfosList = Collections.unmodifiableList(certInfosList);
        this.resource = impl.getResource();
    }


    /** Convert this PolicyInfo object to JAXB data structure.
     * @return PolicyInfoType JAXB data structure.
     */
    PolicyInfoType toJAXBImpl() throws JAXBException {
        // Certificate records are written in the same order they were supplied.
        PolicyInfoType impl 
            = Util.getObjectFactory().createPolicyInfoType();
        Iterator iter = this.getCertificateInfos();
        List tempList = impl.getCertificateInfo();
        while (iter.hasNext()) {
            CertificateInfo certInfo = (CertificateInfo)iter.next();
            tempList.add(certInfo.toJAXBImpl());
        }
        impl.setResource(resource);
        return impl;
    }

    private List certInfosList;
    private boolean policyCorrect;
    private String resource;
}

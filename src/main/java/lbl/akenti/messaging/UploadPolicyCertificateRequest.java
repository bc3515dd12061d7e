package lbl.akenti.messaging;

import java.io.IOException;
import java.text.ParseException;

import javax.xml.bind.JAXBException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.UploadPolicyCertificateRequestType;

/** Object representing a Akenti UploadPolicyCertificateRequest message. */
public final class UploadPolicyCertificateRequest extends AkentiRequest {
    /** Get the certificate to be uploaded.
     * @return The certificate to be uploaded.
     */
    public PolicyCertificate getCertificate() { return cert; }
    private PolicyCertificate cert;


    /** Create a UploadPolicyCertificateRequest object.
     * @param uid The unique id of the message that corresponds 
     *        to this request.
     * @param cert The certificate to be uploaded.
     */
    public UploadPolicyCertificateRequest(int uid, PolicyCertificate cert) { 
        super(uid);
        // super(uid) has already run by this point, because a constructor must call super first. A
        // null certificate is still rejected before the object can be used.
        if (cert == null) throw new IllegalArgumentException();
        this.cert = cert;
    }
   

    /** Construct an UploadPolicyCertificateRequest object from a JAXB 
     *  data structure.
     *  @param impl The JAXBImpl object that corresponds to this message.
     */
    UploadPolicyCertificateRequest
        (UploadPolicyCertificateRequestType impl) 
        throws IOException, ParseException {
        super(impl);
        // Any of the four known certificate types decodes here, but only a policy certificate is
        // accepted. The others fail as ParseException with error offset -1. Unknown type names
        // fail earlier with an unchecked exception from OpaqueCertificate.
        AkentiCertificate temp 
            = OpaqueCertificate.fromJAXBImpl(impl.getOpaqueCertificate());
        if (!(temp instanceof PolicyCertificate)) {
            throw new ParseException("Invalid cert type", -1);
        }
        this.cert = (PolicyCertificate)temp;
    }


    /** Creates an instance of the corresponding JAXBImpl implementation of 
     *  this object.
     *  @param suppliedByProxy Type of JAXBImpl object. If true, the returned 
     *         object is one supplied by a proxy. If false, a jaxb generated 
     *         object is returned.
     *  @return A subclass of AkentiRequestType of the appropriate type.
     */
    protected AkentiRequestType doToJAXBImpl(boolean suppliedByProxy) 
        throws JAXBException {
        UploadPolicyCertificateRequestType impl = (suppliedByProxy) 
            ? Util.getObjectFactory().createUploadPolicyCertificateRequestType() 
            : Util.getObjectFactory()
            .createUploadPolicyCertificateRequestGenerated(); 
        // Encoded through OpaqueCertificate, so the certificate's getType() must be a name
        // fromJAXBImpl maps back to PolicyCertificate. Otherwise the message will not decode.
        impl.setOpaqueCertificate(OpaqueCertificate.toJAXBImpl(getCertificate()) );
        return impl;
    }
}

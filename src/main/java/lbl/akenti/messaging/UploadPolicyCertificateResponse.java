package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.UploadPolicyCertificateResponseType;

/** Object representing a Akenti UploadPolicyCertificateResponse. */
public final class UploadPolicyCertificateResponse extends AkentiResponse {
    /** Create an UploadPolicyCertificateResponse object.
     * @param id The unique id of the message.
     * @param mesg The type of message this object corresponds to.
     */
    public UploadPolicyCertificateResponse(int id, AkentiMessage mesg) {
        // Carries nothing beyond the id and the message it answers.
        super(id, mesg);
    }


    /** Create an UploadPolicyCertificateResponse object from a JAXBImpl object.
     * @param impl The corresponding JAXBImpl object.
     */
    public UploadPolicyCertificateResponse
        (UploadPolicyCertificateResponseType impl) {
        super(impl);
    }


    /**
     * Always the generated type, since there is no proxy variant. The returned object gets no
     * fields set here.
     */
    protected AkentiResponseType doToJAXBImpl() throws JAXBException {
        return Util.getObjectFactory()
            .createUploadPolicyCertificateResponseGenerated();
    }
}

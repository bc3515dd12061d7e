/*
 * Replies to a delete-policy-certificate request and adds nothing to the base response data.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.DeletePolicyCertificateResponseType;

/**
 * This class represents an delete policy certificate response.
 * @see AkentiResponse
 */
public final class DeletePolicyCertificateResponse extends AkentiResponse
{
    public DeletePolicyCertificateResponse(int uid, AkentiMessage mesg)
    {
        super(uid, mesg);
    }

    public DeletePolicyCertificateResponse(DeletePolicyCertificateResponseType impl)
    {
        super(impl);
    }

    /**
     * Only the empty generated element is created here, because this response has no fields of its
     * own to set.
     */
    protected AkentiResponseType doToJAXBImpl() throws JAXBException
    {
	     return Util.getObjectFactory().createDeletePolicyCertificateResponseGenerated();
    }
}

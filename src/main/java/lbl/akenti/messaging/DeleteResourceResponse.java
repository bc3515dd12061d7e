/*
 * Acknowledges a delete-resource request with no fields beyond the base response data, so its JAXB
 * form is a bare generated element.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.DeleteResourceResponseType;

public final class DeleteResourceResponse extends AkentiResponse
{
    public DeleteResourceResponse(int uid, AkentiMessage mesg)
    {
        super(uid, mesg);
    }

    public DeleteResourceResponse(DeleteResourceResponseType impl)
    {
        super(impl);
    }

    protected AkentiResponseType doToJAXBImpl() throws JAXBException
    {
        return Util.getObjectFactory().createDeleteResourceResponseGenerated();
    }
}

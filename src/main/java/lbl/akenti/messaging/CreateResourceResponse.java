/*
 * Acknowledges a create-resource request with no fields beyond the base response data, so its JAXB
 * form is a bare generated element.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.CreateResourceResponseType;

public final class CreateResourceResponse extends AkentiResponse
{
    public CreateResourceResponse(int uid, AkentiMessage mesg)
    {
        super(uid, mesg);
    }

    public CreateResourceResponse(CreateResourceResponseType impl)
    {
        super(impl);
    }

    protected AkentiResponseType doToJAXBImpl() throws JAXBException
    {
        return Util.getObjectFactory().createCreateResourceResponseGenerated();
    }
}

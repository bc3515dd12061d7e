/*
 * Asks for a new resource to be created under the given name, and converts that single resource
 * string to and from CreateResourceRequestType.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.CreateResourceRequestType;

/**
 * This class represents an create resource request.
 * @see AkentiRequest
 */
public final class CreateResourceRequest extends AkentiRequest
{
    private String resource;

    public CreateResourceRequest(int uid, String resource)
    {
        super(uid);
        // The resource must be non-empty; an empty string throws IllegalArgumentException, and a
        // null one fails when length() is called.
        if(resource.length() == 0)
            throw new IllegalArgumentException();
        this.resource = resource;
    }

    public String getResource()
    {
        return resource;
    }

    CreateResourceRequest(CreateResourceRequestType impl)
    {
        super(impl);
        // Parsed requests keep their resource without the length check.
        resource = impl.getResource();
    }

    protected AkentiRequestType doToJAXBImpl(boolean suppliedByProxy) throws JAXBException
    {
        // suppliedByProxy picks the plain type object or the generated element.
        CreateResourceRequestType impl = suppliedByProxy ? Util.getObjectFactory().
            createCreateResourceRequestType() : 
            Util.getObjectFactory().createCreateResourceRequestGenerated();

        impl.setResource(getResource());
        return impl;
    }
}

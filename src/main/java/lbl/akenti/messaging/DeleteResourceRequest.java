/*
 * Asks for a named resource to be deleted, and converts that single resource string to and from
 * DeleteResourceRequestType.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.DeleteResourceRequestType;

/**
 *This class represents an delete resource request.
 * @see AkentiRequest
 */
public final class DeleteResourceRequest extends AkentiRequest
{
    private String resource;

    public DeleteResourceRequest(int uid, String resource)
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

    DeleteResourceRequest(DeleteResourceRequestType impl)
    {
        super(impl);
        // Parsed requests keep their resource without the length check.
        resource = impl.getResource();
    }

    protected AkentiRequestType doToJAXBImpl(boolean suppliedByProxy) throws JAXBException
    {
        // suppliedByProxy picks the plain type object or the generated element.
        DeleteResourceRequestType impl = suppliedByProxy ? Util.getObjectFactory().
            createDeleteResourceRequestType() : 
            Util.getObjectFactory().createDeleteResourceRequestGenerated();

        impl.setResource(getResource());
        return impl;
    }
}

package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.DeletePolicyCertificateRequestType;

/**
 * This class represents an delete policy certificate request.
 * @see AkentiRequest
 */
public final class DeletePolicyCertificateRequest extends AkentiRequest
{
    private String resource;

    public DeletePolicyCertificateRequest(int uid, String resource)
    {
        super(uid);
        // A null resource throws NullPointerException here. An empty one throws
        // IllegalArgumentException.
        if(resource.length() == 0)
            throw new IllegalArgumentException();
        this.resource = resource;
    }

    public String getResource()
    {
        return resource;
    }

    DeletePolicyCertificateRequest(DeletePolicyCertificateRequestType impl)
    {
        super(impl);
        // Values read from the bound object are not checked against the public constructor's
        // rules.
        resource = impl.getResource();
    }

    protected AkentiRequestType doToJAXBImpl(boolean suppliedByProxy) throws JAXBException
    {
        // suppliedByProxy picks the plain type object or the generated element. Both are filled
        // the same way.
        DeletePolicyCertificateRequestType impl = suppliedByProxy ? Util.getObjectFactory().
            createDeletePolicyCertificateRequestType() : 
            Util.getObjectFactory().createDeletePolicyCertificateRequestGenerated();

        impl.setResource(getResource());
        return impl;
    }
}

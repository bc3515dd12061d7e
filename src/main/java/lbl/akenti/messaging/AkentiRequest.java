/*
 * Base for one request in a batch, holding a non-negative ID, while subclasses build the
 * type-specific generated element.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;

public abstract class AkentiRequest
{
    private int id;

    protected AkentiRequest(int id)
    {
        if(id < 0) {
            throw new IllegalArgumentException();
        }

        this.id = id;
    }

    public int getID()
    {
        return id;
    }

    AkentiRequest(AkentiRequestType impl)
    {
        id = impl.getID();
    }

    /**
     * The subclass builds its element first and the ID is set on it afterwards, so doToJAXBImpl
     * need not set the ID.
     */
    public final AkentiRequestType toJAXBImpl(boolean suppliedByProxy) throws JAXBException
    {
        AkentiRequestType impl = doToJAXBImpl(suppliedByProxy);
        impl.setID(getID());
        return impl;
    }

    protected abstract AkentiRequestType doToJAXBImpl(boolean suppliedByProxy)
        throws JAXBException;
}

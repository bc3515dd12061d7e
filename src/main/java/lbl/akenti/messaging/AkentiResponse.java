/*
 * Base for one response in a batch, pairing a non-negative ID with a required AkentiMessage, while
 * subclasses build the type-specific generated element.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;

public abstract class AkentiResponse
{
    private int id;
    private AkentiMessage mesg;

    protected AkentiResponse(int id, AkentiMessage mesg)
    {
        if(id < 0 || mesg == null) {
            throw new IllegalArgumentException();
        }
            
        this.mesg = mesg;
        this.id = id;
    }

    public int getID()
    {
        return id;
    }

    public AkentiMessage getMessage()
    {
        return mesg;
    }

    /**
     * After the subclass builds its element, the ID and the nested message element are set here,
     * so subclasses set neither.
     */
    final AkentiResponseType toJAXBImpl() throws JAXBException
    {
        AkentiResponseType impl = doToJAXBImpl();

        impl.setID(getID());
        impl.setAkentiMessage(getMessage().toJAXBImpl());

        return impl;
    }

    protected abstract AkentiResponseType doToJAXBImpl() throws JAXBException;

    AkentiResponse(AkentiResponseType impl)
    {
        id = impl.getID();
        // A null status in the parsed message makes AkentiMessage throw IllegalArgumentException.
        mesg = new AkentiMessage(impl.getAkentiMessage());
    }
}

package lbl.akenti.messaging;

import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import lbl.akenti.jaxb.ObjectFactory;

/**
 * The factory of the lbl.akenti.jaxb classes, and marshallers and unmarshallers of its one
 * JAXBContext, which is created on first use.
 */
public final class Util
{
    /** Namespace of every element of the messages. */
    static final String NAMESPACE =
        "http://dsd.lbl.gov/Akenti/2004/05/AkentiProtocol";

    private static final ObjectFactory factory = new ObjectFactory();
    private static JAXBContext context;

    private Util()
    {
    }

    public static ObjectFactory getObjectFactory()
    {
        return factory;
    }

    private static synchronized JAXBContext getContext() throws JAXBException
    {
        if(context == null)
            context = JAXBContext.newInstance(ObjectFactory.class);
        return context;
    }

    /**
     * A new marshaller on each call, since a marshaller must not be shared between threads.
     */
    public static Marshaller getMarshaller() throws JAXBException
    {
        return getContext().createMarshaller();
    }

    public static Unmarshaller getUnmarshaller() throws JAXBException
    {
        return getContext().createUnmarshaller();
    }

    /**
     * Writes formatted XML, with the XML declaration alone on the first line. An object that is
     * not a root element, such as a CheckPolicyRequestType, is written as the element named after
     * its type without "Type" (CheckPolicyRequest), the name it has inside AkentiRequests.
     */
    public static void marshal(Object type, OutputStream out) throws JAXBException
    {
        Marshaller m = getMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        if(!getContext().createJAXBIntrospector().isElement(type))
        {
            String name = type.getClass().getSimpleName();
            name = name.substring(0, name.length() - "Type".length());
            type = new JAXBElement(new QName(NAMESPACE, name), type.getClass(), type);
        }
        m.marshal(type, out);
    }
}

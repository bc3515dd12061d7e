/*
 * Holds a numeric code with a non-null text message, and converts between that pair and the
 * generated AkentiMsgType, whose status field carries the text.
 */
package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiMsgType;

public final class AkentiMessage
{
    private int code;
    private String message;

    public AkentiMessage()
    {
        // Defaults to code -1 with the text NO MESSAGE.
        this(-1, "NO MESSAGE");
    }

    public AkentiMessage(int code, String message)
    {
        if(message == null) {
            throw new IllegalArgumentException();
        }

        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Code, one space, then the text: code 0 with "OK" gives "0 OK".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(code);
        sb.append(' ');
        sb.append(message);

        return sb.toString();
    }

    /**
     * Goes through the checking constructor, so a null status in the parsed element throws
     * IllegalArgumentException.
     */
    AkentiMessage(AkentiMsgType impl)
    {
        this(impl.getCode(), impl.getStatus());
    }

    AkentiMsgType toJAXBImpl() throws JAXBException
    {
        AkentiMsgType impl = Util.getObjectFactory().createAkentiMsgType();

        impl.setCode(getCode());
        impl.setStatus(getMessage());

        return impl;
    }
}

/*
 * Holds an ordered, read-only batch of at least one AkentiResponse and converts it to and from XML
 * with the JAXB unmarshaller and marshaller that Util supplies. Parsing passes the generated root
 * to init, which wraps each entry in the response class matching its generated type, and writing
 * goes through toJAXBImpl, which collects each response's element in order. All constructors end
 * by wrapping the list unmodifiable, so a batch is fixed once built.
 */
package lbl.akenti.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.AkentiResponsesGenerated;
import lbl.akenti.jaxb.CheckAccessResponseType;
import lbl.akenti.jaxb.CheckPolicyResponseType;
import lbl.akenti.jaxb.CreateResourceResponseType;
import lbl.akenti.jaxb.DeletePolicyCertificateResponseType;
import lbl.akenti.jaxb.DeleteResourceResponseType;
import lbl.akenti.jaxb.GetResourceInfoResponseType;
import lbl.akenti.jaxb.ResourceBrowseResponseType;
import lbl.akenti.jaxb.UploadPolicyCertificateResponseType;

import org.w3c.dom.Element;

public final class AkentiResponses
{
    private List responses;

    public AkentiResponses(AkentiResponse ar)
    {
        // Builds a batch of exactly one through the array constructor.
        this(new AkentiResponse[] { ar });
    }

    public AkentiResponses(AkentiResponse[] ars)
    {
        responses = new ArrayList(ars.length);

        // Taking ars[0] before the loop makes an empty array throw ArrayIndexOutOfBoundsException,
        // so no batch built here is empty, which the do-while in toJAXBImpl needs.
        responses.add(ars[0]);

        for(int i = 1; i < ars.length; i ++) {
            responses.add(ars[i]);
        }            

        // From here on, add, remove or iterator changes throw UnsupportedOperationException.
        responses = Collections.unmodifiableList(responses);
    }

    public AkentiResponses(InputStream in) throws IOException, ParseException
    {
        try {
            // The cast assumes a responses root, so another root type throws ClassCastException,
            // while JAXB failures become IOException with only their message.
            init((AkentiResponsesGenerated)Util.getUnmarshaller().
                 unmarshal(in));
        } catch(JAXBException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public AkentiResponses(Element element) throws IOException, ParseException
    {
        try {
            init((AkentiResponsesGenerated)Util.getUnmarshaller().
                 unmarshal(element));
        } catch(JAXBException ex) {
            // From a DOM element, JAXB failures become ParseException with error offset -1
            // instead.
            throw new ParseException(ex.getMessage(), -1);
        }
    }

    public Iterator getAkentiResponses()
    {
        return responses.listIterator();
    }

    public AkentiResponse[] toAkentiResponsesArray()
    {
        // Exactly sized, so toArray fills this array in list order.
        AkentiResponse[] ret = new AkentiResponse[responses.size()];
        responses.toArray(ret);
        return (ret);
    }

    public void toStream(OutputStream out) throws IOException
    {
        try {
            Util.getMarshaller().marshal(toJAXBImpl(), out);
        } catch(JAXBException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void toWriter(Writer writer) throws IOException
    {
        try {
            Util.getMarshaller().marshal(toJAXBImpl(), writer);
        } catch(JAXBException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public void toElement(Element element) throws ParseException
    {
        try {
            Util.getMarshaller().marshal(toJAXBImpl(), element);
        } catch(JAXBException ex) {
            throw new ParseException(ex.getMessage(), -1);
        }
    }

    private void init(AkentiResponsesGenerated impl)
        throws IOException, ParseException
    {
        List temp = impl.getAkentiResponse();
        Iterator iter = temp.listIterator();
        AkentiResponseType resp;

        responses = new ArrayList(temp.size());

        // next() runs before any hasNext() check, so a document with zero responses throws
        // NoSuchElementException instead of giving an empty batch.
        do {
            resp = (AkentiResponseType)iter.next();

            // Each entry is wrapped by the class for its runtime generated type, in document
            // order, and an unmatched type throws RuntimeException so no batch is built.
            if(resp instanceof CheckAccessResponseType) {
                responses.add(new CheckAccessResponse
                              ((CheckAccessResponseType)resp));
            } else if(resp instanceof CheckPolicyResponseType) {
                responses.add(new CheckPolicyResponse
                              ((CheckPolicyResponseType)resp));
            } else if(resp instanceof ResourceBrowseResponseType) {
                responses.add(new ResourceBrowseResponse
                              ((ResourceBrowseResponseType)resp));
            } else if(resp instanceof DeleteResourceResponseType) {
                responses.add(new DeleteResourceResponse
                              ((DeleteResourceResponseType)resp));
            } else if(resp instanceof CreateResourceResponseType) {
                responses.add(new CreateResourceResponse
                              ((CreateResourceResponseType)resp));
            } else if(resp instanceof UploadPolicyCertificateResponseType) {
                responses.add(new UploadPolicyCertificateResponse
                              ((UploadPolicyCertificateResponseType)resp));
            } else if(resp instanceof DeletePolicyCertificateResponseType) {
                responses.add(new DeletePolicyCertificateResponse
                              ((DeletePolicyCertificateResponseType)resp));
            } else if(resp instanceof GetResourceInfoResponseType) {
                responses.add(new GetResourceInfoResponse
                              ((GetResourceInfoResponseType)resp));
            } else {
                // XXX - What about new response types?
                throw new RuntimeException();
            }
        } while(iter.hasNext());

        responses = Collections.unmodifiableList(responses);
    }

    /**
     * Builds the generated root by adding each response's element, with ID and message already
     * set, in batch order, and unlike requests there is no proxy flag to pass.
     */
    private AkentiResponsesGenerated toJAXBImpl() throws JAXBException
    {
        AkentiResponsesGenerated impl =
            Util.getObjectFactory().createAkentiResponsesGenerated();
        Iterator iter = getAkentiResponses();
        AkentiResponse ar;

        // Elements go into the list the getter returns, so they land inside impl without any
        // setter.
        List temp = impl.getAkentiResponse();

        do {
            ar = (AkentiResponse)iter.next();
            temp.add(ar.toJAXBImpl());
        } while(iter.hasNext());

        return impl;
    }
}

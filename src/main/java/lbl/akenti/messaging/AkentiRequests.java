/*
 * Holds an ordered, read-only batch of at least one AkentiRequest and converts it to and from XML
 * through the JAXB unmarshaller and marshaller that Util supplies. Parsing passes the generated
 * root to init, which picks a wrapper class for each entry by its generated type, and writing goes
 * through toJAXBImpl, which asks each request for its element in turn. Every constructor ends by
 * wrapping the list unmodifiable, so a batch never changes once built.
 */
package lbl.akenti.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.AkentiRequestsGenerated;
import lbl.akenti.jaxb.CheckAccessRequestType;
import lbl.akenti.jaxb.CheckPolicyRequestType;
import lbl.akenti.jaxb.CreateResourceRequestType;
import lbl.akenti.jaxb.DeletePolicyCertificateRequestType;
import lbl.akenti.jaxb.DeleteResourceRequestType;
import lbl.akenti.jaxb.GetResourceInfoRequestType;
import lbl.akenti.jaxb.ResourceBrowseRequestType;
import lbl.akenti.jaxb.UploadPolicyCertificateRequestType;

import org.w3c.dom.Element;

public final class AkentiRequests
{
    private List requests;

    public AkentiRequests(AkentiRequest ar)
    {
        // Delegates with a one-element array, giving a batch of exactly one.
        this(new AkentiRequest[] { ar });
    }

    public AkentiRequests(AkentiRequest[] ars)
    {
        requests = new ArrayList(ars.length);

        // Reading ars[0] before the loop makes an empty array fail with
        // ArrayIndexOutOfBoundsException, so no empty batch can be built from an array.
        requests.add(ars[0]);

        for(int i = 1; i < ars.length; i ++) {
            requests.add(ars[i]);
        }            

        // Read-only view: later add, remove or set calls, including through the iterator from
        // getAkentiRequests, throw UnsupportedOperationException.
        requests = Collections.unmodifiableList(requests);
    }

    public AkentiRequests(InputStream in)
        throws IOException, ParseException, CertificateException
    {
        try {
            // The cast assumes the document's root is the requests element, so another root type
            // fails with ClassCastException, and JAXB errors surface as IOException carrying only
            // their message.
            init((AkentiRequestsGenerated)Util.getUnmarshaller().unmarshal(in));
        } catch(JAXBException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public AkentiRequests(Element element)
        throws IOException, ParseException, CertificateException
    {
        try {
            init((AkentiRequestsGenerated)Util.getUnmarshaller().
                 unmarshal(element));
        } catch(JAXBException ex) {
            // From a DOM element, JAXB errors are reported as ParseException with error offset -1.
            throw new ParseException(ex.getMessage(), -1);
        }
    }

    /**
     * Walks the read-only list in the order the requests were added or parsed.
     */
    public Iterator getAkentiRequests()
    {
        return requests.listIterator();
    }

    public AkentiRequest[] toAkentiRequestsArray()
    {
        AkentiRequest[] ret = new AkentiRequest[requests.size()];
        // The array is sized exactly, so toArray fills it in list order rather than allocating
        // another.
        requests.toArray(ret);
        return ret;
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

    private void init(AkentiRequestsGenerated impl)
        throws IOException, ParseException, CertificateException
    {
        List temp = impl.getAkentiRequest();
        Iterator iter = temp.listIterator();
        AkentiRequestType req;

        requests = new ArrayList(temp.size());

        // next() runs before hasNext() is ever checked, so a parsed batch with no requests throws
        // NoSuchElementException rather than yielding an empty list.
        do {
            req = (AkentiRequestType)iter.next();

            // Each entry is wrapped by the class matching its runtime generated type, keeping
            // document order, and an unmatched type throws RuntimeException so no batch is built.
            if(req instanceof CheckAccessRequestType) {
                requests.add(new CheckAccessRequest
                             ((CheckAccessRequestType)req));
            } else if(req instanceof CheckPolicyRequestType) {
                requests.add(new CheckPolicyRequest
                             ((CheckPolicyRequestType)req));
            } else if(req instanceof ResourceBrowseRequestType) {
                requests.add(new ResourceBrowseRequest
                             ((ResourceBrowseRequestType)req));
            } else if(req instanceof CreateResourceRequestType) {
                requests.add(new CreateResourceRequest
                             ((CreateResourceRequestType)req));
            } else if(req instanceof DeleteResourceRequestType) {
                requests.add(new DeleteResourceRequest
                             ((DeleteResourceRequestType)req));
            } else if(req instanceof UploadPolicyCertificateRequestType) {
                requests.add(new UploadPolicyCertificateRequest
                             ((UploadPolicyCertificateRequestType)req));
            } else if(req instanceof DeletePolicyCertificateRequestType) {
                requests.add(new DeletePolicyCertificateRequest
                             ((DeletePolicyCertificateRequestType)req));
            } else if(req instanceof GetResourceInfoRequestType) {
                requests.add(new GetResourceInfoRequest
                             ((GetResourceInfoRequestType)req));
            } else {
                // XXX - What about new request types?
                throw new RuntimeException();
            }
        } while(iter.hasNext());
        
        requests = Collections.unmodifiableList(requests);
    }

    /**
     * Requests are always marshalled as generated elements (suppliedByProxy false), in their
     * original order. The batch holds at least one request, which the do-while needs.
     */
    private AkentiRequestsGenerated toJAXBImpl() throws JAXBException
    {
        AkentiRequestsGenerated impl =
            Util.getObjectFactory().createAkentiRequestsGenerated();
        Iterator iter = getAkentiRequests();
        AkentiRequest ar;

        // Requests are added to the list the getter returns, so they end up inside impl without
        // any setter call.
        List temp = impl.getAkentiRequest();

        do {
            ar = (AkentiRequest)iter.next();
            temp.add(ar.toJAXBImpl(false));
        } while(iter.hasNext());

        return impl;
    }
}

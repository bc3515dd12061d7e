/*
 * Sends Akenti requests to a remote endpoint as one SOAP RPC call and turns the reply back into
 * response objects. Each typed overload widens its request to AkentiRequest, which is wrapped in a
 * one-element array; the array version adds every request as a parameter of a single Call, invokes
 * it at the stored URL and unpacks the returned AkentiResponses. Serialization uses a mapping
 * registry that is built on first use and shared through a static field. SOAP faults and
 * SOAPExceptions both reach callers as IOException.
 */
package lbl.akenti.protocolHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import lbl.akenti.messaging.AkentiRequest;
import lbl.akenti.messaging.AkentiResponse;
import lbl.akenti.messaging.AkentiResponses;
import lbl.akenti.messaging.CheckAccessRequest;
import lbl.akenti.messaging.CheckAccessResponse;
import lbl.akenti.messaging.CheckPolicyRequest;
import lbl.akenti.messaging.CheckPolicyResponse;
import lbl.akenti.messaging.CreateResourceRequest;
import lbl.akenti.messaging.CreateResourceResponse;
import lbl.akenti.messaging.DeletePolicyCertificateRequest;
import lbl.akenti.messaging.DeletePolicyCertificateResponse;
import lbl.akenti.messaging.DeleteResourceRequest;
import lbl.akenti.messaging.DeleteResourceResponse;
import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.messaging.ResourceBrowseResponse;
import lbl.akenti.messaging.UploadPolicyCertificateRequest;
import lbl.akenti.messaging.UploadPolicyCertificateResponse;

import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

public class RemoteProtocolHandler extends ProtocolHandler
{
    /**
     * Endpoint that every invoke in this handler posts to.
     */
    private URL url;
    
    /**
     * Static, so every handler reuses one registry; it stays null until the first getRegistry
     * call.
     */
    private static SOAPMappingRegistry smr = null;
    
    public RemoteProtocolHandler(URL url)
    {
        this.url = url;
    }

    public CheckAccessResponse process(CheckAccessRequest req)
    throws IOException
    {
        // The cast assumes the server answers with the response type matching this request; any
        // other type throws ClassCastException here.
        return (CheckAccessResponse) process((AkentiRequest) req);
    }
    
    public CheckPolicyResponse process(CheckPolicyRequest req)
    throws IOException
    {
        return (CheckPolicyResponse) process((AkentiRequest) req);
    }
    
    public ResourceBrowseResponse process(ResourceBrowseRequest req)
    throws IOException
    {
        return (ResourceBrowseResponse) process((AkentiRequest) req);
    }
    
    public CreateResourceResponse process(CreateResourceRequest req)
    throws IOException
    {
        return (CreateResourceResponse) process((AkentiRequest) req);
    }
    
    public DeleteResourceResponse process(DeleteResourceRequest req)
    throws IOException
    {
        return (DeleteResourceResponse) process((AkentiRequest) req);
    }
    
    public UploadPolicyCertificateResponse process(UploadPolicyCertificateRequest req)
    throws IOException
    {
        return (UploadPolicyCertificateResponse) process((AkentiRequest) req);
    }
    
    public DeletePolicyCertificateResponse process(DeletePolicyCertificateRequest req)
    throws IOException
    {
        return (DeletePolicyCertificateResponse) process((AkentiRequest) req);
    }
    
    public AkentiResponse process(AkentiRequest req)
    throws IOException
    {
        // Sends a batch of one and returns the first response; an empty reply array throws
        // ArrayIndexOutOfBoundsException.
        return (process(new AkentiRequest[] {req}))[0];
    }
    
    public AkentiResponse[] process(AkentiRequest[] requests)
    throws IOException
    {
        try {
            // An empty batch fails before any network traffic, and as a RuntimeException rather
            // than IOException, since only SOAPException is caught below.
            if (requests.length == 0) {
                throw new RuntimeException();
            }
            Response resp;
            Parameter result;
            AkentiResponses responsesList;
            Call call = new Call();
            call.setTargetObjectURI("http://dsd.lbl.gov/Akenti/2004/05/AkentiProtocol");
            call.setMethodName("AkentiRequests");
            call.setSOAPMappingRegistry(getRegistry());
            Vector params = new Vector();
            for (int i=0; i<requests.length; i++) {
                // Declared as AkentiRequest so the registry's AkentiRequest mapping chooses the
                // serializer for whatever subclass is passed.
                Parameter param = new Parameter("",
                                                AkentiRequest.class,
                                                requests[i], 
                                                "http://schemas.xmlsoap.org/soap/encoding/");
                params.addElement(param);
            }
            call.setParams(params);
            // The second argument is the SOAPAction, sent empty.
            resp = call.invoke(url, "");
            if (!resp.generatedFault()) {
                
                result = resp.getReturnValue();
                
                // Deserialized through the registry's akp:AkentiResponses mapping.
                responsesList = (AkentiResponses) result.getValue();
                
                return responsesList.toAkentiResponsesArray();
            } else {
                throw new IOException(resp.getFault().toString());
            }
        } catch (SOAPException ex) {
            // Wrapping here means callers handle only IOException for both faults and transport or
            // encoding errors.
            throw new IOException(ex.toString());
        }
    }
    
    protected SOAPMappingRegistry getRegistry()
    {
        if (smr == null) {
            // Checked again under the lock so that two threads racing past the outer check build
            // only one registry.
            synchronized(ProtocolHandler.class) {
                if (smr == null) {
                    smr = new SOAPMappingRegistry();
                    AkentiMessagingSerializer srl = new AkentiMessagingSerializer();
                    QName qn = new QName("", "");
                    // Requests get a serializer only (null deserializer) because they are only
                    // sent, while responses get both.
                    smr.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", qn, 
                                 AkentiRequest.class, srl, null);
                    qn = new QName("http://dsd.lbl.gov/Akenti/2004/05/AkentiProtocol", "akp:AkentiResponses");
                    smr.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", qn, 
                                 AkentiResponses.class, srl, srl);
                }
            }
        }
        return smr;
    }
}

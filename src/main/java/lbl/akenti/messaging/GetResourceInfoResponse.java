package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.GetResourceInfoResponseType;

/** Object representing a Akenti GetResourceInfoResponse message. */
public final class GetResourceInfoResponse extends AkentiResponse {
    /** Get the resource info.
     * @return The resource info, or null if not set.
     */
    public String getResourceInfo() { return resourceInfo; }
    private String resourceInfo;


    /** Create a new GetResourceInfoResponse.
     * @param uid Unique identifier for the message.
     * @param mesg The message that corresponds to this response.
     */
    public GetResourceInfoResponse(int uid, AkentiMessage mesg) { 
        // No setter exists, so a response built this way returns null from getResourceInfo for its
        // whole life.
        this(uid, mesg, null); 
    }


    /** Create a new GetResourceInfoResponse.
     * @param uid Unique identifier for the message.
     * @param mesg The message that corresponds to this response.
     * @param resourceInfo The resource info.
     */
    public GetResourceInfoResponse(int uid, AkentiMessage mesg, 
                                   String resourceInfo) {
        super(uid, mesg);
        this.resourceInfo = resourceInfo;
    }


    /** Create a new GetResourceInfoResponse object from its 
     *  corresponding JAXB implementation object.
     *  @param impl AkentiResponseType implementation of the object.
     */
    GetResourceInfoResponse(GetResourceInfoResponseType impl){
        super(impl);
        this.resourceInfo = impl.getResourceInfo();
    }

    /**
     * Responses have no proxy variant, so only the generated type is ever created here. This
     * differs from the request classes, whose doToJAXBImpl takes a suppliedByProxy flag.
     */
    protected AkentiResponseType doToJAXBImpl() 
        throws JAXBException {
        GetResourceInfoResponseType impl 
            = Util.getObjectFactory().createGetResourceInfoResponseGenerated();
        // The resource info is copied as is, including null.
        impl.setResourceInfo(this.getResourceInfo());
        return impl;
    }

}

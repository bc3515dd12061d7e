package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.GetResourceInfoRequestType;

/** Object representing a Akenti GetResourceInfoRequest message. */
public final class GetResourceInfoRequest extends AkentiRequest {
    /** Get the identifier of the resource.
     * @return The URI of the resource.
     */
    public String getResource() { return resource; }
    private String resource;


    /** Create a new GetResourceInfoRequest.
     * @param uid Unique identifier for the message.
     * @param resource Name of the resource about which information is 
     *                 being requested.
     */
    public GetResourceInfoRequest(int uid, String resource) {
        super(uid);
        this.resource = resource;
    }


    /** Create a new GetResourceInfoRequest object from its 
     *  corresponding JAXB implementation object.
     *  @param impl AkentiRequestType implementation of the object.
     */
    GetResourceInfoRequest(GetResourceInfoRequestType impl) {
        super(impl);
        this.resource = impl.getResource();
    }


    /**
     * Picks the JAXB class by where the message comes from. A true suppliedByProxy gives the
     * proxy-supplied type, and false gives the generated one. Both receive the resource the same
     * way.
     */
    protected AkentiRequestType doToJAXBImpl
        (boolean suppliedByProxy) throws JAXBException {
        GetResourceInfoRequestType impl = (suppliedByProxy) 
            ? Util.getObjectFactory().createGetResourceInfoRequestType() 
            : Util.getObjectFactory().createGetResourceInfoRequestGenerated(); 
        // The resource is copied as is, and a null passed to the constructor is copied as null.
        impl.setResource(this.getResource());
        return impl;
    }
}

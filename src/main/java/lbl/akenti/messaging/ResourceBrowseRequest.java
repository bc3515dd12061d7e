package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.ResourceBrowseRequestType;

/** Object representing a Akenti ResourceBrowseRequest message. */
public final class ResourceBrowseRequest extends AkentiRequest {
    /** Get the identifier of the resource.
     * @return The URI of the resource.
     */
    public String getResource() { return resource; }
    private String resource;


    /** Create a new ResourceBrowseRequest.
     * @param uid Unique identifier for the message.
     * @param resource Name of the resource that is being browsed.
     */
    public ResourceBrowseRequest(int uid, String resource) {
        super(uid);
        this.resource = resource;
    }


    /** Create a new ResourceBrowseRequest object from its 
     *  corresponding JAXB implementation object.
     *  @param impl AkentiRequestType implementation of the object.
     */
    ResourceBrowseRequest(ResourceBrowseRequestType impl) {
        super(impl);
        this.resource = impl.getResource();
    }


    /**
     * Picks the JAXB class by where the message comes from. A true suppliedByProxy gives the
     * proxy-supplied type, and false gives the generated one.
     */
    protected AkentiRequestType doToJAXBImpl
        (boolean suppliedByProxy) throws JAXBException {
        ResourceBrowseRequestType impl = (suppliedByProxy) 
            ? Util.getObjectFactory().createResourceBrowseRequestType() 
            : Util.getObjectFactory().createResourceBrowseRequestGenerated(); 
        // The resource is copied as is, including null.
        impl.setResource(this.getResource());
        return impl;
    }
}

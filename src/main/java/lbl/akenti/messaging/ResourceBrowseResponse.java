package lbl.akenti.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.ResourceBrowseResponseType;

/** Object representing a Akenti ResourceBrowseResponse message. */
public final class ResourceBrowseResponse extends AkentiResponse {
    /** Get the resources found after a search.
     * @return The resources names found at this node.
     */
    public String[] getResources() {
        // Returns a new array on each call, so callers may change it. An empty list gives a
        // zero-length array.
        String[] ret = new String[resources.size()];
        return (String[])resources.toArray(ret); 
    }
    private List resources;


    /** Create a new ResourceBrowseResponse.
     * @param uid Unique identifier for the message.
     * @param mesg The message that corresponds to this response.
     */
    public ResourceBrowseResponse(int uid, AkentiMessage mesg) {
        // Defaults to an empty list rather than null, so getResources works without a resources
        // argument.
        this(uid, mesg, new String[0]);
    }


    /** Create a new ResourceBrowseResponse.
     * @param uid Unique identifier for the message.
     * @param mesg The message that corresponds to this response.
     * @param resourcesList The resources names found at this node.
     */
    public ResourceBrowseResponse(int uid, AkentiMessage mesg, 
                                  String[] resourcesList) {
        super(uid, mesg);
        // A null resourcesList throws NullPointerException. The names are copied and then made
        // read-only, so later changes to the caller's array do not show here.
        this.resources = new ArrayList(resourcesList.length);
        for (int i = 0; i < resourcesList.length; i++) {
            resources.add(resourcesList[i]);
        }
        resources = Collections.unmodifiableList(resources);
    }


    /** Create a new ResourceBrowseResponse object from its 
     *  corresponding JAXB implementation object.
     *  @param impl AkentiResponseType implementation of the object.
     */
    ResourceBrowseResponse(ResourceBrowseResponseType impl){
        super(impl);
        // Wraps the JAXB list read-only without copying it.
        this.resources = Collections.unmodifiableList(impl.getResource());
    }

    protected AkentiResponseType doToJAXBImpl() 
        throws JAXBException {
        ResourceBrowseResponseType impl 
            = Util.getObjectFactory()
            .createResourceBrowseResponseGenerated();
        // The new impl's list is appended to, so the output holds the names in stored order.
        impl.getResource().addAll(resources);
        return impl;
    }

}

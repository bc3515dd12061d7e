package lbl.akenti.messaging;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.RestrictedAttributeType;

/** RestrictedAttribute record. */
public class RestrictedAttribute {
    /** Create a new RestrictedAttribute.
     * @param name Attribute name.
     * @param value Attribute value.
     */
    public RestrictedAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }


    /** Create a new RestrictedAttribute from its JAXB implementation object.
     * @param impl The corresponding JAXBImpl object.
     */
    RestrictedAttribute(RestrictedAttributeType impl) {
        // Both fields are taken straight from the JAXB object with no null or empty check.
        this.value = impl.getValue();
        this.name = impl.getName();
    }
   

    /** Get the attribute name.
     * @return The attribute name.
     */
    public String getName() { return name; } 
    /**
     * Package-private fields, so classes in this package can change name and value directly. Code
     * outside the package can only read them through the getters.
     */
    String name;


    /** Get the attribute value.
     * @return The attribute value.
     */
    public String getValue() { return value; }
    String value;


    /** Convert object to a corresponding JAXBImpl object.
     * @return A JAXBImpl equivalent of the object.
     */
    public RestrictedAttributeType toJAXBImpl() throws JAXBException {
        RestrictedAttributeType impl 
            = Util.getObjectFactory().createRestrictedAttributeType();
        // Null name or value is passed through unchanged.
        impl.setValue(this.value);
        impl.setName(this.name);
        return impl;
    }
}

package lbl.akenti.certs.elements;

import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;

import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A principal: a distinguished name together with the distinguished name
 * of its guarantor, the CA that vouches for it.
 */
public final class AkentiPrincipal extends AkentiObject {

    private DistinguishedName name;

    private DistinguishedName guarantor;

    /**
     * Constructs default object with placeholder names.
     */
    public AkentiPrincipal() {
        this(new DistinguishedName(), new DistinguishedName());
    }

    /**
     * Constructs a principal from two names of the form /attr=value/...
     *
     * @param name the principal's name
     * @param guarantor the name of its CA
     * @throws ParsingException if a name has a wrong format
     */
    public AkentiPrincipal(String name, String guarantor)
        throws ParsingException {
        this(new DistinguishedName(name), new DistinguishedName(guarantor));
    }

    /**
     * Constructs a principal from two <code>Principal</code> names,
     * e.g. the subject and issuer of an X.509 certificate.
     *
     * @param name the principal's name
     * @param guarantor the name of its CA
     * @throws ParsingException if a name has a wrong format
     */
    public AkentiPrincipal(Principal name, Principal guarantor)
        throws ParsingException {
        this(new DistinguishedName(name), new DistinguishedName(guarantor));
    }

    /**
     * Constructs a principal from two distinguished names.
     *
     * @param name the principal's name
     * @param guarantor the name of its CA
     */
    public AkentiPrincipal(DistinguishedName name,
                           DistinguishedName guarantor) {
        this.name = name;
        this.guarantor = guarantor;
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public AkentiPrincipal(AkentiInputStream source)
        throws IOException, ParseException {
        name = new DistinguishedName(source);
        guarantor = new DistinguishedName(source);
    }

    /**
     * Constructs this object from a DOM element tree: its first child
     * element is the name, the next one the guarantor's name.
     *
     * @param principal a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public AkentiPrincipal(Element principal) throws ParseException {
        Node child = principal.getFirstChild();
        if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
            throw new ParsingException("expecting DN");
        }
        name = new DistinguishedName((Element)child);
        child = child.getNextSibling();
        if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
            throw new ParsingException("expecting CADN");
        }
        guarantor = new DistinguishedName((Element)child);
    }

    /**
     * Accesses the principal's name.
     *
     * @return the distinguished name
     */
    public DistinguishedName getName() {
        return name;
    }

    /**
     * Accesses the name of the principal's guarantor (CA).
     *
     * @return the distinguished name
     */
    public DistinguishedName getGuarantor() {
        return guarantor;
    }

    /**
     * Writes this object to an
     * {@link AkentiOutputStream}.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        name.writeObject(drain);
        drain.write(' ');
        guarantor.writeObject(drain);
    }

    /**
     * Serializes an object in XML as a DN and a CADN element.
     *
     * @param principal parent DOM element of the elements representing
     *        this object
     */
    public void toXML(Element principal) {
        Document doc = principal.getOwnerDocument();
        Element temp = doc.createElement("DN");
        name.toXML(temp);
        principal.appendChild(temp);
        temp = doc.createElement("CADN");
        guarantor.toXML(temp);
        principal.appendChild(temp);
    }

    /**
     * Indicates whether some other object is "equal to" this
     * object: both names must be equal.
     *
     * @param obj the reference object with which to compare
     * @return true if this object is the same as the obj
     *         argument; false otherwise
     */
    public boolean equals(Object obj) {
        if (obj instanceof AkentiPrincipal) {
            AkentiPrincipal ap = (AkentiPrincipal)obj;
            return name.equals(ap.name) && guarantor.equals(ap.guarantor);
        } else {
            return false;
        }
    }

    /**
     * Returns a hashcode value for this object.
     *
     * @return hashcode value
     */
    public int hashCode() {
        return name.hashCode() * 31 + guarantor.hashCode();
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[name=");
        sbuf.append(name.to500String());
        sbuf.append(",guarantor=");
        sbuf.append(guarantor.to500String());
        sbuf.append("]");
        return sbuf.toString();
    }
}

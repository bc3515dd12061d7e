package lbl.akenti.certs.elements;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Directory class.
 */
public final class Directory extends AkentiObject {

    /** URL. */
    private String url;

    /**
     * Constructs this object.
     */
    public Directory() {
        // A placeholder that keeps url non-null and non-empty.
        this("NO_PROT://NOHOST:NOPORT");
    }
    
    /**
     * Constructs a directory URL represented by a string.
     *
     * @param url URL of the directory
     * @throws IllegalArgumentException if URL is empty string
     */
    public Directory(String url) {
        // A null url throws NullPointerException here. The stream and XML constructors skip this
        // emptiness check.
        if (url.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.url = url;
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public Directory(AkentiInputStream source)
        throws IOException, ParseException {
        readObject(source);
    }

    /**
     * Constructs this object from a DOM element tree.
     *
     * @param dir a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public Directory(Element dir) throws ParseException {
        fromXML(dir);
    }

    /**
     * Indicates whether some other object is "equal to" this
     * object. The objects are equal if their URL strings are equal.
     *
     * @param obj the reference object with which to compare
     * @return true if this object is the same as the obj
     *         argument; false otherwise
     */
    public boolean equals(Object obj) {
        // This is an exact, case-sensitive string comparison with no URL normalisation. hashCode
        // uses the same string, so the two stay consistent.
        if (obj instanceof Directory) {
            Directory dir = (Directory)obj;
            return dir.url.equals(this.url);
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
        return url.hashCode();
    }

    /**
     * Return a URL constructed from the string used in constructor.
     *
     * @return URL contained in this object
     * @exception MalformedURLException - if no protocol is specified,<br>
     *              or an unknown protocol is found
     */
    public URL parseDirectory() throws MalformedURLException {
        // The URL is parsed on each call. The stored string is never validated, so a malformed one
        // only fails here.
        return new URL(url);
    }

    /**
     * Writes this object to an
     * {@link AkentiOutputStream}.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        // Written as one string, which readObject reads back with readString.
        drain.write(url);
    }

    /**
     * Reads this object from an <code>AkentiInputStream</code>.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    private void readObject(AkentiInputStream source)
        throws IOException, ParseException {
        url = source.readString();
    }

    /**
     * Serializes an object in XML.
     *
     * @param dir parent DOM element of an element
     *        representing this object
     */
    public void toXML(Element dir) {
        Document doc = dir.getOwnerDocument();
        dir.appendChild(doc.createTextNode(url));
    }

    /**
     * Deserializes an object from XML.
     *
     * @param dir a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    private void fromXML(Element dir) throws ParseException {
        // The URL must be the element's first child text. An empty element is rejected.
        Node child = dir.getFirstChild();
        if (child == null) {
            throw new ParsingException();
        }
        if ((url = child.getNodeValue()) == null) {
            throw new ParsingException();
        }
    }

    /**
     * Returns a string representation of this object.
     *
     * @return object's parameters in text format
     */
    public String toString() {
        return url;
    }
        
    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[");
        sbuf.append("url=");
        sbuf.append(url);
        sbuf.append("]");
        return sbuf.toString();
    }
}

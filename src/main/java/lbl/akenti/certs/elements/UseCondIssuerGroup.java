package lbl.akenti.certs.elements;

import java.io.IOException;
import java.text.ParseException;

import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The UseCondIssuerGroup class.
 * This class stores a group of usecondition issuers
 * together with the directories holding their useconditions.
 */
public final class UseCondIssuerGroup extends AkentiObject {

    /** List of DNs (issuers) defining the group. */
    private AkentiPrincipal[] issuers;

    /** List of locations (pointers to list of directories). */
    private Directory[] ucDirs;
    
    /** Constructs default UseCondIssuerGroup. */
    public UseCondIssuerGroup() {
        // One placeholder issuer and one placeholder directory satisfy the non-empty rule.
        this(new AkentiPrincipal[] { new AkentiPrincipal() },
             new Directory[] { new Directory() });
    }

    /**
     * Constructs group construction object.
     *
     * @param issuers array of {@link AkentiPrincipal} objects
     * @param dirs array of {@link Directory} objects
     */
    public UseCondIssuerGroup(AkentiPrincipal[] issuers, Directory[] dirs) {
        // Both arrays must be non-empty, and null arrays throw NullPointerException here. The
        // arrays are stored as given and returned by the getters, so later changes by the caller
        // show through.
        if (issuers.length == 0 || dirs.length == 0) {
            throw new IllegalArgumentException();
        }
        this.issuers = issuers;
        this.ucDirs = dirs;
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public UseCondIssuerGroup(AkentiInputStream source)
        throws IOException, ParseException {
        readObject(source);
    }

    /**
     * Constructs this object from a DOM element tree.
     *
     * @param ucGroup a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public UseCondIssuerGroup(Element ucGroup) throws ParseException {
        fromXML(ucGroup);
    }

    /**
     * Access an array of <code>AkentiPrincipal</code>'s which
     * represent issuers of useconditions.
     *
     * @return array of {@link AkentiPrincipal} objects
     */
    public AkentiPrincipal[] getUCIssuers() {
        return issuers;
    }

    /**
     * Accesses an array of all directories referenced by
     * this object.
     *
     * @return array of {@link Directory} objects
     */
    public Directory[] getDirectories() {
        return ucDirs;
    }

    /**
     * Checks if a given UC issuer exists in the array
     * of issuers contained in this object.
     *
     * @param issuer a distinguished name of the uc issuer
     * @return true if an issuer exists in the array contained
     *         in this object, false otherwise
     */    
    public boolean containsUCIssuer(AkentiPrincipal issuer) {
        for (int i = 0; i < issuers.length; i++) {
            // A linear scan using AkentiPrincipal.equals that stops at the first match.
            if (issuers[i].equals(issuer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes this object to an <code>AkentiOutputStream</code>.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        // Wire order is the issuer count, each issuer, then the directory count and each
        // directory, all space-separated. readObject reads them back in this order.
        drain.write(issuers.length);
        for (int i = 0; i < issuers.length; i++) {
            drain.write(' ');
            issuers[i].writeObject(drain);
        }
        drain.write(' ');
        drain.write(ucDirs.length);
        for (int i = 0; i < ucDirs.length; i++) {
            drain.write(' ');
            ucDirs[i].writeObject(drain);
        }
    }

    /**
     * Reads this object from an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    private void readObject(AkentiInputStream source)
        throws IOException, ParseException {
        int size = source.readInt();
        // Zero or negative counts are rejected, which keeps the non-empty rule of the array
        // constructor.
        if (size <= 0) {
            throw new ParsingException("issuers.size = " + size);
        }
        issuers = new AkentiPrincipal[size];
        for (int i = 0; i < size; i++) {
            issuers[i] = new AkentiPrincipal(source);
        }
        size = source.readInt();
        if (size <= 0) {
            throw new ParsingException("ucDirs.size = " + size);
        }
        ucDirs = new Directory[size];
        for (int i = 0; i < size; i++) {
            ucDirs[i] = new Directory(source);
        }
    }

    /**
     * Serializes an object in XML.
     *
     * @param ucGroup parent DOM element of an element representing this
     *                object.
     */
    public void toXML(Element ucGroup) {
        // No wrapper element is created. Principal elements are appended directly to ucGroup,
        // followed by URL elements.
        Document doc = ucGroup.getOwnerDocument();
        for (int i = 0; i < issuers.length; i++) {
            Element temp = doc.createElement("Principal");
            issuers[i].toXML(temp);
            ucGroup.appendChild(temp);
        }
        for (int i = 0; i < ucDirs.length; i++) {
            Element temp = doc.createElement("URL");
            ucDirs[i].toXML(temp);
            ucGroup.appendChild(temp);
        }
    }

    /**
     * Deserializes an object from XML.
     *
     * @param ucGroup a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    private void fromXML(Element ucGroup) throws ParseException {
        // Both lookups find elements at any depth, in document order. Only the order within each
        // kind is kept, and at least one of each is required.
        NodeList list = ucGroup.getElementsByTagName("Principal");
        int len = list.getLength();
        if (len == 0) {
            throw new ParsingException("no uc issuers found");
        }
        issuers = new AkentiPrincipal[len];
        for (int i = 0; i < len; i++) {
            issuers[i] = new AkentiPrincipal((Element)list.item(i));
        }
        list = ucGroup.getElementsByTagName("URL");
        len = list.getLength();
        if (len == 0) {
            throw new ParsingException("no uc dirs found");
        }
        ucDirs = new Directory[len];
        for (int i = 0; i < len; i++) {
            ucDirs[i] = new Directory((Element)list.item(i));
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        // Example with one issuer and one directory: [1,<issuer>,1,[url=...]], where each count
        // comes before its items.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[");
        sbuf.append(issuers.length);
        for (int i = 0; i < issuers.length; i++) {
            sbuf.append(",");
            sbuf.append(issuers[i].paramString());
        }
        sbuf.append(",");
        sbuf.append(ucDirs.length);
        for (int i = 0; i < ucDirs.length; i++) {
            sbuf.append(",");
            sbuf.append(ucDirs[i].paramString());
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

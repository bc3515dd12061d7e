package lbl.akenti.certs.elements;

import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import lbl.akenti.util.Pair;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Distinguished name composition element of
 * {@link AkentiPrincipal}.
 */
public final class DistinguishedName extends AkentiObject {

    /** Name can be represented by AVA Pairs. */
    private Vector pairs;
    
    /**
    * Constructs default object.
    */
    public DistinguishedName() {
         // One CN pair keeps pairs non-empty. to400String and paramString read elementAt(0)
         // unconditionally.
         pairs = new Vector();
         pairs.add(new Pair("CN", "NO_NAME"));
    }

    /**
     * Constructs this object representing a distinguished name
     * using a string containing X.500 format DN.
     *
     * @param dn distinquished name using X.500 format
     * @exception ParsingException if DN has a wrong format
     */
    public DistinguishedName(String dn) throws ParsingException {
        pairs = new Vector();
        parse500(dn);
    }

    /**
     * Constructs this object from a
     * {@link java.security.Principal Principal} object.
     *
     * <p>Example:<br>
     *    Distinguished Name: /CN=John/OU=QA/O=NSS<p>
     *    Principal.getName -> CN=John, OU=QA, O=NSS<p>
     * The comma separated components are reversed and each is
     * prefixed with '/'.
     *
     * @param dn a <code>Principal</code> object representing a
     *        distinguished name
     * @exception ParsingException if DN has a wrong format
     */
    public DistinguishedName(Principal dn) throws ParsingException {
        // Example: "CN=John, OU=QA, O=NSS" gives "/O=NSS/OU=QA/CN=John". Each trimmed token goes
        // to the front with a '/'. A comma inside a value splits it. An empty name throws
        // NoSuchElementException from the first nextToken.
        StringTokenizer st = new StringTokenizer(dn.getName(), ",");
        StringBuffer sb = new StringBuffer();
        do {
            sb.insert(0, '/');
            sb.insert(1, st.nextToken().trim());
        } while (st.hasMoreTokens());
        pairs = new Vector();
        parse500(sb.toString());
    }
    
    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if distinguished name is malformed
     */
    public DistinguishedName(AkentiInputStream source)
        throws IOException, ParseException {
        readObject(source);
    }

    /**
     * Constructs this object from a DOM element tree.
     *
     * @param dn a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public DistinguishedName(Element dn) throws ParseException {
        fromXML(dn);
    }

    /**
     * Parses a string representation of a DN of the form
     * /attr=value/attr=value...
     * Parser states are:
     * <li>      1.  Waiting for /
     * <li>      1a. Waiting for =
     * <li>      1b. Waiting for Value
     * <li>      2.  Parsing done.
     *
     * @param dn candidate to evaluate
     * @exception ParsingException if dn is not a DN in X.500 format
     */
    private void parse500(String dn) throws ParsingException {
        // The delimiters come back as tokens. "/CN=a/O=b" yields / CN = a / O = b, so no value can
        // contain '/' or '='.
        StringTokenizer st = new StringTokenizer(dn, "/=", true);
        do {
            String attribute;
            String value;
            try {
                // Each pass consumes exactly four tokens: '/', attribute, '=' and value. Running
                // out at any point is reported as "missing token", and so is an empty string.
                if (!st.nextToken().equals("/")) {
                    throw 
                        new ParsingException("DistinguishedName:expecting (/)");
                }

                attribute = st.nextToken();
                if (!st.nextToken().equals("=")) {
                    throw 
                        new ParsingException("DistinguishedName:expecting (=)");
                }

                value = st.nextToken();
                // A value that is a delimiter means it was empty, as in "/CN=/O=x". Values with a
                // leading space, '"' or trailing space are also rejected.
                switch (value.charAt(0)) {
                case ' ':
                case '/':
                case '=':
                case '"':
                    throw 
                        new ParsingException("DistinguishedName:bad value");
                default:
                    if (value.charAt(value.length() - 1) == ' ') {
                        throw 
                            new ParsingException("DistinguishedName:bad value");
                    }
                }
                // Pairs are kept in input order, and duplicate attributes are allowed.
                pairs.add(new Pair(attribute, value));

            } catch (NoSuchElementException ex) {
                throw 
                    new ParsingException("DistinguishedName:missing token");
            }
        } while (st.hasMoreTokens());
    }

    /**
     * Searches for the first pair with a given attribute.
     *
     * @param attribute an attribute id
     * @return value contained in DN and asociated with
     *         an attribute, of null if DN does not contain attribute
     */
    public String getValue(String attribute) {
        for (int i = 0; i < pairs.size(); i++) {
            Pair pair = (Pair)pairs.elementAt(i);
            if (pair.containsAttribute(attribute) ) {
                return pair.getValue();
            }
        }
        return null;
    }

    /**
     * Gets values contained in a distinguished name
     * associated with a given attribute.
     *
     * @param attribute an attribute id
     * @return array of Strings
     */
    public String[] getValues(String attribute) {
        // Returns every matching value in DN order, or an empty array if none match.
        Vector values = new Vector();
        for (int i = 0; i < pairs.size(); i++) {
            Pair pair = (Pair)pairs.elementAt(i);
            if (pair.containsAttribute(attribute) ) {
                values.add(pair.getValue());
            }
        }
        String[] ret = new String[values.size()];
        values.toArray(ret);
        return ret;
    }

    /**
     * Checks if distinguished name represented by DN
     * contains a pair with a given attribute and value.
     *
     * @param attr an attribute id
     * @param value a value id
     * @return true if DN contains a pair containing
               a given attribute and value, false otherwise
     */
    public boolean containsAttributeValue(String attr, String value) {
        return pairs.contains(new Pair(attr, value));
    }

    /**
     * Checks if the distinguished name represented by DN
     * contains any pair associated with a given attribute.
     *
     * @param attribute an attribute id
     * @return true if DN contains an attribute, false otherwise
     */
    public boolean containsAttribute(String attribute) {
        // Matching is case-insensitive, because numOfOccurrences uses equalsIgnoreCase. A null
        // attribute throws NullPointerException there.
        return this.numOfOccurrences(attribute) != 0;
    }

    /**
     * Checks if the DN contains any pair containing
     * a given value.
     *
     * @param value a value
     * @return true if the value is a part of at least one pair,
     *         false otherwise.
     */
    public boolean containsValue(String value) {
        boolean found = false;
        int i = 0;
        while (!found && i < pairs.size()) {
            Pair pair = (Pair)pairs.elementAt(i);
            found = pair.containsValue(value);
            i++;
        }
        return found;
    }

    /**
     * Counts number of occurrences of a pair with the given attribute.
     *
     * @param attribute an attribute to search for
     * @return int number of occurrences of a pair containing attribute
     */
    public int numOfOccurrences(String attribute) {
        int count = 0;
        for (int i = 0; i < pairs.size(); i++) {
            Pair pair = (Pair)pairs.elementAt(i);
            if (attribute.equalsIgnoreCase(pair.getAttribute())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Accesses number of pairs representing distinguished name.
     *
     * @return number of pairs
     */
    public int size() {
        return pairs.size();
    }

    /**
     * Checks if more pairs remain to be read accessed
     * using a given pair index.
     *
     * @param index a pair index
     * @return true a pair exist for a given index
     */
    public boolean hasMorePairs(int index) {
        return index < this.size();
    }

    /**
     * Accesses a pair at a given index.
     *
     * @param index an index at which a pair is accessed
     * @return a pair accessed using index
     */
    public Pair getPairAt(int index) {
        return (Pair)pairs.elementAt(index);
    }

    /**
     * Writes this object to a <code>AkentiOutputStream</code>.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        drain.write(to500String());
    }

    /**
     * Reads this object from a <code>AkentiInputStream</code>.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if DN is malformed
     */
    private void readObject(AkentiInputStream source)
        throws IOException, ParseException {
        // pairs is reset before parsing, so a read never appends to earlier content.
        pairs = new Vector();
        parse500(source.readString());
    }

    /**
     * Serializes an object in XML.
     *
     * @param dn parent DOM element of an element
     *           representing this object.
     */
    public void toXML(Element dn) {
        Document doc = dn.getOwnerDocument();
        dn.appendChild(doc.createTextNode(to500String()));
    }

    /**
     * Deserializes an object from XML.
     *
     * @param dn a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    private void fromXML(Element dn) throws ParseException {
        Node child = dn.getFirstChild();
        if (child == null) {
            throw new ParsingException();
        }
        String rep = child.getNodeValue();

        if (rep == null) {
            throw new ParsingException();
        }
        pairs = new Vector();
        parse500(rep);
    }

    /**
     * Gets string representation of a distinguished name with the
     * pairs in reverse order, separated by commas.
     * This method is used in the <code>toString()</code> method.
     *
     * @return string representation of a distinguished name
     */
    public String to400String() {
        // Requires at least one pair. Example: pairs O=NSS, OU=QA, CN=John give
        // "CN=John,OU=QA,O=NSS", with no spaces after the commas.
        StringBuffer sbuf = new StringBuffer();

        Pair pair;
        int i;
        for (i = pairs.size() - 1; i >= 1; i--) {
            pair = (Pair)pairs.elementAt(i);
            sbuf.append(pair.getAttribute());
            sbuf.append('=');
            sbuf.append(pair.getValue());
            sbuf.append(',');
        }
        pair = (Pair)pairs.elementAt(0);
        sbuf.append(pair.getAttribute());
        sbuf.append('=');
        sbuf.append(pair.getValue());

        return sbuf.toString();
    }

    /**
     * Gets string representation of a distinguished name in the
     * /attr=value format.
     *
     * @return string representation of a distinguished name
     */
    public String to500String() {
        // Produces the form parse500 accepts, so writeObject and toXML round-trip any name that
        // was parsed.
        StringBuffer sbuf = new StringBuffer();

        Pair pair;
        int i;
        for (i = 0; i < pairs.size(); i++) {
            pair = (Pair)pairs.elementAt(i);
            sbuf.append('/');
            sbuf.append(pair.getAttribute());
            sbuf.append('=');
            sbuf.append(pair.getValue());
        }
        return sbuf.toString();
    }

    /**
     * Indicates whether some other object is "equal to" this
     * object. The objects are equal if the pairs (list of AV pairs)
     * contained in both objects are same.
     *
     * @param obj the reference object with which to compare
     * @return true if this object is the same as the obj
     *         argument; false otherwise
     */
    public boolean equals(Object obj) {
        if (obj instanceof DistinguishedName) {
            DistinguishedName dname = (DistinguishedName)obj;
            // Order-sensitive: the same pairs in a different order are not equal. hashCode uses
            // toString, so equal names hash alike, while names that merely share a CN collide.
            return this.pairs.equals(dname.pairs);
        } else {
            return false;
        }
    }

    /**
     * Returns a hashcode value for an object.
     *
     * @return hashcode value
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Returns a string representation of this object.
     * It returns value associated with "CN" attribute
     * or to400String if not found.
     *
     * @return object's parameters in text format
     */
    public String toString() {
        // Only the first CN value is returned. The full comma-separated name appears only when
        // there is no CN.
        String rep = getValue("CN");
        return (rep == null) ? to400String() : rep;
    }

    /**
     * Prints parameters in text format for debugging only.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[");
        sbuf.append(pairs.elementAt(0));
        for (int i = 1; i < pairs.size(); i++) {
            sbuf.append(",");
            sbuf.append(pairs.elementAt(i));
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

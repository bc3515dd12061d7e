package lbl.akenti.certs.elements;

import java.io.IOException;
import java.text.ParseException;

import lbl.akenti.parsers.Expression;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Condition composition element of {@link ConditionalActions}.
 */
public final class Condition extends AkentiObject {

    private String constraint;

    private AttributeInfo[] attrInfos;

    /**
     * Constructs default object.
     */
    public Condition() {
        this(null, null);
    }

    /**
     * Constructs object and initializes constraint.
     * @param constraint constraint expression
     */
    public Condition(String constraint) {
        this(constraint, null);
    }

    /**
     * Constructs object and initializes constraint and
     * <code>AttributeInfo</code> objects that contain
     * information of attributes used within a constraint
     * expression stored in this condition.
     *
     * @param constraint constraint expression
     * @param infos array of type <code>AttributeInfo</code>
     */
    public Condition(String constraint, AttributeInfo[] infos) {
        // A null or empty constraint is stored as "()", so constraint is never null or empty and
        // writeObject, toXML and paramString can use it without a check.
        if (constraint == null || constraint.length() == 0) {
            constraint = "()";
        }
        // A null array becomes an empty one, so the length loops in writeObject, toXML and
        // paramString need no null check.
        if (infos == null) {
            infos = new AttributeInfo[0];
        }
        this.constraint = constraint;
        this.attrInfos = infos;
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public Condition(AkentiInputStream source) 
        throws IOException, ParseException {
        readObject(source);
    }

    /**
     * Constructs this object from a DOM element tree.
     *
     * @param cond a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public Condition(Element cond) throws ParseException {
        fromXML(cond);
    }

    /**
     * Accesses a constraint expression.
     *
     * @return a string containing a constraint expression.
     */
    public String getConstraint() {
        return constraint;
    }

    /**
     * Parses a constraint expression and returns corresponding
     * <code>Expression</code> object. The <code>Expression</code>
     * grammar is defined &amp; implemented in the parsers package.
     *
     * @return corresponding <code>Expression</code> object
     */
    public Expression parseConstraint() {
        // A ParseException becomes a RuntimeException with no message or cause. Callers that must
        // not fail should check isValid first.
        try {
            return new Expression(getConstraint());
        } catch (ParseException ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Checks if a constraint expression is valid, that is if it
     * can be parsed according to an <code>Expression</code> grammar.
     *
     * @return true if a constraint expression represented
     *         by a string returned from a {@link #getConstraint}
     *         method call can be successfully parsed.
     */
    public boolean isValid() {
        try {
            new Expression(getConstraint());
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Accesses an array of <code>AttributeInfo</code> objects
     * containing information about all attributes used in the
     * constraint expression contained in this condition.
     *
     * @return array of type <code>AttributeInfo</code>
     */
    public AttributeInfo[] getAttributeInfos() {
        return attrInfos;
    }

    /**
     * Writes this object to an
     * {@link AkentiOutputStream}.
     *
     * @param drain an out. stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        // Wire order is the constraint, a space, the info count, then each AttributeInfo after a
        // space. readObject reads fields back in exactly this order.
        drain.write(constraint);
        drain.write(' ');
        drain.write(attrInfos.length);
        for (int i = 0; i < attrInfos.length; i++) {
            drain.write(' ');
            attrInfos[i].writeObject(drain);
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
        constraint = source.readString();
        // let the Expression do syntax check
        new Expression(constraint); 
        // A negative count is rejected here. Otherwise the array allocation would throw
        // NegativeArraySizeException instead of a ParseException. Zero is allowed and matches a
        // condition written with no infos.
        int size = source.readInt();
        if (size < 0) {
            throw new ParsingException("attrinfos.size = " + size);
        }
        attrInfos = new AttributeInfo[size];
        for (int i = 0; i < size; i++) {
            attrInfos[i] = new AttributeInfo(source);
        }
    }

    /**
     * Serializes an object in XML.
     *
     * @param cond parent DOM element of an element representing this
     *        object
     */
    public void toXML(Element cond) {
        Document doc = cond.getOwnerDocument();
        Element temp = doc.createElement("Constraint");
        temp.appendChild(doc.createTextNode(constraint));
        cond.appendChild(temp);
        for (int i = 0; i < attrInfos.length; i++) {
            temp = doc.createElement("AttributeInfo");
            attrInfos[i].toXML(temp);
            cond.appendChild(temp);
        }
    }

    /**
     * Deserializes an object from XML.
     *
     * @param cond a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    private void fromXML(Element cond) throws ParseException {
        // the first child is expected to be the constraint element
        Node child = cond.getFirstChild();
        if (child == null) {
            throw new ParsingException();
        }
        // Only the first child is checked, not its name. If whitespace text comes before the
        // Constraint element, that text node has no child and the element is rejected. An empty
        // Constraint element is rejected the same way.
        Node temp = child.getFirstChild();
        if (temp == null) {
            throw new ParsingException();
        }
        if ((constraint = temp.getNodeValue()) == null) {
            throw new ParsingException();
        }
        // This finds AttributeInfo elements at any depth, in document order. toXML writes them as
        // direct children after Constraint.
        NodeList nl = cond.getElementsByTagName("AttributeInfo");
        int len = nl.getLength();
        attrInfos = new AttributeInfo[len];
        for (int i = 0; i < len; i++) {
            attrInfos[i] = new AttributeInfo((Element)nl.item(i));
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        // Example: constraint "a" with no infos gives [constraint="a"]. Each info adds a comma and
        // its own paramString.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[");
        sbuf.append("constraint");
        sbuf.append("=");
        sbuf.append("\"");
        sbuf.append(constraint);
        sbuf.append("\"");
        for (int i = 0; i < attrInfos.length; i++) {
            sbuf.append(",");
            sbuf.append(attrInfos[i].paramString());
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

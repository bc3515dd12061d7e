package lbl.akenti.certs.elements;

import java.io.IOException;
import java.text.ParseException;

import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conditional Actions.
 */
public final class ConditionalActions extends AkentiObject {

    private Condition condition;
    
    private String[] actions;
    
    private boolean critical;

    /**
     * Constructs default object.
     */
    public ConditionalActions() {
        // Defaults are the "()" constraint from Condition(), the single action "NO_RIGHTS", and
        // non-critical.
        this(new Condition(), new String[] { "NO_RIGHTS" }, false);
    }

    /**
     * Constructs non-critical actions parameter.
     *
     * @param condition condition object
     * @param actions array of <code>String</code> elements
     */
    public ConditionalActions(Condition condition, String[] actions) {
        this(condition, actions, false);
    }

    /**
     * Constructs actions parameter.
     *
     * @param condition condition object
     * @param actions array of <code>String</code> elements
     * @param critical true if the actions are critical
     */
    public ConditionalActions(Condition condition,
                              String[] actions, boolean critical) {
        // The condition must be non-null. getConstraint, getAttributeInfos, writeObject and toXML
        // dereference it without a check.
        if (condition == null) {
            throw new IllegalArgumentException();
        }
        this.condition = condition;
        // Null actions become an empty array, so the length loops never see null.
        if (actions == null) {
            this.actions = new String[0];
        } else {
            this.actions = actions;
        }
        this.critical = critical;
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public ConditionalActions(AkentiInputStream source)
        throws IOException, ParseException {
        readObject(source);
    }

    /**
     * Constructs this object from a DOM element tree.
     *
     * @param condActions a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public ConditionalActions(Element condActions) throws ParseException {
        fromXML(condActions);
    }

    /**
     * Accesses Condition object.
     *
     * @return condition object
     */
    public Condition getCondition() {
        return condition;
    }

    /**
     * Accesses a constraint expression contained in the
     * condition object <code>getCondition</code>.
     *
     * @return a string containing a constraint expression
     */
    public String getConstraint() {
        return condition.getConstraint();
    }

    /**
     * Accesses an array of <code>AttributeInfo</code> objects
     * describing attributes used in the constraint expression.
     *
     * @return array of type <code>AttributeInfo</code>
     */
    public AttributeInfo[] getAttributeInfos() {
        return condition.getAttributeInfos();
    }

    /**
     * Accesses an array of actions.
     *
     * @return array of <code>String</code> elements
     */
    public String[] getActions() {
        return actions;
    }

    /**
     * Checks if a list of actions is critical.
     *
     * @return true if a set of actions is critical, false otherwise
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Writes this object to a <code>AkentiOutputStream</code>.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        // Wire order is the condition, the action count, each action after a space, then the
        // critical flag. readObject reads fields back in exactly this order.
        condition.writeObject(drain);
        drain.write(' ');
        drain.write(actions.length);
        for (int i = 0; i < actions.length; i++) {
            drain.write(' ');
            drain.write(actions[i]);
        }
        drain.write(' ');
        drain.write(critical);
    }

    /**
     * Reads this object from a <code>AkentiInputStream</code>.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    private void readObject(AkentiInputStream source)
        throws IOException, ParseException {
        condition = new Condition(source);
        int length = source.readInt();
        // A negative count is rejected before allocation. A count of zero gives an empty actions
        // array.
        if (length < 0) {
            throw new ParsingException("no actions read");
        }
        actions = new String[length];
        for (int i = 0; i < length; i++) {
            actions[i] = source.readString();
        }
        critical = source.readBoolean();
    }

    /**
     * Serializes an object in XML.
     *
     * @param condActions parent DOM element of an element
     *        representing this object
     */
    public void toXML(Element condActions) {
        // Only "true" or "false" is written, which are the only two values fromXML accepts.
        condActions.setAttribute("critical", (critical ? "true" : "false"));
        Document doc = condActions.getOwnerDocument();
        Element temp = doc.createElement("Condition");
        condition.toXML(temp);
        condActions.appendChild(temp);
        // With no actions, no Action elements are written, and fromXML then builds an empty array.
        if (actions.length != 0) {
            for (int i = 0; i < actions.length; i++) {
                temp = doc.createElement("Action");
                temp.appendChild(doc.createTextNode(actions[i]));
                condActions.appendChild(temp);
            }
        }
    }

    /**
     * Deserializes an object from XML.
     *
     * @param condActions a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    private void fromXML(Element condActions) throws ParseException {
        String rep = condActions.getAttribute("critical");
        // DOM getAttribute returns an empty string, not null, when the attribute is absent. So a
        // missing attribute fails in the final else branch.
        if (rep == null) {
            throw new ParsingException();
        } else if (rep.equals("true")) {
            critical = true;
        } else if (rep.equals("false")) {
            critical = false;
        } else {
            throw new ParsingException();
        }

        // The first child must be an element node and is parsed as the Condition, whatever its
        // name. Leading whitespace text makes this fail.
        Node child = condActions.getFirstChild();
        if (child == null) {
            throw new ParsingException();
        }
        if (child.getNodeType() != Node.ELEMENT_NODE) {
            throw new ParsingException();
        }
        condition = new Condition((Element)child);

        // This counts Action elements at any depth below condActions, in document order.
        NodeList list = condActions.getElementsByTagName("Action");
        int len = list.getLength();
        actions = new String[len];
        for (int i = 0; i < len; i++) {
            // Each Action needs a text child. An empty Action element is rejected.
            Node temp = list.item(i).getFirstChild();
            if (temp == null) {
                throw new ParsingException();
            }
            if ((actions[i] = temp.getNodeValue()) == null) {
                throw new ParsingException();
            }
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        // Example for the default object: [condition=[constraint="()"], critical=false
        // actions=[NO_RIGHTS]]. The actions list is left out when empty.
        StringBuffer params = new StringBuffer();
        params.append("[condition=");
        params.append(getCondition().paramString());
        params.append(", critical="); 
        params.append(isCritical() ? "true" : "false");
        if (actions.length != 0) {
            params.append(" actions=[");
            params.append(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                params.append(", ");
                params.append(actions[i]);
            }
            params.append("]");
        }
        params.append("]");
        return params.toString();
    }

    public String toLogString() {
        return "COND_ACTION_INFO=" + paramString();
    }
}

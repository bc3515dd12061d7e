/*
 * Holds a use-condition certificate's fields and moves them between three forms: the stream form
 * (doWrite and doRead), the XML form (doToXML and doFromXML) and a readable text dump (doToText).
 * Each pair writes and reads the fields in the same fixed order: resource, critical flag,
 * local-scope flag, condition, then actions. The setters are package-private, so only code in this
 * package, such as the generator, can change a certificate after it is built. A certificate built
 * with the no-argument constructor holds placeholder values until the setters replace them.
 */
package lbl.akenti.certs;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.certs.elements.Condition;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.DistinguishedName;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * UseCondCertificate class extends the {@link AkentiCertificate AkentiCertificate}
 * class to represent Use-Condition Certificates: the actions on a resource
 * granted to users who satisfy a condition.
 * <ul>
 * <li>critical: a user who fails the condition is refused the resource,
 * <li>local scope: the certificate applies to its own resource only, not
 * to the resources below it.
 * </ul>
 *
 * @see UseCondCertGenerator
 */
public final class
UseCondCertificate
extends AkentiCertificate
{
    /**
     * The resource the condition guards; getHashString also returns it.
     */
    private String resource;

    private boolean critical;

    private boolean scopeLocal;

    private Condition condition;

    /**
     * The granted actions, stored and written in order; duplicates are kept as given.
     */
    private String[] actions;


    /**
     * Creates a use-condition certificate with a placeholder resource, the
     * empty condition "()" and a placeholder action.
     */
    public
    UseCondCertificate()
    {
        super("UseCondition");
        // Every field starts non-null, so doWrite, doToXML and doToText can run on a fresh
        // instance without a null dereference on condition or actions.
        resource = "NO_RESOURCE";
        critical = false;
        scopeLocal = false;
        condition = new Condition();
        actions = new String[] { "NO_ACTION" };
    }


    /**
     * Creates a use-condition certificate from the data in a certificate
     * stream.
     */
    public
    UseCondCertificate(AkentiInputStream in)
    throws IOException, ParseException
    {
        // The fields have no initializers, so the values doRead assigns during super(in) stay.
        super(in);
    }


    public String
    getResource()
    {
        return resource;
    }

    void
    setResource(String resource)
    {
        this.resource = resource;
    }

    public boolean
    isCritical()
    {
        return critical;
    }

    void
    setCritical(boolean critical)
    {
        this.critical = critical;
    }

    public boolean
    isScopeLocal()
    {
        return scopeLocal;
    }

    void
    setLocalScope(boolean scopeLocal)
    {
        this.scopeLocal = scopeLocal;
    }

    public Condition
    getCondition()
    {
        return condition;
    }

    void
    setCondition(Condition condition)
    {
        this.condition = condition;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the certificate.
     */
    public String[]
    getActions()
    {
        return actions;
    }

    void
    setActions(String[] actions)
    {
        this.actions = actions;
    }


    /**
     * Returns the resource: use-conditions are looked up by the hash of
     * their resource and matched against it.
     */
    public String
    getHashString()
    {
        return resource;
    }

    /**
     * Returns a default certificate with placeholder fields, not a copy of this one.
     */
    protected Certificate
    newInstance()
    {
        return new UseCondCertificate();
    }


    protected void
    doWrite(AkentiOutputStream drain)
    throws IOException
    {
        // Order must match doRead exactly. For resource "/data", critical true, local false and
        // actions {"read","write"}, the output is "/data" true false, the condition's own form,
        // then 2 "read" "write".
        drain.write(resource);
        drain.write(' ');
        drain.write(critical);
        drain.write(' ');
        drain.write(scopeLocal);
        drain.write(' ');
        condition.writeObject(drain);
        drain.write(' ');
        // The count comes first so doRead can size the array before reading the strings.
        drain.write(actions.length);
        for ( int i = 0; i < actions.length; i++ ) {
            drain.write(' ');
            drain.write(actions[i]);
        }
    }

    protected void
    doRead(AkentiInputStream source)
    throws IOException, ParseException
    {
        // The ' ' separators written by doWrite are never read explicitly, because each of these
        // reads skips leading whitespace first.
        resource = source.readString();
        critical = source.readBoolean();
        scopeLocal = source.readBoolean();
        condition = new Condition(source);
        // readSize rejects a negative count with a ParsingException; a count of 0 gives an empty
        // array and the loop reads nothing.
        actions = new String[source.readSize()];
        for ( int i = 0; i < actions.length; i++ ) {
            actions[i] = source.readString();
        }
    }


    /**
     * Child order is ResourceName, Critical, LocalScope, Condition, then
     * the Action elements.
     */
    protected void
    doToXML(Element ucCertInfo)
    {
        // Children are appended in the fixed order that doFromXML walks by position, so reordering
        // them here breaks parsing.
        Document doc = ucCertInfo.getOwnerDocument();
        Element temp = doc.createElement("ResourceName");
        temp.appendChild(doc.createTextNode(resource));
        ucCertInfo.appendChild(temp);

        temp = doc.createElement("Critical");
        temp.appendChild(doc.createTextNode(critical ? "true" : "false"));
        ucCertInfo.appendChild(temp);

        temp = doc.createElement("LocalScope");
        temp.appendChild(doc.createTextNode(scopeLocal ? "true" : "false"));
        ucCertInfo.appendChild(temp);

        temp = doc.createElement("Condition");
        condition.toXML(temp);
        ucCertInfo.appendChild(temp);

        for ( int i = 0; i < actions.length; i++ ) {
            temp = doc.createElement("Action");
            temp.appendChild(doc.createTextNode(actions[i]));
            ucCertInfo.appendChild(temp);
        }
    }

    protected void
    doFromXML(Element ucCertInfo)
    throws ParseException
    {
        // Children are taken by position, not searched for: the first three must be ResourceName,
        // Critical and LocalScope in that order.
        Node child = ucCertInfo.getFirstChild();
        resource = getText(child, "ResourceName");
        child = child.getNextSibling();
        critical = getBoolean(child, "Critical");
        child = child.getNextSibling();
        scopeLocal = getBoolean(child, "LocalScope");
        child = child.getNextSibling();
        // Condition is checked here by name because it is handed whole to the Condition
        // constructor instead of being read as text.
        if ( child == null || !child.getNodeName().equals("Condition") ) {
            throw new ParsingException("expecting Condition");
        }
        condition = new Condition((Element) child);
        ArrayList list = new ArrayList();
        // Every sibling after Condition is read as an Action; if there are none, actions becomes
        // an empty array.
        for ( child = child.getNextSibling(); child != null; child = child.getNextSibling() ) {
            list.add(getText(child, "Action"));
        }
        actions = (String[]) list.toArray(new String[list.size()]);
    }

    private static boolean
    getBoolean(Node node, String tag)
    throws ParsingException
    {
        String text = getText(node, tag);
        // Only the exact lowercase words that doToXML writes are accepted; "True" or "1" throw.
        if ( !text.equals("true") && !text.equals("false") ) {
            throw new ParsingException(tag + " must be true or false");
        }
        return text.equals("true");
    }


    protected void
    doToText(StringBuffer sbuf)
    {
        sbuf.append("  Resource: " + resource + "\n");
        sbuf.append("  Critical: " + critical + "\n");
        sbuf.append("  Local Scope: " + scopeLocal + "\n");
        sbuf.append("  Condition: \n");
        // Each attribute line shows the type's name from TYPES, then one line for each CA,
        // principal, directory and argument.
        sbuf.append("    Constraint: " + condition.getConstraint() + "\n");
        AttributeInfo[] ais = condition.getAttributeInfos();
        for ( int i = 0; i < ais.length; i++ ) {
            sbuf.append("    " + ais[i].getAttribute() + " = " + ais[i].getValue());
            sbuf.append(", type = " + AttributeInfo.TYPES[ais[i].getType()] + "\n");
            DistinguishedName[] cas = ais[i].getCAs();
            for ( int j = 0; j < cas.length; j++ ) {
                sbuf.append("      CA: " + cas[j].to500String() + "\n");
            }
            AkentiPrincipal[] aps = ais[i].getIssuers();
            for ( int j = 0; j < aps.length; j++ ) {
                // Type 2 principals are labelled Issuer and all other types Authority, matching
                // the tags AttributeInfo uses in XML.
                sbuf.append("      " + (ais[i].getType() == 2 ? "Issuer" : "Authority")
                            + ": " + aps[j].getName().to500String()
                            + " (CA " + aps[j].getGuarantor().to500String() + ")\n");
            }
            Directory[] dirs = ais[i].getDirectories();
            for ( int j = 0; j < dirs.length; j++ ) {
                sbuf.append("      Directory: " + dirs[j] + "\n");
            }
            String[] args = ais[i].getArguments();
            for ( int j = 0; j < args.length; j++ ) {
                sbuf.append("      Argument: " + args[j] + "\n");
            }
        }
        sbuf.append("  Actions: \n");
        sbuf.append("    ");
        for ( int i = 0; i < actions.length; i++ ) {
            // Actions are joined with ", ", so {"read","write"} prints as "    read, write"; an
            // empty array leaves just the indent.
            sbuf.append((i == 0 ? "" : ", ") + actions[i]);
        }
        sbuf.append("\n");
    }
}

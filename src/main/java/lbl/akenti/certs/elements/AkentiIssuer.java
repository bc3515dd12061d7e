package lbl.akenti.certs.elements;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The issuer of a certificate: a principal and the identity directories
 * where its X.509 certificate can be found. With no directories, those of
 * the trusted CAs are searched.
 */
public final class AkentiIssuer extends AkentiObject {

    private AkentiPrincipal issuer;

    private Directory[] idDirs;

    /**
     * Constructs default object with a placeholder principal.
     */
    public AkentiIssuer() {
        this(new AkentiPrincipal());
    }

    /**
     * Constructs an issuer with no identity directories.
     *
     * @param issuer the issuing principal
     */
    public AkentiIssuer(AkentiPrincipal issuer) {
        this.issuer = issuer;
        this.idDirs = new Directory[0];
    }

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public AkentiIssuer(AkentiInputStream source)
        throws IOException, ParseException {
        issuer = new AkentiPrincipal(source);
        idDirs = new Directory[source.readSize()];
        for (int i = 0; i < idDirs.length; i++) {
            idDirs[i] = new Directory(source);
        }
    }

    /**
     * Constructs this object from a DOM element tree: the DN and CADN
     * elements of the principal, then any IdentityDirectory elements.
     *
     * @param issuerElem a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public AkentiIssuer(Element issuerElem) throws ParseException {
        issuer = new AkentiPrincipal(issuerElem);
        ArrayList dirs = new ArrayList();
        // the principal took the first two children
        Node child = issuerElem.getFirstChild().getNextSibling().getNextSibling();
        for (; child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE
                || !child.getNodeName().equals("IdentityDirectory")) {
                throw new ParsingException("expecting IdentityDirectory");
            }
            dirs.add(new Directory((Element)child));
        }
        idDirs = (Directory[])dirs.toArray(new Directory[dirs.size()]);
    }

    /**
     * Accesses the issuing principal.
     *
     * @return the principal
     */
    public AkentiPrincipal getIssuer() {
        return issuer;
    }

    /**
     * Accesses the issuer's name.
     *
     * @return the distinguished name
     */
    public DistinguishedName getName() {
        return issuer.getName();
    }

    /**
     * Accesses the name of the issuer's CA.
     *
     * @return the distinguished name
     */
    public DistinguishedName getGuarantor() {
        return issuer.getGuarantor();
    }

    /**
     * Accesses the directories holding the issuer's X.509 certificate.
     *
     * @return array of {@link Directory} objects, maybe empty
     */
    public Directory[] getIdentityDirs() {
        return idDirs;
    }

    /**
     * Writes this object to an
     * {@link AkentiOutputStream}.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        issuer.writeObject(drain);
        drain.write(' ');
        drain.write(idDirs.length);
        for (int i = 0; i < idDirs.length; i++) {
            drain.write(' ');
            idDirs[i].writeObject(drain);
        }
    }

    /**
     * Serializes an object in XML.
     *
     * @param issuerElem parent DOM element of the elements representing
     *        this object
     */
    public void toXML(Element issuerElem) {
        Document doc = issuerElem.getOwnerDocument();
        issuer.toXML(issuerElem);
        for (int i = 0; i < idDirs.length; i++) {
            Element temp = doc.createElement("IdentityDirectory");
            idDirs[i].toXML(temp);
            issuerElem.appendChild(temp);
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[issuer=");
        sbuf.append(issuer.paramString());
        for (int i = 0; i < idDirs.length; i++) {
            sbuf.append(",");
            sbuf.append(idDirs[i].paramString());
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

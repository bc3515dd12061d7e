package lbl.akenti.certs.elements;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes an attribute used in a constraint expression and where its
 * value for a user comes from. The type is an index into {@link #TYPES}:
 * <ul>
 * <li>0 no further information,
 * <li>1 an attribute of the user's X.509 certificate, with the CAs that
 *       may have issued it,
 * <li>2 an attribute certificate, with its possible issuers and the
 *       directories that hold it,
 * <li>3 an authority asked at run time, with the authorities, their
 *       directories and the arguments to pass.
 * </ul>
 */
public final class AttributeInfo extends AkentiObject {

    /** Names of the types, indexed by type; the XML form uses them. */
    public static final String[] TYPES = {
        "None", "X509", "AttributeCertificate", "Authority"
    };

    private String attribute;

    private String value;

    private int type;

    /** The CAs of a type 1 attribute. */
    private DistinguishedName[] cas;

    /** The issuers (type 2) or the authorities (type 3). */
    private AkentiPrincipal[] principals;

    /** The directories of a type 2 or 3 attribute. */
    private Directory[] dirs;

    /** The arguments of a type 3 attribute. */
    private String[] args;

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public AttributeInfo(AkentiInputStream source)
        throws IOException, ParseException {
        attribute = source.readString();
        value = source.readString();
        type = source.readInt();
        if (type < 0 || type >= TYPES.length) {
            throw new ParsingException("bad attribute info type " + type);
        }
        cas = new DistinguishedName[type == 1 ? source.readSize() : 0];
        for (int i = 0; i < cas.length; i++) {
            cas[i] = new DistinguishedName(source);
        }
        principals = new AkentiPrincipal[type >= 2 ? source.readSize() : 0];
        for (int i = 0; i < principals.length; i++) {
            principals[i] = new AkentiPrincipal(source);
        }
        dirs = new Directory[type >= 2 ? source.readSize() : 0];
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = new Directory(source);
        }
        args = new String[type == 3 ? source.readSize() : 0];
        for (int i = 0; i < args.length; i++) {
            args[i] = source.readString();
        }
    }

    /**
     * Constructs this object from a DOM element tree: the type attribute
     * names one of {@link #TYPES} (None when absent), the children are
     * AttrName, AttrValue, then CA (type 1), Issuer (type 2) or Authority
     * (type 3) elements holding a DN and a CADN, Directory (types 2 and 3)
     * and Argument (type 3) elements.
     *
     * @param info a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public AttributeInfo(Element info) throws ParseException {
        String typeName = info.getAttribute("type");
        type = typeName.length() == 0 ? 0 : -1;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(typeName)) {
                type = i;
            }
        }
        if (type < 0) {
            throw new ParsingException("bad attribute info type " + typeName);
        }
        Node child = info.getFirstChild();
        attribute = AkentiCertificate.getText(child, "AttrName");
        child = child.getNextSibling();
        value = AkentiCertificate.getText(child, "AttrValue");

        ArrayList caList = new ArrayList();
        ArrayList principalList = new ArrayList();
        ArrayList dirList = new ArrayList();
        ArrayList argList = new ArrayList();
        String principalTag = (type == 2) ? "Issuer" : "Authority";
        for (child = child.getNextSibling(); child != null;
             child = child.getNextSibling()) {
            String tag = child.getNodeName();
            if (type == 1 && tag.equals("CA")) {
                caList.add(new DistinguishedName((Element)child));
            } else if (type >= 2 && tag.equals(principalTag)) {
                principalList.add(new AkentiPrincipal((Element)child));
            } else if (type >= 2 && tag.equals("Directory")) {
                dirList.add(new Directory((Element)child));
            } else if (type == 3 && tag.equals("Argument")) {
                argList.add(AkentiCertificate.getText(child, "Argument"));
            } else {
                throw new ParsingException("unexpected " + tag
                                           + " in AttributeInfo of type "
                                           + TYPES[type]);
            }
        }
        cas = (DistinguishedName[])
            caList.toArray(new DistinguishedName[caList.size()]);
        principals = (AkentiPrincipal[])
            principalList.toArray(new AkentiPrincipal[principalList.size()]);
        dirs = (Directory[])dirList.toArray(new Directory[dirList.size()]);
        args = (String[])argList.toArray(new String[argList.size()]);
    }

    /**
     * Accesses the type, an index into {@link #TYPES}.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Accesses the attribute name.
     *
     * @return the attribute
     */
    public String getAttribute() {
        return attribute;
    }

    /**
     * Accesses the attribute value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Accesses the CAs of a type 1 attribute.
     *
     * @return array of names, empty for other types
     */
    public DistinguishedName[] getCAs() {
        return cas;
    }

    /**
     * Accesses the issuers of a type 2 attribute.
     *
     * @return array of principals, empty for types 0 and 1
     */
    public AkentiPrincipal[] getIssuers() {
        return principals;
    }

    /**
     * Accesses the authorities of a type 3 attribute.
     *
     * @return array of principals, empty for types 0 and 1
     */
    public AkentiPrincipal[] getAuthorities() {
        return principals;
    }

    /**
     * Accesses the directories of a type 2 or 3 attribute.
     *
     * @return array of directories, empty for types 0 and 1
     */
    public Directory[] getDirectories() {
        return dirs;
    }

    /**
     * Accesses the arguments of a type 3 attribute.
     *
     * @return array of arguments, empty for other types
     */
    public String[] getArguments() {
        return args;
    }

    /**
     * Writes this object to an
     * {@link AkentiOutputStream}.
     *
     * @param drain an output stream to where this object is being written
     * @throws IOException if IO error occurs
     */
    public void writeObject(AkentiOutputStream drain) throws IOException {
        // Counts are written only for the lists the type has, as the reader
        // expects them.
        drain.write(attribute);
        drain.write(' ');
        drain.write(value);
        drain.write(' ');
        drain.write(type);
        if (type == 1) {
            drain.write(' ');
            drain.write(cas.length);
            for (int i = 0; i < cas.length; i++) {
                drain.write(' ');
                cas[i].writeObject(drain);
            }
        }
        if (type >= 2) {
            drain.write(' ');
            drain.write(principals.length);
            for (int i = 0; i < principals.length; i++) {
                drain.write(' ');
                principals[i].writeObject(drain);
            }
            drain.write(' ');
            drain.write(dirs.length);
            for (int i = 0; i < dirs.length; i++) {
                drain.write(' ');
                dirs[i].writeObject(drain);
            }
        }
        if (type == 3) {
            drain.write(' ');
            drain.write(args.length);
            for (int i = 0; i < args.length; i++) {
                drain.write(' ');
                drain.write(args[i]);
            }
        }
    }

    /**
     * Serializes an object in XML.
     *
     * @param info parent DOM element of the elements representing this
     *        object
     */
    public void toXML(Element info) {
        Document doc = info.getOwnerDocument();
        info.setAttribute("type", TYPES[type]);
        Element temp = doc.createElement("AttrName");
        temp.appendChild(doc.createTextNode(attribute));
        info.appendChild(temp);
        temp = doc.createElement("AttrValue");
        temp.appendChild(doc.createTextNode(value));
        info.appendChild(temp);
        for (int i = 0; i < cas.length; i++) {
            temp = doc.createElement("CA");
            cas[i].toXML(temp);
            info.appendChild(temp);
        }
        for (int i = 0; i < principals.length; i++) {
            temp = doc.createElement(type == 2 ? "Issuer" : "Authority");
            principals[i].toXML(temp);
            info.appendChild(temp);
        }
        for (int i = 0; i < dirs.length; i++) {
            temp = doc.createElement("Directory");
            dirs[i].toXML(temp);
            info.appendChild(temp);
        }
        for (int i = 0; i < args.length; i++) {
            temp = doc.createElement("Argument");
            temp.appendChild(doc.createTextNode(args[i]));
            info.appendChild(temp);
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[attribute=");
        sbuf.append(attribute);
        sbuf.append(",value=");
        sbuf.append(value);
        sbuf.append(",type=");
        sbuf.append(TYPES[type]);
        for (int i = 0; i < cas.length; i++) {
            sbuf.append(",CA=");
            sbuf.append(cas[i].to500String());
        }
        for (int i = 0; i < principals.length; i++) {
            sbuf.append(",");
            sbuf.append(principals[i].paramString());
        }
        for (int i = 0; i < dirs.length; i++) {
            sbuf.append(",");
            sbuf.append(dirs[i].paramString());
        }
        for (int i = 0; i < args.length; i++) {
            sbuf.append(",arg=");
            sbuf.append(args[i]);
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

package lbl.akenti.certs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.ParseException;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.util.Base64;
import lbl.akenti.util.ParsingException;
import lbl.akenti.util.UTCTime;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * AkentiCertificate class extends the {@link Certificate Certificate}
 * class with the fields all signed certificates share:
 * <ul>
 * <li>version, unique id, issuer, validity period,
 * <li>signature and canonicalization algorithm names, signature.
 * </ul>
 * It writes and reads these fields and calls the hooks of its subclasses
 * (doWrite, doRead, doToXML, doFromXML, doToText) for the rest. The
 * signature covers the stream form without the signature (getSignable),
 * whatever form, XML or PEM, the certificate is kept in.
 *
 * @see AkentiCertGenerator
 * @see AkentiCertificateFactory
 */
public abstract class
AkentiCertificate
extends Certificate
{
    /** The only canonicalization: the signed bytes are the stream form. */
    private static final String CANON_ALG = "StreamForm";

    /** Validity of a new certificate: one year. */
    private static final long DEFAULT_VALIDITY = 365L * 24 * 3600 * 1000;

    protected int version;

    private String uniqueID;

    private AkentiIssuer issuer;

    private UTCTime notBefore;

    private UTCTime notAfter;

    private String signatureAlg;

    private String canonAlg;

    // null while unsigned
    private byte[] signature;


    /**
     * Creates an unsigned certificate of the given type with placeholder
     * header fields, valid from now for a year.
     */
    protected
    AkentiCertificate(String type)
    {
        super(type);
        version = 1;
        uniqueID = "NO_ID";
        issuer = new AkentiIssuer();
        notBefore = new UTCTime();
        notAfter = new UTCTime(notBefore, DEFAULT_VALIDITY);
        signatureAlg = "NONE";
        canonAlg = CANON_ALG;
        signature = null;
    }


    /**
     * Creates a certificate from its stream form.
     *
     * @see #readObject
     */
    protected
    AkentiCertificate(AkentiInputStream in)
    throws IOException, ParseException
    {
        super(null);
        readObject(in);
    }


    public int
    getVersion()
    {
        return version;
    }

    void
    setVersion(int version)
    {
        this.version = version;
    }

    public String
    getUniqueID()
    {
        return uniqueID;
    }

    void
    setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    public AkentiIssuer
    getIssuer()
    {
        return issuer;
    }

    void
    setIssuer(AkentiIssuer issuer)
    {
        this.issuer = issuer;
    }

    public UTCTime
    getNotBefore()
    {
        return notBefore;
    }

    void
    setNotBefore(UTCTime notBefore)
    {
        this.notBefore = notBefore;
    }

    public UTCTime
    getNotAfter()
    {
        return notAfter;
    }

    void
    setNotAfter(UTCTime notAfter)
    {
        this.notAfter = notAfter;
    }

    public String
    getSignatureAlg()
    {
        return signatureAlg;
    }

    public String
    getCanonAlg()
    {
        return canonAlg;
    }

    /**
     * Returns the signature, or null if the certificate is unsigned.
     */
    public byte[]
    getSignature()
    {
        return signature;
    }


    /**
     * Returns the stream form of this certificate without the signature:
     * the bytes that are signed.
     */
    public byte[]
    getSignable()
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeSignable(new AkentiOutputStream(baos));
        return baos.toByteArray();
    }


    /**
     * Signs the certificate with the given algorithm, e.g. "MD5withRSA".
     * The algorithm name is part of the signed bytes, so it is set first.
     */
    void
    sign(String alg, PrivateKey key)
    throws IOException, GeneralSecurityException
    {
        signatureAlg = alg;
        Signature sig = Signature.getInstance(alg);
        sig.initSign(key);
        sig.update(getSignable());
        signature = sig.sign();
    }


    /**
     * Verifies the signature with the issuer's public key.
     *
     * @return <tt>true</tt> if the certificate is signed and the signature
     * matches its content; <tt>false</tt> if it is unsigned or does not
     * match.
     */
    public boolean
    verify(PublicKey key)
    throws IOException, GeneralSecurityException
    {
        if ( signature == null ) return false;
        Signature sig = Signature.getInstance(signatureAlg);
        sig.initVerify(key);
        sig.update(getSignable());
        try {
            return sig.verify(signature);
        } catch ( SignatureException ex ) {
            // a malformed signature, e.g. one of the wrong length
            return false;
        }
    }


    /**
     * Writes the type, the header fields and the subclass's fields.
     */
    private void
    writeSignable(AkentiOutputStream drain)
    throws IOException
    {
        // The type comes first, so a reader can choose the class from it.
        drain.write(type);
        drain.write(' ');
        drain.write(version);
        drain.write(' ');
        drain.write(uniqueID);
        drain.write(' ');
        issuer.writeObject(drain);
        drain.write(' ');
        drain.write(notBefore.toString());
        drain.write(' ');
        drain.write(notAfter.toString());
        drain.write(' ');
        drain.write(signatureAlg);
        drain.write(' ');
        drain.write(canonAlg);
        drain.write(' ');
        doWrite(drain);
    }


    /**
     * Writes the certificate: the signable part, then the signature's
     * length and bytes (length 0 when unsigned).
     */
    public void
    writeObject(AkentiOutputStream drain)
    throws IOException
    {
        writeSignable(drain);
        byte[] sig = (signature == null) ? new byte[0] : signature;
        drain.write(' ');
        drain.write(sig.length);
        drain.write(' ');
        drain.write(sig);
    }


    /**
     * Reads the certificate written by writeObject. The type in the stream
     * must be the type of this class.
     */
    protected void
    readObject(AkentiInputStream source)
    throws IOException, ParseException
    {
        String streamType = source.readString();
        if ( !streamType.equals(newInstance().getType()) ) {
            throw new ParsingException("not a " + newInstance().getType()
                                       + " certificate: " + streamType);
        }
        type = streamType;
        // version must be read before doRead, which may depend on it
        version = source.readInt();
        uniqueID = source.readString();
        issuer = new AkentiIssuer(source);
        notBefore = new UTCTime(source.readString());
        notAfter = new UTCTime(source.readString());
        signatureAlg = source.readString();
        canonAlg = source.readString();
        doRead(source);
        byte[] sig = source.readBytes(source.readInt());
        signature = (sig.length == 0) ? null : sig;
    }


    /**
     * Writes the certificate into the supplied element (named after the
     * type, e.g. PolicyCertificate): the header fields, the element
     * &lt;type&gt;CertInfo filled by doToXML, and the signature in base64 if
     * signed.
     */
    public void
    toXML(Element root)
    {
        Document doc = root.getOwnerDocument();
        appendText(root, "Version", Integer.toString(version));
        appendText(root, "UniqueID", uniqueID);
        Element temp = doc.createElement("Issuer");
        issuer.toXML(temp);
        root.appendChild(temp);
        appendText(root, "NotBefore", notBefore.toString());
        appendText(root, "NotAfter", notAfter.toString());
        appendText(root, "SignatureAlgorithm", signatureAlg);
        appendText(root, "CanonicalizationAlgorithm", canonAlg);
        temp = doc.createElement(type + "CertInfo");
        doToXML(temp);
        root.appendChild(temp);
        if ( signature != null ) {
            appendText(root, "Signature", new String(Base64.encode(signature)));
        }
    }


    /**
     * Reads the certificate written by toXML, in the same order.
     */
    protected void
    fromXML(Element root)
    throws ParseException
    {
        Node child = root.getFirstChild();
        try {
            version = Integer.parseInt(getText(child, "Version"));
        } catch ( NumberFormatException ex ) {
            throw new ParsingException("bad Version");
        }
        child = child.getNextSibling();
        uniqueID = getText(child, "UniqueID");
        child = child.getNextSibling();
        issuer = new AkentiIssuer(getElement(child, "Issuer"));
        child = child.getNextSibling();
        notBefore = new UTCTime(getText(child, "NotBefore"));
        child = child.getNextSibling();
        notAfter = new UTCTime(getText(child, "NotAfter"));
        child = child.getNextSibling();
        signatureAlg = getText(child, "SignatureAlgorithm");
        child = child.getNextSibling();
        canonAlg = getText(child, "CanonicalizationAlgorithm");
        child = child.getNextSibling();
        doFromXML(getElement(child, type + "CertInfo"));
        child = child.getNextSibling();
        signature = null;
        if ( child != null ) {
            try {
                signature = Base64.decode(getText(child, "Signature"));
            } catch ( IllegalArgumentException ex ) {
                throw new ParsingException("bad Signature");
            }
            if ( child.getNextSibling() != null ) {
                throw new ParsingException("unexpected "
                                           + child.getNextSibling().getNodeName());
            }
        }
    }


    /**
     * Returns the certificate in readable text: the header fields and the
     * subclass's doToText form.
     */
    public String
    toText()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(type + " Certificate\n");
        sbuf.append("  Version: " + version + "\n");
        sbuf.append("  Unique ID: " + uniqueID + "\n");
        sbuf.append("  Issuer: \n");
        sbuf.append("    Name: " + issuer.getName().to500String() + "\n");
        sbuf.append("    CA: " + issuer.getGuarantor().to500String() + "\n");
        Directory[] dirs = issuer.getIdentityDirs();
        for (int i = 0; i < dirs.length; i++) {
            sbuf.append("    Identity Directory: " + dirs[i] + "\n");
        }
        sbuf.append("  Not Before: " + notBefore + "\n");
        sbuf.append("  Not After: " + notAfter + "\n");
        sbuf.append("  Signature Algorithm: " + signatureAlg + "\n");
        sbuf.append("  Canonicalization Algorithm: " + canonAlg + "\n");
        doToText(sbuf);
        sbuf.append("  Signature: "
                    + (signature == null ? "none (unsigned)"
                       : signature.length + " bytes") + "\n");
        return sbuf.toString();
    }


    /** Writes the subclass's fields; the stream form of doRead. */
    protected abstract void doWrite(AkentiOutputStream drain)
    throws IOException;

    /** Reads the subclass's fields written by doWrite. */
    protected abstract void doRead(AkentiInputStream source)
    throws IOException, ParseException;

    /** Writes the subclass's fields into the &lt;type&gt;CertInfo element. */
    protected abstract void doToXML(Element certInfo);

    /** Reads the subclass's fields from the &lt;type&gt;CertInfo element. */
    protected abstract void doFromXML(Element certInfo)
    throws ParseException;

    /** Appends the subclass's fields in readable text, lines indented. */
    protected abstract void doToText(StringBuffer sbuf);


    private static void
    appendText(Element parent, String tag, String text)
    {
        Document doc = parent.getOwnerDocument();
        Element temp = doc.createElement(tag);
        temp.appendChild(doc.createTextNode(text));
        parent.appendChild(temp);
    }

    private static Element
    getElement(Node node, String tag)
    throws ParsingException
    {
        if ( node == null || !node.getNodeName().equals(tag) ) {
            throw new ParsingException("expecting " + tag);
        }
        return (Element) node;
    }

    /**
     * Returns the text of the element node, which must be named tag.
     *
     * @exception ParsingException if node is not such an element or has no text.
     */
    public static String
    getText(Node node, String tag)
    throws ParsingException
    {
        Node text = getElement(node, tag).getFirstChild();
        if ( text == null || text.getNodeValue() == null ) {
            throw new ParsingException("empty " + tag);
        }
        return text.getNodeValue();
    }
}

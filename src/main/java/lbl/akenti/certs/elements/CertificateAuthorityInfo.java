package lbl.akenti.certs.elements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;

import lbl.akenti.util.Base64;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A certificate authority trusted by a policy: its X.509 certificate
 * chain (the CA's own certificate first), its distinguished name, taken
 * from that certificate, and the identity directories holding the X.509
 * certificates it issued.
 */
public final class CertificateAuthorityInfo extends AkentiObject {

    private X509Certificate[] chain;

    private DistinguishedName dn;

    private Directory[] idDirs;

    /**
     * Constructs this object using an
     * {@link AkentiInputStream}.
     *
     * @param source an input stream from where this object is being read
     * @throws IOException if IO error occurs
     * @throws ParseException if byte stream does not represent this object
     */
    public CertificateAuthorityInfo(AkentiInputStream source)
        throws IOException, ParseException {
        int size = source.readInt();
        if (size <= 0) {
            throw new ParsingException("chain.size = " + size);
        }
        byte[][] ders = new byte[size][];
        for (int i = 0; i < size; i++) {
            ders[i] = source.readBytes(source.readInt());
        }
        setChain(ders);
        idDirs = new Directory[source.readSize()];
        for (int i = 0; i < idDirs.length; i++) {
            idDirs[i] = new Directory(source);
        }
    }

    /**
     * Constructs this object from a DOM element tree: one or more
     * X509Certificate elements holding a certificate in PEM form (base64
     * of the DER, with or without the BEGIN and END lines), then any
     * IdentityDirectory elements.
     *
     * @param ca a DOM element representing the object in XML
     * @throws ParseException if XML represents invalid object
     */
    public CertificateAuthorityInfo(Element ca) throws ParseException {
        ArrayList ders = new ArrayList();
        ArrayList dirs = new ArrayList();
        for (Node child = ca.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            String tag = child.getNodeName();
            if (tag.equals("X509Certificate")) {
                Node text = child.getFirstChild();
                if (text == null || text.getNodeValue() == null) {
                    throw new ParsingException("empty X509Certificate");
                }
                String base64 =
                    text.getNodeValue().replaceAll("-----[^-]*-----", "");
                try {
                    ders.add(Base64.decode(base64));
                } catch (IllegalArgumentException ex) {
                    throw new ParsingException(ex);
                }
            } else if (tag.equals("IdentityDirectory")) {
                dirs.add(new Directory((Element)child));
            } else {
                throw new ParsingException("unexpected " + tag
                                           + " in CertificateAuthority");
            }
        }
        if (ders.size() == 0) {
            throw new ParsingException("no X509Certificate found");
        }
        setChain((byte[][])ders.toArray(new byte[ders.size()][]));
        idDirs = (Directory[])dirs.toArray(new Directory[dirs.size()]);
    }

    private void setChain(byte[][] ders) throws ParsingException {
        chain = new X509Certificate[ders.length];
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < ders.length; i++) {
                chain[i] = (X509Certificate)
                    cf.generateCertificate(new ByteArrayInputStream(ders[i]));
            }
        } catch (CertificateException ex) {
            throw new ParsingException(ex);
        }
        // the same name form as the issuers read from X.509 certificates
        dn = new DistinguishedName(chain[0].getSubjectDN());
    }

    /**
     * Accesses the certificate chain; the CA's own certificate is first.
     *
     * @return array of X.509 certificates
     */
    public X509Certificate[] getChain() {
        return chain;
    }

    /**
     * Accesses the CA's name, the subject of its certificate.
     *
     * @return the distinguished name
     */
    public DistinguishedName getDistinguishedName() {
        return dn;
    }

    /**
     * Accesses the directories holding the certificates the CA issued.
     *
     * @return array of directories, maybe empty
     */
    public Directory[] getIdentityDirectories() {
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
        drain.write(chain.length);
        for (int i = 0; i < chain.length; i++) {
            byte[] der = getEncoded(chain[i]);
            drain.write(' ');
            drain.write(der.length);
            drain.write(' ');
            drain.write(der);
        }
        drain.write(' ');
        drain.write(idDirs.length);
        for (int i = 0; i < idDirs.length; i++) {
            drain.write(' ');
            idDirs[i].writeObject(drain);
        }
    }

    /**
     * Serializes an object in XML, the certificates in PEM form.
     *
     * @param ca parent DOM element of the elements representing this
     *        object
     */
    public void toXML(Element ca) {
        Document doc = ca.getOwnerDocument();
        for (int i = 0; i < chain.length; i++) {
            String pem = "\n-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder(64, new byte[] {'\n'})
                    .encodeToString(getEncoded(chain[i]))
                + "\n-----END CERTIFICATE-----\n";
            Element temp = doc.createElement("X509Certificate");
            temp.appendChild(doc.createTextNode(pem));
            ca.appendChild(temp);
        }
        for (int i = 0; i < idDirs.length; i++) {
            Element temp = doc.createElement("IdentityDirectory");
            idDirs[i].toXML(temp);
            ca.appendChild(temp);
        }
    }

    private static byte[] getEncoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (CertificateException ex) {
            // the certificate was decoded from these bytes
            throw new RuntimeException(ex);
        }
    }

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public String paramString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[dn=");
        sbuf.append(dn.to500String());
        sbuf.append(",chain.length=");
        sbuf.append(chain.length);
        for (int i = 0; i < idDirs.length; i++) {
            sbuf.append(",");
            sbuf.append(idDirs[i].paramString());
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}

/*
 * Converts certificates between bytes and objects in two encodings. Reading first pulls the whole
 * input into a byte array, then initCert picks the decoder from the encoding name. Both decoders
 * choose the concrete class through newCertificate, which matches a type name against the static
 * prototypes, and then let that blank certificate fill itself through its own fromXML or
 * readObject. Writing builds the XML document or the PEM text from the certificate's toXML or
 * writeObject output. All methods are static, and the shared instance holds no state.
 */
package lbl.akenti.certs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.text.ParseException;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.util.Base64;
import lbl.akenti.util.ParsingException;
import lbl.akenti.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes certificates in their two encodings:
 * <ul>
 * <li>"XML": a document whose root element is named after the type,
 * e.g. &lt;PolicyCertificate&gt; (see {@link AkentiCertificate#toXML}),
 * <li>"PEM": the base64 of the stream form between
 * "-----BEGIN &lt;TYPE&gt; CERTIFICATE-----" and "-----END ...-----" lines;
 * the stream starts with the type, which selects the class.
 * </ul>
 * A <tt>null</tt> encoding reads XML, then PEM if that fails, and writes XML.
 */
public final class
AkentiCertificateFactory
{
    private static final AkentiCertificateFactory instance = new AkentiCertificateFactory();

    // one blank certificate of each type; newInstance() makes the copies
    private static final Certificate[] prototypes = {
        new AttributeCertificate(), new UseCondCertificate(),
        new PolicyCertificate(), new CapabilityCertificate()
    };

    private
    AkentiCertificateFactory()
    {
    }

    public static AkentiCertificateFactory
    getInstance()
    {
        return instance;
    }


    public static AkentiCertificate
    initCertFromFile(String encType, String fileName)
    throws IOException, ParseException
    {
        // readAll closes the file before parsing starts, so a parse failure leaves no stream open.
        return initCert(encType, readAll(new FileInputStream(fileName)));
    }

    public static AkentiCertificate
    initCertFromURL(String encType, URL url)
    throws IOException, ParseException
    {
        // The URL stream is read fully and closed by readAll before any decoding.
        return initCert(encType, readAll(url.openStream()));
    }


    /**
     * Writes the certificate in the given encoding, "XML" (also for
     * <tt>null</tt>) or "PEM".
     *
     * @exception CertificateException if the encoding is unknown.
     */
    public static void
    writeCertToStream(String format, AkentiCertificate cert, OutputStream out)
    throws IOException, CertificateException
    {
        // The root tag is the type plus "Certificate", e.g. "Policy" gives "PolicyCertificate";
        // fromXML strips that suffix to find the class again.
        if ( format == null || format.equals("XML") ) {
            Document doc = XMLUtil.newDocument();
            Element root = doc.createElement(cert.getType() + "Certificate");
            doc.appendChild(root);
            cert.toXML(root);
            XMLUtil.writeDocument(doc, out);
        } else if ( format.equals("PEM") ) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cert.writeObject(new AkentiOutputStream(baos));
            // The same label closes both lines, e.g. "POLICY CERTIFICATE-----\n" yields
            // "-----BEGIN POLICY CERTIFICATE-----" and "-----END POLICY CERTIFICATE-----".
            String label = cert.getType().toUpperCase() + " CERTIFICATE-----\n";
            // The MIME encoder breaks the base64 into 64-character lines with no trailing
            // separator, hence the "\n" before the END line.
            String pem = "-----BEGIN " + label
                + java.util.Base64.getMimeEncoder(64, new byte[] { '\n' })
                      .encodeToString(baos.toByteArray())
                + "\n-----END " + label;
            // Labels and base64 are ASCII only, so US-ASCII encodes every character.
            out.write(pem.getBytes("US-ASCII"));
            out.flush();
        } else {
            throw new CertificateException("unknown certificate encoding " + format);
        }
    }

    /**
     * Writes the certificate to a file, see {@link #writeCertToStream}. The
     * file is left alone if the certificate cannot be encoded.
     */
    public static void
    writeCertToFile(String encType, AkentiCertificate cert, String fileName)
    throws IOException, CertificateException
    {
        // Encoding goes to memory first because opening a FileOutputStream truncates an existing
        // file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeCertToStream(encType, cert, baos);
        OutputStream out = new FileOutputStream(fileName);
        try {
            baos.writeTo(out);
        } finally {
            out.close();
        }
    }


    private static AkentiCertificate
    initCert(String encType, byte[] data)
    throws IOException, ParseException
    {
        // Only a ParseException from the XML attempt leads to the PEM attempt; an IOException from
        // XML reading propagates at once.
        if ( encType == null ) {
            try {
                return fromXML(data);
            } catch ( ParseException xmlEx ) {
                try {
                    return fromPEM(data);
                } catch ( ParseException pemEx ) {
                    throw new ParsingException("neither XML (" + xmlEx.getMessage()
                                               + ") nor PEM (" + pemEx.getMessage() + ")");
                }
            }
        } else if ( encType.equals("XML") ) {
            return fromXML(data);
        } else if ( encType.equals("PEM") ) {
            return fromPEM(data);
        }
        // Names are compared case-sensitively, so "xml" or "pem" end up here.
        throw new ParsingException("unknown certificate encoding " + encType);
    }

    private static AkentiCertificate
    fromXML(byte[] data)
    throws IOException, ParseException
    {
        Element root = XMLUtil.readDocument(new ByteArrayInputStream(data)).getDocumentElement();
        String tag = root.getNodeName();
        if ( !tag.endsWith("Certificate") ) {
            throw new ParsingException("not a certificate: " + tag);
        }
        // "Certificate" is 11 characters, so "PolicyCertificate" becomes the type "Policy".
        AkentiCertificate cert = newCertificate(tag.substring(0, tag.length() - "Certificate".length()));
        cert.fromXML(root);
        return cert;
    }

    private static AkentiCertificate
    fromPEM(byte[] data)
    throws IOException, ParseException
    {
        String text = new String(data, "US-ASCII");
        // Adding 11 skips "-----BEGIN " so the next "-----" is the one closing the BEGIN line;
        // adding 5 skips those dashes. For "-----BEGIN X-----\nAAAA\n-----END X-----", start is 12
        // and the body passed to decode is "\nAAAA\n".
        int begin = text.indexOf("-----BEGIN ");
        int start = (begin < 0) ? -1 : text.indexOf("-----", begin + 11);
        int end = (start < 0) ? -1 : text.indexOf("-----END ", start + 5);
        // A missing marker yields -1, which is carried into every later index, so this single
        // check covers all three.
        if ( end < 0 ) {
            throw new ParsingException("no BEGIN and END lines");
        }
        byte[] streamForm;
        try {
            streamForm = Base64.decode(text.substring(start + 5, end));
        } catch ( IllegalArgumentException ex ) {
            throw new ParsingException("bad base64");
        }
        // The type comes from a separate stream over the same bytes, because readObject reads and
        // checks the type itself and must start at the beginning; the label text in the BEGIN line
        // plays no part.
        String type = new AkentiInputStream(new ByteArrayInputStream(streamForm)).readString();
        AkentiCertificate cert = newCertificate(type);
        cert.readObject(new AkentiInputStream(new ByteArrayInputStream(streamForm)));
        return cert;
    }

    private static AkentiCertificate
    newCertificate(String type)
    throws ParsingException
    {
        // The first prototype whose type matches wins, and newInstance gives a fresh blank
        // certificate of its class, e.g. a new PolicyCertificate for "Policy".
        for ( int i = 0; i < prototypes.length; i++ ) {
            if ( prototypes[i].getType().equals(type) ) {
                return (AkentiCertificate) prototypes[i].newInstance();
            }
        }
        throw new ParsingException("unknown certificate type " + type);
    }

    private static byte[]
    readAll(InputStream in)
    throws IOException
    {
        try {
            // The finally clause closes the stream whether or not reading succeeds.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}

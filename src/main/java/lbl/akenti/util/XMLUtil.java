/*
 * Wraps JAXP for DOM documents. They are built with a default DocumentBuilder, parsed with
 * whitespace-only text removed, and written back out through an identity Transformer. Builder and
 * transform errors become IOException, and parse errors become ParsingException.
 */
package lbl.akenti.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reading and writing of DOM documents.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * A new factory and builder are made on every call, so no parser is shared between callers.
     */
    private static DocumentBuilder builder() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public static Document newDocument() throws IOException {
        return builder().newDocument();
    }

    /**
     * Parses a document and drops its whitespace-only text, so that elements of an indented,
     * hand-edited file can be read by position.
     */
    public static Document readDocument(InputStream in) throws IOException, ParsingException {
        try {
            DocumentBuilder builder = builder();
            // Errors reach the caller as exceptions only, without the parser's own printout.
            builder.setErrorHandler(new DefaultHandler());
            Document doc = builder.parse(in);
            dropWhitespace(doc.getDocumentElement());
            return doc;
        } catch (SAXException ex) {
            throw new ParsingException(ex);
        }
    }

    /**
     * Walks the tree depth-first. The next sibling is read before a child may be removed, because
     * removal cuts that child out of the sibling chain. Text such as <A> x </A> stays, since only
     * all-whitespace text nodes are dropped.
     */
    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE
                && child.getNodeValue().trim().length() == 0) {
                node.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }

    /** Writes the document indented, in UTF-8, with its XML declaration. */
    public static void writeDocument(Document doc, OutputStream out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // An unrecognised output property in a namespace is ignored by a JAXP transformer, so
            // on other transformers this only loses the indent width.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(out));
            // The stream is flushed but left open for the caller to close.
            out.flush();
        } catch (TransformerException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}

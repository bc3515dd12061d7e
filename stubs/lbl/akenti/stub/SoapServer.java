package lbl.akenti.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import lbl.akenti.messaging.AkentiRequests;
import lbl.akenti.messaging.AkentiResponse;
import lbl.akenti.messaging.AkentiResponses;
import lbl.akenti.policyEngine.impl.AkentiEngine;
import lbl.akenti.protocolHandler.LocalProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;
import lbl.akenti.util.LDAPSearchUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stand-in for the server of the Remote* commands, which is not part of this code. It loads a
 * config file (as the engine does: AkentiEngine.init) and listens on this machine's loopback
 * address at the config's AkentiPort (8443 with SslMode on, else 8444, as the Remote* tools
 * compute it; plain HTTP either way). Each POST holds the SOAP request that RemoteProtocolHandler
 * sends: Envelope, Body, method element ns1:AkentiRequests, and one ns1:&lt;RequestClass&gt; wrapper
 * per request around the request's JAXB element (AkentiMessagingSerializer.marshall). The
 * stand-in puts those elements into an AkentiRequests document, has this project's
 * LocalProtocolHandler process them, and answers (text/xml, with Content-Length) with a SOAP
 * envelope whose method response returns the AkentiResponses as an untyped
 * &lt;akp:AkentiResponses&gt; element: the name under which RemoteProtocolHandler registered its
 * deserializer. Any failure is answered with a SOAP fault (HTTP 500).
 * <p>
 * Start: <code>java lbl.akenti.stub.SoapServer -F conf.txt</code>; stop it with Ctrl-C. Tests
 * call {@link #start(String, int)} and stop the returned server.
 */
public class SoapServer implements HttpHandler {
    static final String NS = "http://dsd.lbl.gov/Akenti/2004/05/AkentiProtocol";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    public static void main(String[] args) {
        String confFileName = null;
        boolean help = false;
        try {
            ArgumentParser parser = new ArgumentParser(args);
            parser.parseArgumentTokens(new char[] {'F', 'h'});
            confFileName = parser.getOptionArg('F');
            help = parser.getOption('h');
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
        if (help || confFileName == null || confFileName.equals("")) {
            System.err.println("usage: SoapServer -F conf.txt");
            System.exit(2);
        }
        try {
            ConfFileParser.loadFromFile(confFileName);
            Properties props = System.getProperties();
            String port = props.getProperty("AkentiPort",
                props.getProperty("SslMode", "off").equals("on") ? "8443" : "8444");
            HttpServer server = start(confFileName, Integer.parseInt(port));
            System.err.println("serving http://localhost:" + server.getAddress().getPort() + "/");
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Initialises the engine from the config file and serves on the loopback port (0: a free
     * one, see getAddress()). Stop it with stop(0).
     */
    public static HttpServer start(String confFileName, int port) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (!AkentiEngine.init(confFileName, sb)) {
            throw new IOException(sb.toString());
        }
        LDAPSearchUtil.init();
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SoapServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Document answer;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());

            // Body > ns1:AkentiRequests > ns1:<RequestClass> > the request element
            Element method = firstChild(firstChild(request.getDocumentElement(), ENV, "Body"),
                                        null, null);
            Document doc = dbf.newDocumentBuilder().newDocument();
            Element requests = doc.createElementNS(NS, "AkentiRequests");
            doc.appendChild(requests);
            for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    requests.appendChild(doc.importNode(firstChild((Element) n, null, null), true));
                }
            }
            AkentiResponse[] responses = new LocalProtocolHandler().process(
                new AkentiRequests(requests).toAkentiRequestsArray());

            answer = envelope(dbf);
            Element response = answer.createElementNS(NS, "ns1:AkentiRequestsResponse");
            response.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ns1", NS);
            response.setAttributeNS(ENV, "SOAP-ENV:encodingStyle", ENC);
            body(answer).appendChild(response);
            new AkentiResponses(responses).toElement(response);
            Element ret = firstChild(response, null, null);
            answer.renameNode(ret, NS, "akp:AkentiResponses");
            ret.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:akp", NS);
        } catch (Exception ex) {
            ex.printStackTrace();
            code = 500;
            try {
                answer = envelope(DocumentBuilderFactory.newInstance());
            } catch (Exception ex2) {
                throw new IOException(ex2.toString());
            }
            Element fault = answer.createElementNS(ENV, "SOAP-ENV:Fault");
            body(answer).appendChild(fault);
            fault.appendChild(answer.createElement("faultcode")).
                appendChild(answer.createTextNode("SOAP-ENV:Server"));
            fault.appendChild(answer.createElement("faultstring")).
                appendChild(answer.createTextNode(String.valueOf(ex)));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(answer), new StreamResult(bytes));
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.size());
        OutputStream out = exchange.getResponseBody();
        bytes.writeTo(out);
        out.close();
    }

    /** A document holding SOAP-ENV:Envelope with an empty SOAP-ENV:Body. */
    private static Document envelope(DocumentBuilderFactory dbf) throws Exception {
        Document doc = dbf.newDocumentBuilder().newDocument();
        Element env = doc.createElementNS(ENV, "SOAP-ENV:Envelope");
        env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:SOAP-ENV", ENV);
        doc.appendChild(env);
        env.appendChild(doc.createElementNS(ENV, "SOAP-ENV:Body"));
        return doc;
    }

    private static Element body(Document doc) {
        return firstChild(doc.getDocumentElement(), ENV, "Body");
    }

    /** The first child element, or the first with that namespace and local name. */
    private static Element firstChild(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null
                || (name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element " + (name == null ? "" : name)
                                           + " in " + parent.getNodeName());
    }
}

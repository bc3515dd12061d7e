package lbl.akenti.protocolHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.ParseException;

import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.messaging.AkentiRequest;
import lbl.akenti.messaging.AkentiResponses;
import lbl.akenti.messaging.Util;
import lbl.akenti.util.XMLUtil;

import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles marshalling/unmarshalling of AkentiRequests/AkentiResponses to/from SOAP responses.
 */
public class AkentiMessagingSerializer implements Serializer, Deserializer {
  private static boolean DEBUG = false;

  public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context,
		       Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
    throws IllegalArgumentException, IOException {

    try {
      AkentiRequest request = (AkentiRequest)src;
      AkentiRequestType type = request.toJAXBImpl(true);

      if(DEBUG)
	Util.marshal(type,System.err);

      /* marshal into a buffer, then copy it into the sink wrapped in an element named after the request class */
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Util.marshal(type,baos);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      // Only the first line is dropped as the XML declaration, so the marshalled output must put
      // the declaration alone on that line. The bytes are decoded as UTF-8, the marshaller's
      // encoding.
      BufferedReader reader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));

      /* Swallow the XML declaration */
      reader.readLine();

      String className = request.getClass().getName();
      // Strips the package prefix, so lbl.akenti.messaging.CheckPolicyRequest becomes
      // CheckPolicyRequest. A request class in any other package gets a wrong element name or an
      // exception from substring.
      className = className.substring("lbl.akenti.messaging.".length());

      // The ns1 prefix is written literally and is not resolved through nsStack.
      sink.write("<ns1:"+className+">\n");

      String line;
      while((line = reader.readLine()) != null) {
	sink.write(line+"\n");
      }
      sink.write("</ns1:"+className+">");
      sink.flush();
    }
    catch(Exception ex) {
      if(DEBUG)
	ex.printStackTrace();
      // Any failure, including src not being an AkentiRequest, surfaces as
      // IllegalArgumentException carrying only the message.
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Return a JavaBean of type AkentiResponses unmarshalled from SOAP message
   */
  public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src,
			 XMLJavaMappingRegistry xjmr, SOAPContext ctx)
    throws IllegalArgumentException {
    // Only IOException and ParseException become IllegalArgumentException here. A src that is not
    // an Element fails with ClassCastException.
    try {
      if(DEBUG)
	XMLUtil.writeDocument(((org.w3c.dom.Element)src).getOwnerDocument(),System.err);
      AkentiResponses responses = new AkentiResponses((org.w3c.dom.Element)src);
      return new Bean(AkentiResponses.class, responses);
    }
    catch(IOException ex) {
      if(DEBUG)
	ex.printStackTrace();
      throw new IllegalArgumentException(ex.getMessage());
    }
    catch(ParseException ex) {
      if(DEBUG)
	ex.printStackTrace();
      throw new IllegalArgumentException(ex.getMessage());
    }
  }
}

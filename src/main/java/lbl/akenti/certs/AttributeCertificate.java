package lbl.akenti.certs;

import java.io.IOException;
import java.text.ParseException;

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
 * AttributeCertificate class extends the {@link AkentiCertificate AkentiCertificate}
 * class to provide two basic functions: 
 * <ul>
 * <li>The AttributeCertificate class represents Attribute Certificates
 * in memory.
 * <li>The AttributeCertificate class provides mechanisms for writing
 * Attribute Certificates to streams and XML and
 * reading them back from streams and XML.
 * </ul>
 *
 * @see     CapabilityCertificate
 */

public final class 
AttributeCertificate 
extends AkentiCertificate
{

    // principal as Subject
    private AkentiPrincipal principal;
    
    // attribute: the name of this value pair
    private String          attribute;
    
    // value: the value of this name pair
    private String          value;
    
    // the condition for this value pair
    private Condition       condition;
        
    
    /**
     * Creates an attribute certificate.
     */
    public 
    AttributeCertificate()
    {
        // Placeholder name and value keep getHashString, doWrite and doToXML from meeting null
        // strings before the setters run. A null condition is written as a false flag and left out
        // of the XML.
        super("Attribute");
        principal = new AkentiPrincipal();
        attribute= "NO_NAME";
        value = "NO_VALUE";
        condition = null;
    }
    
        
    /**
     * Creates an attribute certificate from the data in an akenti
     * certificate stream.
     *
     * @param in The source of the data for this certificate.
     * @exception IOException is thrown if there is a problem in
     * reading from the stream.
     * @exception ParseException is thrown if the stream cannot be
     * parsed correctly or is not compliant with the chosen
     * canonicalization scheme.
     * @see #readObject
     */
    public 
    AttributeCertificate(AkentiInputStream in)
    throws IOException, ParseException
    {
        // These fields have no initializers, so any values the superclass constructor assigns
        // through overridden methods are not reset after super returns.
        super(in);
    }

    
    /**
     * Sets the principal for this attribute certificate to the
     * supplied value
     *
     * @param principal The value against which to set or the field
     * for this attribute certificate.
     * @exception IllegalArgumentException is thrown if the supplied parameter is <tt>null</tt>.
     * @see #getPrincipal
     */
    void
    setPrincipal(AkentiPrincipal principal)
    {
        // Rejecting null lets getHashString, doWrite and doToXML dereference principal without
        // checks.
        if ( principal == null ) throw new IllegalArgumentException();
        this.principal = principal;
    }
    
    
    /**
     * Returns the principal for this attribute certificate
     *
     * @see #setPrincipal
     */
    public AkentiPrincipal
    getPrincipal()
    {
        return principal;
    }

    
    /**
     * Sets the attribute name field for this name value pair to the
     * supplied value
     *
     * @param attribute The value against which to set or the field
     * for this attribute certificate.
     * @exception IllegalArgumentException is thrown if the supplied parameter is zero length.
     * @see #getAttribute
     */
    void
    setAttribute(String attribute)
    {
        // A null argument fails on length() with NullPointerException. An empty name is rejected,
        // so the setter never stores "".
        if ( attribute.length() == 0 ) throw new IllegalArgumentException();
        this.attribute = attribute;
    }
    
    
    /**
     * Returns the attribute name for this attribute certificate
     *
     * @see #getValue
     */
    public String
    getAttribute()
    {
        return attribute;
    }
    
    
    /**
     * Sets the value field for this name value pair to the
     * supplied value
     *
     * @param value Value against which to  set or the field
     * for this attribute certificate.
     * @exception IllegalArgumentException is thrown if the supplied parameter is zero length.
     * @see #getValue
     */
    void
    setValue(String value)
    {
        // Same rule as setAttribute: a null argument fails on length(), and an empty value is
        // rejected.
        if ( value.length() == 0 ) throw new IllegalArgumentException();
        this.value = value;
    }
    
    
    /**
     * Returns the value for this attribute certificate
     *
     * @see #setValue
     */
    public String
    getValue()
    {
        return value;
    }
    

    /**
     * Returns true if this certificate contains an attribute
     * value condition and false else.
     *
     * @see #getCondition
     */
    public boolean containsCondition() {
        // A null condition is the only marker for "no condition". doWrite writes a false flag for
        // it and doToXML omits the Condition element.
        return condition != null;
    }

    
    /**
     * Sets the condition field for this attribute certificate to the
     * supplied value
     *
     * @param condition The value against which to set or the field
     * for this attribute certificate.
     * @exception IllegalArgumentException is thrown if the supplied parameter is <tt>null</tt>.
     * @see #getCondition
     */
    void
    setCondition(Condition condition)
    {
        // Null is refused, so this setter cannot clear a condition. Only doRead resets it to null.
        if ( condition == null ) throw new IllegalArgumentException();
        this.condition = condition;
    }
    
    
    /**
     * Returns the attribute condition for this attribute certificate
     *
     * @see #setCondition
     */
    public Condition
    getCondition()
    {
        return condition;
    }

    
    /**
     * A convenience method. equivalent to
     * someattributecert.getCondition().getAttributeInfos(). Returns
     * the list of AttributeInfos associated with this certificates
     * contition object.
     *
     * @see Condition#getAttributeInfos
     */
    public AttributeInfo[]
    getAttributeInfos()
    {
        // Throws NullPointerException when containsCondition() is false, so callers must check
        // first, as doToText does.
        return condition.getAttributeInfos();
    }
    
    
    /**
     * A convenience method. equivalent to
     * someattributecert.getCondition().getConstraint(). Returns
     * the string representation of the boolean predicate expression
     * associated with this certificates condition object.
     *
     * @see Condition#getConstraint
     */
    public String
    getConstraint()
    {
        // Same precondition as getAttributeInfos: a condition must be present.
        return condition.getConstraint();
    }
    

    /**
     * Returns a string suitable as a filename for storing this
     * certificate with a set of AtttributeCertificates
     */
    public String
    getHashString()
    {
        // The parts are joined with no separator. For the same principal, attribute "ab" with
        // value "c" and attribute "a" with value "bc" both give "...abc".
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(principal.getName().to500String());
        sbuf.append(principal.getGuarantor().to500String());
        sbuf.append(attribute);
        sbuf.append(value);
        return sbuf.toString();
    }
    
    protected Certificate
    newInstance()
    {
        // Factory for the base class. It returns a blank certificate with placeholder fields.
        return new AttributeCertificate();
    }

    
    /**
     * Writes the certificate's value and condition portions into the supplied output stream
     *
     * Protected member function used by AkentiCertificate
     */
    protected void
    doWrite(AkentiOutputStream drain)
    throws IOException
    {
        // Field order is principal, attribute, value, condition flag, then the optional condition.
        // doRead reads in exactly this order, so the two must change together.
        principal.writeObject(drain);
        drain.write(' ');
        drain.write(attribute);
        drain.write(' ');
        drain.write(value);
        // The flag is always written so the reader knows whether a Condition follows.
        boolean haveCondition = condition != null;
        drain.write(' ');
        drain.write(haveCondition);
        if ( haveCondition ) {
            drain.write(' ');
            condition.writeObject(drain);
        }
    }
    
    /**
     * Reads attribute certificate's value and condition portions
     * from a specified Akenti input stream
     *
     * Protected member function used by AkentiCertificate
     */
    protected void
    doRead(AkentiInputStream source)
    throws IOException, ParseException
    {
        // Cleared first so a reused instance does not keep an old condition when the stream's flag
        // is false.
        condition = null;
        // 1: principal
        principal = new AkentiPrincipal(source);
        
        // 2: attribute
        attribute = source.readString();
        
        // 3: value
        value = source.readString();
        
        // 4: condition
        boolean haveCondition = source.readBoolean();
        if ( haveCondition ) condition = new Condition(source);
    }
    
    /**
     * Creates a DOM document for this attribute certificate.
     *
     * Protected member function used by AkentiCertificate
     */
    protected void
    doToXML(Element attrCertInfo)
    {
        Document doc = attrCertInfo.getOwnerDocument();
        
        // doFromXML reads children by position, not by tag name. The order SubjectAndCA, AttrName,
        // AttrValue, Condition must stay as written here.
        Element temp = doc.createElement("SubjectAndCA");
        principal.toXML(temp);
        attrCertInfo.appendChild(temp);
        
        temp = doc.createElement("AttrName");
        temp.appendChild(doc.createTextNode(attribute));
        attrCertInfo.appendChild(temp);
        
        temp = doc.createElement("AttrValue");
        temp.appendChild(doc.createTextNode(value));
        attrCertInfo.appendChild(temp);
            
        
        if (condition!=null){
            temp = doc.createElement("Condition");
            condition.toXML(temp);
            attrCertInfo.appendChild(temp);
        }
    }  
    
  /**
     * Loads the this attribute certificate with the data retreived
     * from the supplied XML document.
     * <p>
     * The contents of these documents are
     * usally loaded into a DOM document using an XML parser.
     *
     *
     * Protected member used by {@link #fromXML(Element) fromXML}.
     * <p>
     *
     * @param attrCertInfo The DOM element containing an XML representation of the
     * certificate to be parsed
     * @exception ParseException is thrown if the element is not a valid
     * attribute certificate representation
     */

    
    protected void
    doFromXML(Element attrCertInfo)
    throws ParseException
    {
        // Parsing is positional. Any non-element node first, such as whitespace text, is rejected.
        Node child = attrCertInfo.getFirstChild();
        Node temp;
        
        if (child==null || child.getNodeType() != Node.ELEMENT_NODE){
            throw new ParsingException();
        }
        
        // The tag name of the first element is not checked; only its position counts.
        principal = new AkentiPrincipal((Element)child);
        
        child = child.getNextSibling();
        if (child == null || child.getNodeType() != Node.ELEMENT_NODE){
            throw new ParsingException();
        }
        
        // The attribute is the first child's node value. An empty AttrName element has no child
        // and is rejected.
        temp=child.getFirstChild();
        if (temp==null){
            throw new ParsingException();
        }
        if ((attribute=temp.getNodeValue())==null){
            throw new ParsingException();
        }
        
        
        child = child.getNextSibling();
        if (child == null || (temp = child.getFirstChild())==null){
            throw new ParsingException();
        }
        if ((value = temp.getNodeValue())==null){
            throw new ParsingException();
        }
        
        
        child = child.getNextSibling();
        // No fourth node means the certificate has no condition.
        if (child == null) return;
        
        if (child.getNodeType() != Node.ELEMENT_NODE){
            throw new ParsingException();
        }
        
        condition = new Condition((Element)child);
    }
    
    
    /**
     * A utility method to print the contents of this certificate in
     * a semi-human-readable format
     *
     * Protected member function used by AkentiCertificate
     */
    protected void
    doToText(StringBuffer sbuf)
    {
        // Type codes select the extra detail: 1 lists CAs; 2 lists issuers and attribute
        // directories; 3 lists authorities, authority directories and arguments.
        sbuf.append("  Subject: \n");
        sbuf.append("    Name: "+getPrincipal().getName()+"\n");
        sbuf.append("    CA: "+getPrincipal().getGuarantor()+"\n");
        
        sbuf.append("  AttributeValuePair: \n");
        sbuf.append("    "+getAttribute()+" = "+getValue()+"\n");
        
        if (containsCondition()){
            sbuf.append ("  Condition: \n");
            sbuf.append ("    Constraint: "+getConstraint()+"\n");
            sbuf.append ("    Atribute Infos: \n");
            AttributeInfo[] ais=getAttributeInfos();
            for (int i=0; i<ais.length;i++){
                sbuf.append ("    "+ais[i].getAttribute()+" = "+ais[i].getValue());
                // getType() is used directly as an index into AttributeInfo.TYPES.
                sbuf.append (", type = "+AttributeInfo.TYPES[ais[i].getType()]+"\n");
                if (ais[i].getType()==1){
                    DistinguishedName[] cas = ais[i].getCAs();
                    for (int j = 0; j < cas.length; j++){
                        sbuf.append ("      CA: "+cas[j]+"\n");
                    }
                } else if (ais[i].getType() == 2 ||
                        ais[i].getType() == 3){
                    AkentiPrincipal[] ap = null;
                    if (ais[i].getType() == 2){
                        ap = ais[i].getIssuers();
                    } else {
                        ap = ais[i].getAuthorities();
                    }
                    for (int j = 0; j < ap.length;j++){
                        sbuf.append ("      Name: "+ap[j].getName()+"\n");
                        sbuf.append ("      CA: "+ap[j].getGuarantor()+"\n");
                    }
                    
                    Directory[] dirs = ais[i].getDirectories();
                    if (dirs.length != 0){
                        if (ais[i].getType() == 2){
                            sbuf.append("      Attribute Directories:\n");
                        } else {
                            sbuf.append("      Authority Directories:\n");
                        }
                        for (int k = 0; k < dirs.length; k++){
                            sbuf.append("      "+dirs[k].toString()+"\n");
                        }
                    }
                    
                    if (ais[i].getType() == 3){
                        String[] args=ais[i].getArguments();
                        if (args.length!=0){
                            sbuf.append("      Arguments:\n");
                            for (int k=0;k<args.length;k++){
                                sbuf.append("        "+args[k]+"\n");
                            }
                        }
                    }
                }
            }
        }
    }
}

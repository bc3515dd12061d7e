package lbl.akenti.certs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.certs.elements.ConditionalActions;
import lbl.akenti.certs.elements.DistinguishedName;
import lbl.akenti.util.Base64;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

	/**
     * CapabilityCertificate class extends the {@link AkentiCertificate
     * AkentiCertificate} class to provide two basic functions:
     * <ul>
     * <li> The CapabilityCertificate class represents Capability
     * Certificates in memory.
     * <li> Methods for writing the certificate to a stream or XML and
     * for reading it back from a stream or XML.
     * </ul>
	 * 
     * @see     AttributeCertificate
     */
    public final class
    CapabilityCertificate
    extends AkentiCertificate
    {
        
        // resource: the resource name
        private String          resource;
        
        // Subject:
        private AkentiPrincipal principal;
        
        // Public Key
        private PublicKey       publicKey;
        
        // unconditional actions : action names granted over the resource
        private String[]           unConditionalActions;
        
        // Conditional Actions: granted based on conditions.
        private ConditionalActions[] conditionalActions;
        
        
        /**
         * Creates a Captability certificate with only the type field set
         * to Capability.
         *
         * @see     CapabilityCertGenerator
         */
        public
        CapabilityCertificate()
        {
            // A single placeholder action keeps a blank certificate from having no actions at all,
            // which doRead and doFromXML reject. publicKey stays null until setPublicKey, yet
            // doToXML and version-2 doWrite encode it.
            super("Capability");
            principal              = new AkentiPrincipal();
            resource               = "NO_RESOURCE";
            unConditionalActions   = new String[] { "NO_ACTION" };
            conditionalActions     = new ConditionalActions[0];
        }
        
        
        /**
         * Creates a Capability certificate from the data in an akenti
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
        CapabilityCertificate(AkentiInputStream in)
        throws IOException, ParseException
        {
            // These fields have no initializers, so values assigned through overridden methods
            // during super(in) are not reset afterwards.
            super(in);
        }
        

        /**
         * Returns a string suitable as a filename for storing this
         * certificate with a set of CapabilityCertificates
         */
        public String
        getHashString()
        {
            // Built from resource, subject name and guarantor only, with no separators. Actions
            // are not included, so certificates that differ only in actions give the same string.
            StringBuffer sbuf = new StringBuffer(resource);
            sbuf.append(principal.getName().to500String());
            sbuf.append(principal.getGuarantor().to500String());
            return sbuf.toString();
        }
        
        
        /**
         * Sets the resource name for this capability cert
         *
         * @param resource The value against which to compare or the
         * resource field for this capability certificate.
         * @see #getResource
         */
        void
        setResource(String resource)
        {
            this.resource=resource;
        }
        
        
        /**
         * gets the resource name for this capability cert
         * @see #setResource
         */
        public String
        getResource()
        {
            return resource;
        }
        
        
        /**
         * Sets the principal for this CapabilityCertificate
         *
         * @param principal The value to which to set the principal.
         */
        void
        setPrincipal(AkentiPrincipal principal)
        {
            this.principal=principal;
        }
        
        
        /**
         * gets the principal for this CapabilityCertificate
         * @see #setPrincipal
         */
        public AkentiPrincipal
        getPrincipal()
        {
            return principal;
        }
        
        
        /**
         * Sets the public key for this capability certificate
         *
         * @param publicKey The public key for this capability certificate.
         * @see #getPublicKey
         */
        void
        setPublicKey(PublicKey publicKey)
        {
            this.publicKey=publicKey;
        }
        

        /**
         * gets the public key of this capability certificate
         *
         * @see #setPublicKey
         */
        public PublicKey
        getPublicKey()
        {
            return publicKey;
        }
        
         
        /**
         * Sets the un-conditional actions for this capability cert.
         *
         * @param unConditionalActions The unConditional actions for
         * this capability certificate.
         * @see #getUnConditionalActions
         * @see ConditionalActions
         */
        void
        setUnConditionalActions(String[] unConditionalActions)
        {
            // The array is stored by reference. Later changes to the caller's array show through,
            // and the getter returns the same array.
            this.unConditionalActions = unConditionalActions;
        }
    
        
        /**
         * gets the un-conditional actions for this capability cert
         *
         * @see #setUnConditionalActions
         */
        public String[]
        getUnConditionalActions()
        {
            return unConditionalActions;
        }

        /**
         * Sets the array of conditional actions for this capability
         * certificate
         *
         * @param condiditionalActions The conditional actions for this capability certificate.
         * @see #getConditionalActions
         */
        void
        setConditionalActions(ConditionalActions[] condiditionalActions)
        {
            this.conditionalActions = condiditionalActions;
        }
        
        
        /**
         * Returns the conditional actions for this capability cert
         *
         * @see #setConditionalActions
         */
        public ConditionalActions[]
        getConditionalActions()
        {
            return conditionalActions;
         }
        
        
        /**
         * Returns an empty capability certificate with type field
         * set to "Capability". Used as a factory so that the
         * AkentiCertificate class can create instances of its
         * subclasses.
         */
        protected Certificate
        newInstance()
        {
            return new CapabilityCertificate();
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
            
            // 1: principal
            principal.writeObject(drain);
            
            // Only version 2 carries the key. doRead tests the same version, so the version must
            // agree on both sides, or the stream shifts by the key bytes.
            if ( version == 2 ) { // only version 2 carries the public key
                // 2: public key
                byte[] der = publicKey.getEncoded();
                drain.write(' ');
                // The length prefix lets the reader take exactly der.length bytes before the
                // resource.
                drain.write(der.length);
                drain.write(' ');
                drain.write(der);
            }
            
            // 3: resource
            drain.write(' ');
            drain.write(resource);
            
            // 4: unConditionalActions
            drain.write(' ');
            // Counts come before items so the reader can size its arrays.
            drain.write(unConditionalActions.length);
            for ( int i = 0; i < unConditionalActions.length; ++i ) {
                drain.write(' ');
                drain.write(unConditionalActions[i]);
            }
                
            // 5: conditional actions: Actions which will be granted based on conditions
            drain.write(' ');
            drain.write(conditionalActions.length);
            for ( int i = 0; i < conditionalActions.length; ++i ){
                // Each entry's layout is whatever ConditionalActions(source) expects to read back.
                conditionalActions[i].writeObject(drain);
            }
        }
        

        /**
         * Reads capability certificate's value and condition portions
         * from a specified Akenti input stream
         *
         * Protected member function used by AkentiCertificate
         */
        protected void
        doRead(AkentiInputStream source)
        throws IOException, ParseException
        {

            // 1: principal
            principal = new AkentiPrincipal(source);
        
            // Depends on version already holding the value that governed the write.
            if ( version == 2 ) {
                // 2: publickey
                try {
                    byte[] der = source.readBytes(source.readInt());
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(der);
                    // The key is always decoded as RSA. A key of another algorithm fails here and
                    // surfaces as ParsingException.
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    publicKey = keyFactory.generatePublic(keySpec);
                } catch ( GeneralSecurityException ex ) {
                    // Security errors are wrapped so callers only have to handle ParseException.
                    throw new ParsingException(ex);
                }
            }
            
            // 3: ResourceName: the name of the resource
            resource = source.readString();
        
            // 4: unConditionalActions
            int len = source.readInt();
            // A negative count is rejected before allocation, which would otherwise throw
            // NegativeArraySizeException.
            if ( len < 0 ) throw new ParsingException();
            unConditionalActions = new String[len];
            for (int i=0; i< len; ++i){
                unConditionalActions[i]=source.readString();
            }
            
            // 5: conditional actions: Actions which will be granted based on conditions
            len = source.readInt();
            if ( len < 0 ) throw new ParsingException();
            conditionalActions = new ConditionalActions[len];
            for ( int i = 0; i < len; ++i ){
                conditionalActions[i] = new ConditionalActions(source);
            }
            
            // A certificate must grant at least one action of either kind.
            if (unConditionalActions.length == 0 && conditionalActions.length == 0){
                throw new ParsingException();
            }
        }

        /**
         * Creates a DOM document for this capability certificate.
         *
         * Protected member function used by AkentiCertificate
         */
        protected void
        doToXML(Element capCertInfo)
        {
            // Child order is ResourceName, SubjectAndCA, PublicKey, then Actions and
            // ConditionalActions. The first three are read back by position. The key is written
            // regardless of version.
            Document doc = capCertInfo.getOwnerDocument();
            Element  temp=doc.createElement("ResourceName");
            temp.appendChild(doc.createTextNode(resource));
            capCertInfo.appendChild(temp);
        
            temp=doc.createElement("SubjectAndCA");
            principal.toXML(temp);
            capCertInfo.appendChild(temp);
            
            // public key
            byte[] der = publicKey.getEncoded();
            temp=doc.createElement("PublicKey");
            // The DER key bytes are stored as Base64 text and decoded in doFromXML.
            temp.appendChild(doc.createTextNode(new String(Base64.encode(der))));
            capCertInfo.appendChild(temp);
            
            for (int i=0; i<unConditionalActions.length; i++){
                temp=doc.createElement("Action");
                temp.appendChild(doc.createTextNode(unConditionalActions[i]));
                capCertInfo.appendChild(temp);
            }
            
            for (int i=0;i<conditionalActions.length; i++){
                temp=doc.createElement("ConditionalActions");
                conditionalActions[i].toXML(temp);
                capCertInfo.appendChild(temp);
            }
        }
        
  /**
     * Loads the this capability certificate with the data retreived
     * from the supplied XML document.<p>
     * 
     * The contents of these documents are
     * usually loaded into a DOM document using an XML parser.
     *
     * Protected member used by {@link #fromXML(Element) fromXML}.
     *
     * @param capCertInfo The DOM element containing an XML representation of the
     * certificate to be parsed
     * @exception ParseException is thrown if the element is not a valid
     * capability certificate representation
     */

    
    protected void
    doFromXML(Element capCertInfo)
    throws ParseException
    {
        // The resource comes from the first child element's text. Whitespace nodes or an empty
        // element are rejected.
        Node child = capCertInfo.getFirstChild();

        if (child==null || child.getNodeType() != Node.ELEMENT_NODE){
            throw new ParsingException();
        }

        Node temp=child.getFirstChild();
        if (temp==null){
            throw new ParsingException();
        }

        if ((resource=temp.getNodeValue())==null){
            throw new ParsingException();
        }
        
        child=child.getNextSibling();
        if (child== null){
            throw new ParsingException();
        }
        if (child.getNodeType() != Node.ELEMENT_NODE){
            throw new ParsingException();
        }
        principal = new AkentiPrincipal((Element) child);
        
        // public key
        child=child.getNextSibling();
        if (child== null){
            throw new ParsingException();
        }
        if (child.getNodeType()!=Node.ELEMENT_NODE){
            throw new ParsingException();
        }
        if ((temp=child.getFirstChild()) == null){
            throw new ParsingException();
        }
        String base64;
        if ((base64 = temp.getNodeValue())==null){
            throw new ParsingException();
        }

        // generate the public Key
        byte[] der = Base64.decode(base64);
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(der);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch ( GeneralSecurityException ex ) {
            throw new ParsingException(ex);
        }
 
        // getElementsByTagName matches descendants at any depth in document order; the direct
        // children come first, before the Action elements inside ConditionalActions.
        NodeList list=capCertInfo.getElementsByTagName("Action");
        int len=0;
        while (len<list.getLength() && list.item(len).getParentNode()==capCertInfo) len++;
        unConditionalActions=new String[len];
            for (int i=0; i<len;i++){
            child=list.item(i);
            // the action name is the text content of the Action element
            temp=child.getFirstChild();
            // An empty Action element has no text child and is rejected.
            if (temp==null || (unConditionalActions[i]=temp.getNodeValue())==null){
                throw new ParsingException();
            }
        }
        
        list=capCertInfo.getElementsByTagName("ConditionalActions");
   
        len=list.getLength();
        conditionalActions=new ConditionalActions[len];
        for (int i=0; i<len;i++){
            child=list.item(i);

            // getElementsByTagName returns only elements, so this test never fails.
            if ( child.getNodeType()!= Node.ELEMENT_NODE){
                throw new ParsingException();
            }
            conditionalActions[i]=new ConditionalActions((Element)child);
        }
        if (unConditionalActions.length == 0 && conditionalActions.length == 0){
            throw new ParsingException();
        }
    }
    
    /**
     * A utility method to print the contents of this certificate in
     * a semi-human-readable format
     *
     * Protected member function used by AkentiCertificate
     */
    public void
    doToText(StringBuffer sbuf)
    {
        sbuf.append ("  Subject: \n");
        sbuf.append ("    Name: "+principal.getName().toString()+"\n");
        sbuf.append ("    CA: "+principal.getGuarantor().toString()+"\n");
        sbuf.append ("  Resource: "+resource+"\n");
        
        String[] uactions = getUnConditionalActions();
        if (uactions.length != 0) {
            sbuf.append ("  Granted Actions: \n");
            // Index 0 is guarded by the length check. For example, actions read and write print as
            // "read, write".
            sbuf.append ("    "+uactions[0]);
            for (int i = 1; i < uactions.length; i++){
                sbuf.append (", "+uactions[i]);
            }
            sbuf.append ("\n");
        }
           
        ConditionalActions[] cas = getConditionalActions();
        if (cas.length != 0){
            sbuf.append ("  Conditional Actions: \n");
            for (int i = 0; i < cas.length; i++){
                sbuf.append ("  "+(i+1)+".\n");
                String critical = cas[i].isCritical() ? "true" : "false";
                sbuf.append ("    Critical: "+critical+"\n");
                sbuf.append ("    Constraint: "+cas[i].getConstraint()+"\n");
                String[] ga = cas[i].getActions();
                if (ga.length != 0){
                    sbuf.append ("      Actions: \n");
                    sbuf.append("        "+ga[0]);
                    for (int j = 1; j < ga.length; j++){
                        sbuf.append (", "+ga[j]);
                    }
                    sbuf.append ("\n");
                }
                sbuf.append ("      Attribute Info(s): \n");
                AttributeInfo[] ais=cas[i].getAttributeInfos();
                for (int j = 0; j < ais.length; j++){
                    sbuf.append("        attribute = "+ais[j].getAttribute());
                    sbuf.append(" , value = "+ais[j].getValue());
                    // getType() indexes AttributeInfo.TYPES directly. Codes 1, 2 and 3 add CAs,
                    // issuers or authorities below.
                    sbuf.append(" , type = "+AttributeInfo.TYPES[ais[j].getType()]);
                    sbuf.append ("\n");
                    if (ais[j].getType()==1){
                        DistinguishedName[] acas = ais[j].getCAs();
                        for (int k = 0; k < acas.length; k++){
                            sbuf.append ("          CA: "+acas[k]+"\n");
                        }
                    } else if (ais[j].getType() == 2 ||
                            ais[j].getType() == 3){
                        AkentiPrincipal[] aps = null;
        
                        if (ais[j].getType() == 2){
                            aps = ais[j].getIssuers();
                        } else {
                            aps = ais[j].getAuthorities();
                        }
                
                        for (int k=0; k<aps.length;k++){
                            sbuf.append("          Name: "+aps[k].getName()+"\n");
                            sbuf.append("          CA: "+aps[k].getGuarantor()+"\n");
                        }
                    }
                }
            }
        }
    }
}

package lbl.akenti.certs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.util.UTCTime;

import org.w3c.dom.Element;

    /**
     * Certificate class is the abstract base class to provide
     * these basic functions:
     * <ul>
     * <li> Abstract methods for accessing data fields common to all certificates
     * <li> Abstract methods for writing and reading the certificate
     * <li> Abstract methods for creating and verifying  certificates
     * <li> Methods for checking the validity of certificates
     * </ul>
     */
    public
    abstract class
    Certificate
    {
        
        // the type string for the object
        protected String type;
        
        protected
        Certificate(String type)
        {
            // The subclass supplies the type string, such as "Attribute" or "Capability".
            this.type = type;
        }	
        
        public String
        getType()
        {
            return type;
        }
        
        /**
         * Subclasses build this from identifying fields so it can serve as a filename within a set
         * of certificates.
         */
        public abstract String getHashString();
        public abstract int getVersion();
        public abstract String getUniqueID();
        public abstract AkentiIssuer getIssuer();
        public abstract UTCTime getNotBefore();
        public abstract UTCTime getNotAfter();
        
        
        /**
         * Tests the validity period of the certificate against
         * the supplied time.
         *
         * @return <tt> true </tt> if the supplied time is not before
         * the not_Before field and not after the not_After field.
         * @see #getNotBefore
         * @see #getNotAfter
         */
        public boolean
        checkValidity(UTCTime now)
        {
            // Both bounds are inclusive. A time equal to notBefore or notAfter counts as valid.
            // Neither bound may be null.
            return getNotBefore().compareTo(now)<=0 && now.compareTo(getNotAfter()) <= 0;
        }
        
        public abstract String getSignatureAlg();
        public abstract String getCanonAlg();
        public abstract byte[] getSignature();
        public abstract byte[] getSignable()
        throws IOException;
        
        /**
         * Used to verify that a certificate was signed using algorithm
         * corresponding to the supplied publickey.
         *
         * @param key The public key to use to verify this
         * certificate.
         * @exception GeneralSecurityException is thrown by the
         * sub-classes JCE provider.
         * @exception IOException is possible during the
         * certificate encoding process.
         * @return <tt> true </tt> if the certificate verifies correctly.
         *
         * @see #checkValidity
         */
        public abstract boolean verify(PublicKey key)
        throws IOException, GeneralSecurityException;
        
        /**
         * Factory hook: returns a blank instance of the concrete subclass.
         */
        protected abstract Certificate newInstance();
        
        /**
         * Writes the certificate to the supplied output stream.
         * 
         * @param drain The stream into which to write the
         * representation of the certificate.
         * @exception IOException is thrown if there is a problem in
         * writing to the stream.
         * @see #readObject
         */
        public abstract void writeObject(AkentiOutputStream drain)
        throws IOException;
        
        /**
         * Reads the certificate from the supplied input
         * stream to create the in-memory representation for the
         * certificate.
         * 
         * @param source The stream from which to read the
         * representation of the certificate and load it into an in-memory
         * representation.
         * @exception IOException is thrown if there is a problem in
         * reading from the stream.
         * @exception ParseException is thrown if the stream cannot be
         * parsed correctly or is not compliant with the chosen
         * canonicalization scheme.
         * @see #writeObject
         */
        protected abstract void readObject(AkentiInputStream source)
        throws IOException, ParseException;
        
        
        /**
         * Loads the this certificate with the data retreived from the
         * supplied XML document.
         * <p>
         * The contents of these documents are
         * usally loaded into a DOM document using an XML parser.
         *
         * @param root The DOM element containing an XML representation of the
         * certificate to be parsed.
         * @exception ParseException is thrown if the element cannot be parsed.
         */
        protected abstract void
        fromXML(Element root)
        throws ParseException;
        
        /**
         * Writes an XML representation of this certificate into the
         * supplied DOM element.
         */
	   public abstract void toXML(Element root);
    }

package lbl.akenti.certs;

import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;

    /**
     * This class already handles some of the required fields of a
     * Policy Certificate. They are:
     * <ul>
     *<li>Serial Number
     *<li>AkentiAlorithmIdentifier: SignatureAlg and Canonicalization Alg.
     *<li> Issuer,
     *<li> Signature
     *</ul>
     * User of this class need to set the value of the other
     * attributes of a PolicyCertificate:
     * <ul>
     *<li> Version
     *<li> Not Before
     *<li> Not After
     *<li> Cache Time
     *<li> Resource Name
     *<li> CA Information List
     *<li> UseCondition Group List
     *<li> Attribute Directory List
     *</ul>
     *<p>
     * @see CapabilityCertGenerator
     */

    public class
    PolicyCertGenerator 
        extends AkentiCertGenerator
    {
        public
        PolicyCertGenerator()
        {
            // Wraps a fresh PolicyCertificate. Every setter below casts the inherited cert field
            // to PolicyCertificate, so cert must keep that type. Serial number, algorithms, issuer
            // and signature are handled by AkentiCertGenerator. Version, validity period, cache
            // time, resource, CA infos, use-condition groups and attribute directories must be set
            // here before the certificate is complete.
            super(new PolicyCertificate());
        }
        
        /**
         * setResource method set the Content Resource for this policy
         * certificate with the <tt>resource</tt> string.
         * <p>
         *
         * @param resource The value as the name of the resource for this policy cert.
         */
        public void
        setResource(String resource)
        {
            ((PolicyCertificate) cert).setResource(resource);
        }
        
        /**
         * setCertificateAuthroityInfos method set the CertificateAuthroityInfo
         * array for this policy certificate with the <tt>infos</tt> array.
         * <p>
         *
         * @param infos The Certificate
         * Authority Info's for this policy certificate.
         * @see CertificateAuthorityInfo
         */
        public void
        setCertificateAuthorityInfos(CertificateAuthorityInfo[] infos)
        {
            ((PolicyCertificate) cert).setCertificateAuthorityInfos(infos);
        }
        
        /**
         * setUseCondIssuerGroups method set the UseCondIssuerGroup array
         * for this policy certificate with the <tt>ucGroups</tt> array.
         * <p>
         *
         * @param ucGroups The Use Condition Issuer Group array
         * for this Policy cetificate.
         * @see UseCondIssuerGroup
         */
        public void
        setUseCondIssuerGroups(UseCondIssuerGroup[] ucGroups)
        {
            ((PolicyCertificate) cert).setUseCondIssuerGroups(ucGroups);
        }

        /**
         * setAttributeDirectories method sets the list of Attribute
         * Certificate directories from which to look for the
         * attribute certificates to be used in conjunction with this
         * policy certificate.
         * <p>
         *
         * @param dirs The attribute directory array for this policy cetificate.
         * @see Directory
         */
        public void
        setAttributeDirectories(Directory[] dirs)
        {
            ((PolicyCertificate) cert).setAttributeDirectories(dirs);
        }
        
        /**
         * setCacheTime method set the Cache Time with the
         * <tt> cacheTime </tt> parameter for this
         * certificate.
         * <p>
         *
         * @param cacheTime The Cache Time for this certificate.
         */
        public void
        setCacheTime(long cacheTime)
        {
            ((PolicyCertificate) cert).setCacheTime(cacheTime);
        }

		
    }

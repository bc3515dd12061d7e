/*
 * Describes an access check on one resource, naming the requester either by an AkentiPrincipal or
 * by an X.509 certificate chain, plus optional desired actions, restricted attributes and a
 * detailed-result flag. Each public constructor sets one of the two identity forms and passes the
 * optional parts through initOptional, which copies arrays into unmodifiable lists. The package
 * constructor rebuilds the request from a parsed CheckAccessRequestType, decoding certificate
 * bytes with the standard X.509 CertificateFactory. doToJAXBImpl writes the request back, taking
 * the principal branch whenever a principal is present and the certificate branch otherwise.
 */
package lbl.akenti.messaging;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.jaxb.AkentiRequestType;
import lbl.akenti.jaxb.CheckAccessRequestType;
import lbl.akenti.jaxb.PrincipalType;
import lbl.akenti.jaxb.RestrictedAttributeType;
import lbl.akenti.jaxb.X509CertificateChainType;

/**
 * This class represents an access request.
 * @see AkentiRequest
 */
public final class CheckAccessRequest extends AkentiRequest
{
    private String resource;
    /**
     * Set only on the principal path; null when the request carries a certificate chain.
     */
    private AkentiPrincipal ap;
    /**
     * Unmodifiable list of X509Certificate in the caller's array order; null when a principal is
     * used.
     */
    private List x509;
    /**
     * Unmodifiable list of RestrictedAttribute, or null when the constructor got no array.
     */
    private List resAttrs;
    private List desActs;
    private boolean isDetailed;

    /**
     * @throws IllegalArgumentException - null arguments not allowed
     */
    public CheckAccessRequest(int uid, AkentiPrincipal ap, String resource)
    {
        super(uid);
        // The resource must be non-null and non-empty, and the principal non-null; x509 stays null
        // on this path.
        if((ap == null) || (resource == null) || (resource.length() == 0))
            throw new IllegalArgumentException();
        this.ap = ap;
        this.resource = resource;

        // Passing nulls leaves both optional lists null and the detailed flag false.
        initOptional(null, null, false);
    }

    public CheckAccessRequest(int uid, X509Certificate x509[], String resource)
    {
        super(uid);
        if((x509 == null) || (resource == null) || (resource.length() == 0))
            throw new IllegalArgumentException();

        // Copying into a new list keeps later changes to the caller's array out of this request;
        // an empty array is accepted and gives an empty chain.
        List x509Temp = new ArrayList(x509.length);
        for(int i = 0; i < x509.length; i += 1)
            x509Temp.add(x509[i]);
        this.x509 = Collections.unmodifiableList(x509Temp);
        this.resource = resource;

        initOptional(null, null, false);
    }

    public CheckAccessRequest(int uid, AkentiPrincipal ap, String resource,
        String desActs[], RestrictedAttribute resAttrs[], boolean isDetailed)
    {
        super(uid);
        if((ap == null) || (resource == null) || (resource.length() == 0))
            throw new IllegalArgumentException();
        this.ap = ap;
        this.resource = resource;

        initOptional(desActs, resAttrs, isDetailed);
    }

    public CheckAccessRequest(int uid, X509Certificate x509[], String resource, 
        String desActs[], RestrictedAttribute resAttrs[], boolean isDetailed)
    {
        super(uid);
        if((x509 == null) || (resource == null) || (resource.length() == 0))
            throw new IllegalArgumentException();

        List x509Temp = new ArrayList(x509.length);
        for(int i = 0; i < x509.length; i += 1)
            x509Temp.add(x509[i]);
        this.x509 = Collections.unmodifiableList(x509Temp);
        this.resource = resource;

        initOptional(desActs, resAttrs, isDetailed);
    }

    /**
     * Copies each non-null array into an unmodifiable list in its original order; a null array
     * leaves the matching field unset. isDetailed is stored as given.
     */
    private void initOptional(String desActs[], RestrictedAttribute resAttrs[],
        boolean isDetailed)
    {
        if(desActs != null)
        {
            List desTemp = new ArrayList(desActs.length);
            for(int i = 0; i < desActs.length; i += 1)
                desTemp.add(desActs[i]);
            this.desActs = Collections.unmodifiableList(desTemp);
        }
        else
            desActs = null;

        if(resAttrs != null)
        {
            List resTemp = new ArrayList(resAttrs.length);
            for(int i = 0; i < resAttrs.length; i += 1)
                resTemp.add(resAttrs[i]);
            this.resAttrs = Collections.unmodifiableList(resTemp);
        }
        else
            resAttrs = null;

        this.isDetailed = isDetailed;
    }

    public String getResource()
    {
        return resource;
    }

    public AkentiPrincipal getAkentiPrincipal()
    {
        return ap;
    }

    /**
     * Returns a fresh array on each call, so changing it does not affect the request; null means
     * the request names a principal.
     */
    public X509Certificate[] getX509CertificateChain()
    {
        if(x509 == null) return null;
        return (X509Certificate[])x509.toArray(
                new X509Certificate[x509.size()]);
    }

    public RestrictedAttribute[] getRestrictedAttributes()
    {
        if(resAttrs == null) return null;
        return (RestrictedAttribute[])resAttrs.toArray(
                new RestrictedAttribute[resAttrs.size()]);
    }

    public String[] getDesiredActions()
    {
        if(desActs == null) return null;
        return (String[])desActs.toArray(new String[desActs.size()]);
    }

    public boolean isDetailed()
    {
        return isDetailed;
    }

    CheckAccessRequest(CheckAccessRequestType impl) 
        throws ParseException, CertificateException
    {
        super(impl);
        resource = impl.getResource();

        // A principal in the parsed type takes precedence; the certificate chain is read only when
        // no principal is present.
        if(impl.getPrincipal() != null)
        {
            PrincipalType x = impl.getPrincipal();
            ap = new AkentiPrincipal(x.getUserDN(), x.getCADN());
        }
        else
        {
            x509 = new ArrayList();
            List x = impl.getX509CertificateChain();

            // Each entry's bytes are decoded as one X.509 certificate in list order; a malformed
            // entry makes generateCertificate throw CertificateException, which propagates to the
            // caller.
            CertificateFactory cfac = CertificateFactory.getInstance("X.509");
            for(int i = 0; i < x.size(); i += 1)
            {
                byte bits[] = ((X509CertificateChainType)x.get(i)).getX509Certificate();
                ByteArrayInputStream bais = new ByteArrayInputStream(bits);
                x509.add((X509Certificate)cfac.generateCertificate(bais));
            }
            x509 = Collections.unmodifiableList(x509);
        }
        
        desActs = impl.getDesiredAction();

        // Restricted attributes are converted one by one; a missing list leaves resAttrs null.
        if(impl.getRestrictedAttribute() != null)
        {
            resAttrs = new ArrayList();
            List x = impl.getRestrictedAttribute();
            for(int i = 0; i < x.size(); i += 1)
            {
                RestrictedAttributeType temp = (RestrictedAttributeType)x.get(i);
                resAttrs.add(new RestrictedAttribute(temp));
            }
            resAttrs = Collections.unmodifiableList(resAttrs);
        }
        isDetailed = impl.isDetailed();
    }

    protected AkentiRequestType doToJAXBImpl(boolean suppliedByProxy) throws JAXBException
    {
        // suppliedByProxy picks the plain type object or the generated element. Both are handled
        // as CheckAccessRequestType afterwards.
        CheckAccessRequestType impl = suppliedByProxy ? Util.getObjectFactory().
            createCheckAccessRequestType() :
            Util.getObjectFactory().createCheckAccessRequestGenerated();

        impl.setResource(getResource());
        // Follows the same precedence as the parsing constructor, writing the user and CA names in
        // their to500String form.
        if(getAkentiPrincipal() != null)
        {
            PrincipalType x = Util.getObjectFactory().
                createPrincipalType();
            x.setUserDN(ap.getName().to500String());
            x.setCADN(ap.getGuarantor().to500String());
            impl.setPrincipal(x);
        } 
        else
        {
            List temp = new ArrayList();
            // Certificates are written in their encoded form from getEncoded; an encoding failure
            // becomes a JAXBException that carries only the original message.
            try
            {
                for(int i = 0; i < x509.size(); i += 1)
                {
                    X509CertificateChainType x = Util.getObjectFactory().
                        createX509CertificateChainType();
                    x.setX509Certificate(((X509Certificate)x509.get(i)).getEncoded());
                    temp.add(x);
                }
            } catch(CertificateEncodingException ex) { throw new JAXBException(ex.getMessage()); }

            impl.getX509CertificateChain().addAll(temp);
        }

        // Optional parts are written only when present, keeping their stored order.
        if(desActs != null)
            impl.getDesiredAction().addAll(desActs);

        if(resAttrs != null)
        {
            ArrayList temp = new ArrayList();
            for(int i = 0; i < resAttrs.size(); i += 1)
            {
                RestrictedAttribute x = (RestrictedAttribute)
                    resAttrs.get(i);
                temp.add(x.toJAXBImpl());
            }
            impl.getRestrictedAttribute().addAll(temp);
        }

        impl.setDetailed(isDetailed);

        return impl;
    }
}

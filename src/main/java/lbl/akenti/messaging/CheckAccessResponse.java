/*
 * Carries the answer to an access check: the base response data, an optional capability
 * certificate, and optional lists of attribute certificates and policy information. Public
 * constructors copy the given arrays into unmodifiable lists and leave absent parts null. The
 * package constructor rebuilds each part from a parsed CheckAccessResponseType, and doToJAXBImpl
 * writes the parts back. The capability certificate travels as Base64 text of its serialized form,
 * written with AkentiOutputStream and read with AkentiInputStream, while the other certificates go
 * through OpaqueCertificate.
 */
package lbl.akenti.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.CheckAccessResponseType;
import lbl.akenti.jaxb.OpaqueCertificateType;
import lbl.akenti.jaxb.PolicyInfoType;
import lbl.akenti.util.Base64;

/**
 * This class represents the reponse sent for access requests.
 * @see AkentiResponse
 */
public final class CheckAccessResponse extends AkentiResponse
{
    /**
     * Null when the response grants no capability; hasCapabilityCertificate tests for this.
     */
    private CapabilityCertificate capCert;
    private List polInfos;
    /**
     * Both lists are unmodifiable or null; null and empty are kept apart, so the getters return
     * null only when no array or list was supplied.
     */
    private List certs;

    /**
     * Constructor for class CheckAccessResponse
     */
    public CheckAccessResponse(int uid, AkentiMessage mesg)
    {
        // Delegates with no capability certificate, which leaves every optional part null.
        this(uid, mesg, null);
    }

    /**
     * Constructor for class CheckAccessResponse
     */
    public CheckAccessResponse(int uid, AkentiMessage mesg,
        CapabilityCertificate capCert)
    {
        super(uid, mesg);
        this.capCert = capCert;
        certs = null;
        polInfos = null;
    }

    /**
     * Constructor for class CheckAccessResponse
     */
    public CheckAccessResponse(int uid, AkentiMessage mesg, 
        CapabilityCertificate capCert, AkentiCertificate attrCerts[], 
        PolicyInfo polInfos[])
    {
        super(uid, mesg);
        this.capCert = capCert;

        // A null array leaves certs null rather than empty, and the same holds for polInfos below.
        if(attrCerts != null)
        {
           ArrayList certTemp = new ArrayList();
           for(int i = 0; i < attrCerts.length; i += 1)
           {
               certTemp.add(attrCerts[i]);
           }
           certs = Collections.unmodifiableList(certTemp);
        }

        if(polInfos != null)
        {
            ArrayList pITemp = new ArrayList();
            for(int i = 0; i < polInfos.length; i += 1)
            {
                pITemp.add(polInfos[i]);
            }
            this.polInfos = Collections.unmodifiableList(pITemp);
        }
    }

    /**
     * @return true if there is a capability certificate associated with this
     * object, false otherwise.
     */
    public boolean hasCapabilityCertificate()
    {
        return (capCert != null);
    }

    public CapabilityCertificate getCapabilityCertificate()
    {
        return capCert;
    }

    /**
     * Builds a new array on each call, or returns null when no certificates were given.
     */
    public AkentiCertificate[] getCertificates()
    {
        if(certs == null) return null;
        return (AkentiCertificate[])certs.toArray(
                new AkentiCertificate[certs.size()]);
    }

    public PolicyInfo[] getPolicyInfos()
    {
        if(polInfos == null) return null;
        return (PolicyInfo[])polInfos.toArray(
                new PolicyInfo[polInfos.size()]);
    }

    CheckAccessResponse(CheckAccessResponseType impl) 
        throws IOException, ParseException
    {
        super(impl);

        // The capability arrives as Base64 text; it is decoded to bytes and read back as a
        // serialized CapabilityCertificate, and read errors propagate as the declared exceptions.
        String base64 = impl.getAkentiOpaqueCapability();
        if(base64 != null)
        {
            byte rep[] = Base64.decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(rep);
            capCert = new CapabilityCertificate(new AkentiInputStream(bais));
        }

        // Each opaque entry is restored through OpaqueCertificate in list order.
        if(impl.getOpaqueCertificate() != null)
        {
            List temp = impl.getOpaqueCertificate();
            certs = new ArrayList(temp.size());
            for(int i = 0; i < temp.size(); i += 1)
            {
                OpaqueCertificateType x = (OpaqueCertificateType)
                    temp.get(i);
                certs.add(OpaqueCertificate.fromJAXBImpl(x));
            }
            certs = Collections.unmodifiableList(certs);
        }
        if(impl.getPolicyInfo() != null)
        {
            List temp = impl.getPolicyInfo();
            polInfos = new ArrayList(temp.size());
            for(int i = 0; i < temp.size(); i += 1)
            {
                PolicyInfoType x = (PolicyInfoType)temp.get(i);
                polInfos.add(new PolicyInfo(x));
            }
            polInfos = Collections.unmodifiableList(polInfos);
        }
    }

    protected AkentiResponseType doToJAXBImpl() throws JAXBException
    {
        // The try covers the whole conversion, so any IOException inside becomes a JAXBException
        // that holds only its message.
        try
        {
        CheckAccessResponseType impl = 
            Util.getObjectFactory().createCheckAccessResponseGenerated();

        if(hasCapabilityCertificate())
        {
            CapabilityCertificate cert = getCapabilityCertificate();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cert.writeObject(new AkentiOutputStream(baos));
            // The serialized bytes are Base64 encoded so the capability fits in a text element;
            // the parsing constructor reverses these steps.
            String base64 = new String(Base64.encode(baos.toByteArray()));
            impl.setAkentiOpaqueCapability(base64);
        }

        if(certs != null)
        {
            for(int i = 0; i < certs.size(); i += 1)
            {
                AkentiCertificate x = (AkentiCertificate)certs.get(i);
                impl.getOpaqueCertificate().add(OpaqueCertificate.toJAXBImpl(x));
            }
        }

        if(polInfos != null)
        {
            for(int i = 0; i < polInfos.size(); i += 1)
            {
                PolicyInfo x = (PolicyInfo)polInfos.get(i);
                impl.getPolicyInfo().add(x.toJAXBImpl());
            }
        }
        
        return impl;
        } catch(IOException ex) { throw new JAXBException(ex.getMessage()); }
    }
}

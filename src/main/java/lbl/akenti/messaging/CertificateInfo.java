/*
 * Holds one Akenti certificate together with its attached messages, a location string and a used
 * flag, and converts that bundle to and from the JAXB CertificateInfoType form. Public code builds
 * it from an array, which is copied into an unmodifiable list so later changes to the caller's
 * array do not reach it. Package code rebuilds it from a parsed CertificateInfoType and writes it
 * back through toJAXBImpl, which turns the certificate into an opaque certificate element and each
 * message into its own JAXB form.
 */
package lbl.akenti.messaging;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.jaxb.AkentiMsgType;
import lbl.akenti.jaxb.CertificateInfoType;

public class CertificateInfo 
{
    private AkentiCertificate cert;
    private List mesgsList;
    private boolean used;
    private String location;

    /**
     * Constructor for class CertificateInfo
     *
     * @param cert
     * @param mesgs
     * @param location
     * @param used
     * @throws IllegalArgumentException
     */ 
    public CertificateInfo(AkentiCertificate cert, AkentiMessage mesgs[], 
        String location, boolean used)
    {
        // All three references are required; an empty message array is accepted and gives an
        // empty, non-null list.
        if((cert == null) || (mesgs == null) || (location == null))
            throw new IllegalArgumentException();
        this.cert = cert;
        this.location = location;
        this.used = used;

        mesgsList = new ArrayList(mesgs.length);
        for(int i = 0; i < mesgs.length; i += 1)
            mesgsList.add(mesgs[i]);
        // The read-only wrapper means getAkentiMessages hands out array copies, and callers cannot
        // change what this object holds.
        mesgsList = Collections.unmodifiableList(mesgsList);
    }

    public AkentiCertificate getAkentiCertificate()
    {
        return cert;
    }

    public boolean isUsed()
    {
        return used;
    }

    public String getLocation()
    {
        return location;
    }

    public boolean hasAkentiMessages()
    {
        // True for every object built by the public constructor, even with zero messages; the
        // package constructor leaves the list null when the parsed type has no message list.
        return (mesgsList != null);
    }

    public AkentiMessage[] getAkentiMessages()
    {
        return (AkentiMessage[])mesgsList.toArray(
                new AkentiMessage[mesgsList.size()]);
    }

    /**
     * Chooses the text from the certificate's type string: "UseCondition" and "Policy" cast to the
     * matching subclass to read its resource, so a policy certificate for resource R gives "Policy
     * for R".
     */
    public String toString()
    {
        // TODO: This is a bit limited, make it smarter
        if(cert.getType().equals("UseCondition"))
            return new StringBuffer("UseCondition for ").append(
                    ((UseCondCertificate)cert).getResource()).toString();
        if(cert.getType().equals("Policy"))
            return new StringBuffer("Policy for ").append(
                    ((PolicyCertificate)cert).getResource()).toString();
        return "Undefined toString for certificate type";
    }

    // These two methods are only used inside of this package
    CertificateInfo(CertificateInfoType impl) throws IOException, ParseException
    {
        this.cert = OpaqueCertificate.fromJAXBImpl(
                impl.getOpaqueCertificate());
        List tempList = impl.getCertificateMessage();
        this.location = impl.getLocation();
        this.used = impl.isUsed();

        // With no parsed message list, mesgsList stays null and hasAkentiMessages reports false.
        if(tempList != null)
        {
            Iterator iter = tempList.iterator();
            mesgsList = new ArrayList(tempList.size());
            while(iter.hasNext())
            {
                AkentiMsgType mesgImpl = (AkentiMsgType)iter.next();
                mesgsList.add(new AkentiMessage(mesgImpl));
            }
            mesgsList = Collections.unmodifiableList(mesgsList);
        }
    }

    CertificateInfoType toJAXBImpl() throws JAXBException
    {
        CertificateInfoType impl = Util.getObjectFactory().
            createCertificateInfoType();
        impl.setOpaqueCertificate(OpaqueCertificate.toJAXBImpl(cert));
        impl.setUsed(used);
        impl.setLocation(location);
        // Messages are written only when the list exists, in their stored order.
        if(hasAkentiMessages())
        {
            List tempList = impl.getCertificateMessage();
            Iterator iter = mesgsList.iterator();
            while(iter.hasNext())
            {
                AkentiMessage mesg = (AkentiMessage)iter.next();
                tempList.add(mesg.toJAXBImpl());
            }
        }
        return impl;
    }
}

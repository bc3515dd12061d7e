/*
 * Converts Akenti certificates to and from a JAXB record that holds the certificate's serialized
 * bytes and a type label. Encoding writes the certificate into memory and stores cert.getType() as
 * the label. Decoding compares the label, ignoring case, against four names to choose the concrete
 * certificate class, then reads the bytes back.
 */
package lbl.akenti.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.bind.JAXBException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.jaxb.OpaqueCertificateType;

/** Utility class used to convert an AkentiCertificate to an Opaque 
 * certificate and back.
 */
final class OpaqueCertificate {
    /** Ensure that class can't be instantiated. */
    private OpaqueCertificate() { }


    /**
     * The four names are Policy, UseCondition, Attribute and Capability; any other label ends in
     * an unchecked RuntimeException, not a ParseException.
     */
    static AkentiCertificate fromJAXBImpl(OpaqueCertificateType impl) 
        throws IOException, ParseException {
        byte[] rep = impl.getEncodedCertificate();
        ByteArrayInputStream bais = new ByteArrayInputStream(rep);
        if (impl.getType().equalsIgnoreCase("Policy")) { 
            return new PolicyCertificate(new AkentiInputStream(bais));
        } else if (impl.getType().equalsIgnoreCase("UseCondition")) {
            return new UseCondCertificate(new AkentiInputStream(bais));
        } else if (impl.getType().equalsIgnoreCase("Attribute")) {
            return new AttributeCertificate(new AkentiInputStream(bais));
        } else if (impl.getType().equalsIgnoreCase("Capability")) {
            return new CapabilityCertificate(new AkentiInputStream(bais));
        } else {
            throw new RuntimeException();
        }
    }


    static OpaqueCertificateType toJAXBImpl(AkentiCertificate cert)
        throws JAXBException {
        try {
        OpaqueCertificateType impl 
            = Util.getObjectFactory().createOpaqueCertificateType();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writing into an in-memory buffer gives the whole encoding as one byte array for the JAXB
        // field.
        cert.writeObject(new AkentiOutputStream(baos));
        impl.setEncodedCertificate(baos.toByteArray());
        impl.setType(cert.getType());
        return impl;
        } catch (IOException ex) {
            // An IOException from writing is rethrown as a JAXBException that keeps only its
            // message, so callers handle one checked exception type.
            throw new JAXBException(ex.getMessage());
        }
    }
}

package lbl.akenti.certs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.util.UTCTime;

/**
 * Base class of the certificate generators: it sets the header fields of
 * the certificate its subclass made, signs it and hands it out. The
 * subclasses set the remaining fields. Set every field before
 * {@link #sign sign}; {@link #generate generate} returns the certificate,
 * signed or not.
 *
 * @see AttributeCertGenerator
 * @see UseCondCertGenerator
 * @see PolicyCertGenerator
 * @see CapabilityCertGenerator
 */
public abstract class
AkentiCertGenerator
{
    protected AkentiCertificate cert;

    protected
    AkentiCertGenerator(AkentiCertificate cert)
    {
        this.cert = cert;
    }

    public void
    setVersionNumber(int version)
    {
        cert.setVersion(version);
    }

    public void
    setUniqueID(String uniqueID)
    {
        cert.setUniqueID(uniqueID);
    }

    public void
    setIssuer(AkentiIssuer issuer)
    {
        cert.setIssuer(issuer);
    }

    public void
    setNotBefore(UTCTime notBefore)
    {
        cert.setNotBefore(notBefore);
    }

    public void
    setNotAfter(UTCTime notAfter)
    {
        cert.setNotAfter(notAfter);
    }

    /**
     * Signs the certificate as it is now.
     *
     * @param alg a java.security.Signature algorithm, e.g. "MD5withRSA"
     * @param key the issuer's private key
     */
    public void
    sign(String alg, PrivateKey key)
    throws IOException, GeneralSecurityException
    {
        cert.sign(alg, key);
    }

    public AkentiCertificate
    generate()
    {
        return cert;
    }
}

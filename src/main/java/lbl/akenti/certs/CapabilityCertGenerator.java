package lbl.akenti.certs;

import java.security.PublicKey;

import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.ConditionalActions;

/**
 * This class already handles some of the required fields of a
 * CapabilityCertificate. They are:
 * <ul>
 *<li>Serial Number
 *<li>AkentiAlorithmIdentifier: SignatureAlg and Canonicalization Alg.
 *<li> Issuer,
 *<li> Signature
 *</ul>
 * User needs tofill the other fields:
 * <ul>
 *<li> Version
 *<li> Not Before
 *<li> Not After
 *<li> SubjectAndCA
 *<li> ResourceName
 *<li> Public Key
 *<li> ActionName
 *<li> Conditional Actions
 *</ul>
 * <p>
 * CapabilityCertGenerator class extends the {@link AkentiCertGenerator AkentiCertGenerator}
 * class to build {@link CapabilityCertificate CapabilityCertificate} objects.
 *
 * @see     PolicyCertGenerator
 */

public class
CapabilityCertGenerator 
extends AkentiCertGenerator
{
    public
    CapabilityCertGenerator()
    {
        // Wraps a fresh CapabilityCertificate. The setters below cast the inherited cert field and
        // forward to its package-private setters.
        super(new CapabilityCertificate());
    }
    
    public void
    setResource(String resource)
    {
        ((CapabilityCertificate) cert).setResource(resource);
    }

    public void
    setPrincipal(AkentiPrincipal ap)
    {
        ((CapabilityCertificate) cert).setPrincipal(ap);
    }
        

    public void
    setPublicKey(PublicKey publicKey)
    {
        ((CapabilityCertificate) cert).setPublicKey(publicKey);
    }
    

    /**
     * If both this array and the conditional actions are empty, the result is refused when read
     * back from a stream or XML.
     */
    public void
    setUnConditionalActions(String[] actions)
    {
        ((CapabilityCertificate) cert).setUnConditionalActions(actions);
    }
        
    public void
    setConditionalActions(ConditionalActions[] conditionalActions)
    {
        ((CapabilityCertificate) cert).setConditionalActions(conditionalActions);
    }
}

package lbl.akenti.certs;

import lbl.akenti.certs.elements.Condition;

/**
 * UseCondCertGenerator class extends the {@link AkentiCertGenerator AkentiCertGenerator}
 * class to build {@link UseCondCertificate UseCondCertificate} objects:
 * the resource, the critical and scope flags, the condition and the actions.
 */
public class
UseCondCertGenerator
extends AkentiCertGenerator
{
    public
    UseCondCertGenerator()
    {
        super(new UseCondCertificate());
    }

    public void
    setResource(String resource)
    {
        ((UseCondCertificate) cert).setResource(resource);
    }

    public void
    setCritical(boolean critical)
    {
        ((UseCondCertificate) cert).setCritical(critical);
    }

    public void
    setLocalScope(boolean localScope)
    {
        ((UseCondCertificate) cert).setLocalScope(localScope);
    }

    public void
    setCondition(Condition condition)
    {
        ((UseCondCertificate) cert).setCondition(condition);
    }

    public void
    setActions(String[] actions)
    {
        ((UseCondCertificate) cert).setActions(actions);
    }
}

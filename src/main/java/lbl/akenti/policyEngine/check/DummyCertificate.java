package lbl.akenti.policyEngine.check;

import java.io.IOException;
import java.text.ParseException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.Certificate;
import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;

import org.w3c.dom.Element;

/**
 * Stands for the certificate of a check entry that has none, e.g. a
 * missing root policy. Its type is "dummy" and it has no fields beyond the
 * placeholder header, so it can be written and read like any certificate.
 */
public class DummyCertificate extends AkentiCertificate {

    public DummyCertificate() {
	super("dummy");
    }

    public String getHashString() {
	return "dummy";
    }

    protected Certificate newInstance() {
	return new DummyCertificate();
    }

    protected void doWrite(AkentiOutputStream drain) throws IOException {
    }

    protected void doRead(AkentiInputStream source)
	throws IOException, ParseException
    {
    }

    protected void doToXML(Element certInfo) {
    }

    protected void doFromXML(Element certInfo) throws ParseException {
    }

    protected void doToText(StringBuffer sbuf) {
    }
}

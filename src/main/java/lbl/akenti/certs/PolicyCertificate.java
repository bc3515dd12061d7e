/*
 * Holds the policy of one resource and supplies the base class's hooks for the stream, XML and
 * text forms. doWrite and doRead have to mirror each other: resource, cache time, then three
 * lists, each written as a count followed by its items. Since the stream form is also what gets
 * signed, this layout fixes the signed bytes. The XML form puts ResourceName and CacheTime first,
 * then repeated elements that doFromXML gathers into the three arrays. The package-private setters
 * are called by the generator before signing, and getHashString keys the certificate by its
 * resource.
 */
package lbl.akenti.certs;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import lbl.akenti.certs.elements.AkentiInputStream;
import lbl.akenti.certs.elements.AkentiOutputStream;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.certs.elements.UseCondIssuerGroup;
import lbl.akenti.util.ParsingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PolicyCertificate class extends the {@link AkentiCertificate AkentiCertificate}
 * class to represent Policy Certificates: the policy of one resource, naming
 * <ul>
 * <li>the certificate authorities trusted for its users (root policies),
 * <li>the groups of use-condition issuers with their directories,
 * <li>the directories of attribute certificates,
 * <li>how long the policy may be cached.
 * </ul>
 *
 * @see PolicyCertGenerator
 */
public final class
PolicyCertificate
extends AkentiCertificate
{
    /**
     * Also serves as the hash string, so two policies for one resource share a key.
     */
    private String resource;

    // how long, in seconds, the policy may be cached
    private long cacheTime;

    /**
     * The constructor, doRead and doFromXML always assign an array, possibly empty, so the stream
     * and XML writers can read length without a null check.
     */
    private CertificateAuthorityInfo[] caInfos;

    /**
     * The getter hands out this array itself; changing its contents after signing changes
     * getSignable, and verify then returns false.
     */
    private UseCondIssuerGroup[] ucGroups;

    /**
     * Written last in both the stream and the XML form.
     */
    private Directory[] attrDirs;


    /**
     * Creates a policy certificate with a placeholder resource and one
     * placeholder use-condition issuer group.
     */
    public
    PolicyCertificate()
    {
        // "Policy" is the type the factory matches on, and it also forms the tags
        // "PolicyCertificate" and "PolicyCertInfo".
        super("Policy");
        resource = "NO_RESOURCE";
        // 3600 seconds, one hour.
        cacheTime = 3600;
        caInfos = new CertificateAuthorityInfo[0];
        // A new certificate therefore writes a group count of 1, not 0.
        ucGroups = new UseCondIssuerGroup[] { new UseCondIssuerGroup() };
        attrDirs = new Directory[0];
    }


    /**
     * Creates a policy certificate from the data in a certificate stream.
     */
    public
    PolicyCertificate(AkentiInputStream in)
    throws IOException, ParseException
    {
        // The fields have no initializers, so the values doRead assigns during super(in) stay.
        super(in);
    }


    public String
    getResource()
    {
        return resource;
    }

    void
    setResource(String resource)
    {
        this.resource = resource;
    }

    public long
    getCacheTime()
    {
        return cacheTime;
    }

    void
    setCacheTime(long cacheTime)
    {
        this.cacheTime = cacheTime;
    }

    public boolean
    containsCertificateAuthorityInfos()
    {
        // True when at least one certificate authority is listed.
        return caInfos.length != 0;
    }

    public CertificateAuthorityInfo[]
    getCertificateAuthorityInfos()
    {
        return caInfos;
    }

    void
    setCertificateAuthorityInfos(CertificateAuthorityInfo[] caInfos)
    {
        this.caInfos = caInfos;
    }

    public UseCondIssuerGroup[]
    getUseCondIssuerGroups()
    {
        return ucGroups;
    }

    void
    setUseCondIssuerGroups(UseCondIssuerGroup[] ucGroups)
    {
        this.ucGroups = ucGroups;
    }

    public Directory[]
    getAttributeDirectories()
    {
        return attrDirs;
    }

    void
    setAttributeDirectories(Directory[] attrDirs)
    {
        this.attrDirs = attrDirs;
    }


    /**
     * Returns the resource: one policy certificate per resource.
     */
    public String
    getHashString()
    {
        return resource;
    }

    protected Certificate
    newInstance()
    {
        // Used by the factory to make blank certificates and by readObject to check the stream's
        // type.
        return new PolicyCertificate();
    }


    /**
     * Writes resource, cache time, then each list as a count and its items.
     */
    protected void
    doWrite(AkentiOutputStream drain)
    throws IOException
    {
        // Any change to this order or spacing makes earlier streams unreadable and earlier
        // signatures fail, since these bytes are signed.
        drain.write(resource);
        drain.write(' ');
        drain.write(cacheTime);
        drain.write(' ');
        // Each count precedes its items, so doRead can size the array first, e.g. two authorities
        // give "2 <ca1> <ca2>".
        drain.write(caInfos.length);
        for ( int i = 0; i < caInfos.length; i++ ) {
            drain.write(' ');
            caInfos[i].writeObject(drain);
        }
        drain.write(' ');
        drain.write(ucGroups.length);
        for ( int i = 0; i < ucGroups.length; i++ ) {
            drain.write(' ');
            ucGroups[i].writeObject(drain);
        }
        drain.write(' ');
        drain.write(attrDirs.length);
        for ( int i = 0; i < attrDirs.length; i++ ) {
            drain.write(' ');
            attrDirs[i].writeObject(drain);
        }
    }

    protected void
    doRead(AkentiInputStream source)
    throws IOException, ParseException
    {
        // Reads in exactly the order doWrite wrote; each element's constructor consumes its own
        // part of the stream.
        resource = source.readString();
        cacheTime = source.readLong();
        caInfos = new CertificateAuthorityInfo[source.readSize()];
        for ( int i = 0; i < caInfos.length; i++ ) {
            caInfos[i] = new CertificateAuthorityInfo(source);
        }
        ucGroups = new UseCondIssuerGroup[source.readSize()];
        for ( int i = 0; i < ucGroups.length; i++ ) {
            ucGroups[i] = new UseCondIssuerGroup(source);
        }
        attrDirs = new Directory[source.readSize()];
        for ( int i = 0; i < attrDirs.length; i++ ) {
            attrDirs[i] = new Directory(source);
        }
    }


    /**
     * Child order is ResourceName, CacheTime, then any CertificateAuthority,
     * UseCondIssuerGroup and AttributeDirectory elements, in that order.
     */
    protected void
    doToXML(Element policyCertInfo)
    {
        Document doc = policyCertInfo.getOwnerDocument();
        Element temp = doc.createElement("ResourceName");
        temp.appendChild(doc.createTextNode(resource));
        policyCertInfo.appendChild(temp);

        temp = doc.createElement("CacheTime");
        temp.appendChild(doc.createTextNode(Long.toString(cacheTime)));
        policyCertInfo.appendChild(temp);

        // Elements of each kind are written together, so doFromXML rebuilds every list in its
        // original order.
        for ( int i = 0; i < caInfos.length; i++ ) {
            temp = doc.createElement("CertificateAuthority");
            caInfos[i].toXML(temp);
            policyCertInfo.appendChild(temp);
        }
        for ( int i = 0; i < ucGroups.length; i++ ) {
            temp = doc.createElement("UseCondIssuerGroup");
            ucGroups[i].toXML(temp);
            policyCertInfo.appendChild(temp);
        }
        for ( int i = 0; i < attrDirs.length; i++ ) {
            temp = doc.createElement("AttributeDirectory");
            attrDirs[i].toXML(temp);
            policyCertInfo.appendChild(temp);
        }
    }

    protected void
    doFromXML(Element policyCertInfo)
    throws ParseException
    {
        // The first two children must be ResourceName then CacheTime; getText throws a
        // ParsingException when a node is missing or named differently.
        Node child = policyCertInfo.getFirstChild();
        resource = getText(child, "ResourceName");

        child = child.getNextSibling();
        try {
            // Surrounding spaces are trimmed, but non-numeric text becomes a ParsingException.
            cacheTime = Long.parseLong(getText(child, "CacheTime").trim());
        } catch ( NumberFormatException ex ) {
            throw new ParsingException("bad CacheTime");
        }

        ArrayList cas = new ArrayList();
        ArrayList groups = new ArrayList();
        ArrayList dirs = new ArrayList();
        // The remaining children may appear in any order or interleaved; each goes to the list for
        // its tag in document order, and a kind with no elements yields an empty array.
        for ( child = child.getNextSibling(); child != null; child = child.getNextSibling() ) {
            String tag = child.getNodeName();
            if ( tag.equals("CertificateAuthority") ) {
                cas.add(new CertificateAuthorityInfo((Element) child));
            } else if ( tag.equals("UseCondIssuerGroup") ) {
                groups.add(new UseCondIssuerGroup((Element) child));
            } else if ( tag.equals("AttributeDirectory") ) {
                dirs.add(new Directory((Element) child));
            } else {
                // Any other node ends the parse with an error rather than being skipped.
                throw new ParsingException("unexpected " + tag + " in PolicyCertInfo");
            }
        }
        // toArray with an array of the right size and type returns that typed array, so the casts
        // hold.
        caInfos = (CertificateAuthorityInfo[]) cas.toArray(new CertificateAuthorityInfo[cas.size()]);
        ucGroups = (UseCondIssuerGroup[]) groups.toArray(new UseCondIssuerGroup[groups.size()]);
        attrDirs = (Directory[]) dirs.toArray(new Directory[dirs.size()]);
    }


    protected void
    doToText(StringBuffer sbuf)
    {
        // This text is for display only; nothing reads it back.
        sbuf.append("  Resource: " + resource + "\n");
        sbuf.append("  Cache Time: " + cacheTime + "\n");
        for ( int i = 0; i < caInfos.length; i++ ) {
            sbuf.append("  Certificate Authority: " + caInfos[i].getDistinguishedName().to500String() + "\n");
            Directory[] dirs = caInfos[i].getIdentityDirectories();
            for ( int j = 0; j < dirs.length; j++ ) {
                sbuf.append("    Identity Directory: " + dirs[j] + "\n");
            }
        }
        for ( int i = 0; i < ucGroups.length; i++ ) {
            // Groups are numbered from 1 in the order of the array.
            sbuf.append("  UseCondition Issuer Group " + (i + 1) + ":\n");
            AkentiPrincipal[] issuers = ucGroups[i].getUCIssuers();
            for ( int j = 0; j < issuers.length; j++ ) {
                sbuf.append("    Name: " + issuers[j].getName().to500String() + "\n");
                sbuf.append("    CA: " + issuers[j].getGuarantor().to500String() + "\n");
            }
            Directory[] dirs = ucGroups[i].getDirectories();
            for ( int j = 0; j < dirs.length; j++ ) {
                sbuf.append("    Directory: " + dirs[j] + "\n");
            }
        }
        for ( int i = 0; i < attrDirs.length; i++ ) {
            sbuf.append("  Attribute Directory: " + attrDirs[i] + "\n");
        }
    }
}

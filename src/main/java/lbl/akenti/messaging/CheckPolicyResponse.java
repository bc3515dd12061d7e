/*
 * Returns the policy information for a policy check as an ordered, unmodifiable list of
 * PolicyInfo. The list is built either from an array by the public constructors or from a parsed
 * CheckPolicyResponseType, and doToJAXBImpl writes it back one element at a time.
 */
package lbl.akenti.messaging;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import lbl.akenti.jaxb.AkentiResponseType;
import lbl.akenti.jaxb.CheckPolicyResponseType;
import lbl.akenti.jaxb.PolicyInfoType;

/**
 * This class stores the policy information in the form of {@link PolicyInfo}.
 * @see AkentiResponse
 */
public final class CheckPolicyResponse extends AkentiResponse
{
    private List polInfosList;

    public CheckPolicyResponse(int uid, AkentiMessage mesg)
    {
        // Zero policy infos give an empty list, not null, so the iterator and array views need no
        // null check.
        this(uid, mesg, new PolicyInfo[0]);
    }

    public CheckPolicyResponse(int uid, AkentiMessage mesg, PolicyInfo pr)
    {
        // Wraps the single PolicyInfo in a one-element array; a null argument is stored as a null
        // entry.
        this(uid, mesg, new PolicyInfo[]{pr});
    }

    public CheckPolicyResponse(int uid, AkentiMessage mesg, PolicyInfo prs[])
    {
        super(uid, mesg);

        this.polInfosList = new ArrayList(prs.length);
        for(int i = 0; i < prs.length; i += 1)
            this.polInfosList.add(prs[i]);
        this.polInfosList = Collections.unmodifiableList(this.polInfosList);
    }

    /**
     * Fills a fresh array sized to the list, so callers get a copy.
     */
    public PolicyInfo[] toPolicyInfosArray()
    {
        PolicyInfo ret[] = new PolicyInfo[polInfosList.size()];
        polInfosList.toArray(ret);
        return ret;
    }

    public Iterator getPolicyInfos()
    {
        // The iterator runs over the read-only list, so its remove and set operations throw
        // UnsupportedOperationException.
        return polInfosList.listIterator();
    }

    CheckPolicyResponse(CheckPolicyResponseType impl)
        throws IOException, ParseException
    {
        super(impl);

        List tempList = impl.getPolicyInfo();
        Iterator iter = tempList.listIterator();
        polInfosList = new ArrayList(tempList.size());
        while(iter.hasNext())
        {
            PolicyInfoType prt = (PolicyInfoType)iter.next();
            polInfosList.add(new PolicyInfo(prt));
        }
        polInfosList = Collections.unmodifiableList(polInfosList);
    }

    protected AkentiResponseType doToJAXBImpl() throws JAXBException
    {
        CheckPolicyResponseType impl = Util.getObjectFactory().
            createCheckPolicyResponseGenerated();

        // The output follows the same iterator order, so the written list matches the stored
        // order.
        Iterator iter = getPolicyInfos();
        List tempList = impl.getPolicyInfo();
        while(iter.hasNext())
        {
            PolicyInfo polInfo = (PolicyInfo)iter.next();
            tempList.add(polInfo.toJAXBImpl());
        }
        return impl;
    }
}

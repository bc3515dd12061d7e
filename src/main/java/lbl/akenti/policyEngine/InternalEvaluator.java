package lbl.akenti.policyEngine;

import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.parsers.Expression;
import lbl.akenti.parsers.Result;

/**
 * Reduces a use-condition's constraint for the user, with the attribute
 * infos of that use-condition.
 */
public interface InternalEvaluator {
    public void setAttributeInfos(AttributeInfo[] infos);
    public AttributeInfo[] getAttributeInfos();
    public Result reduce(Expression expr);
}

/*
 * Expression evaluator that stores the runtime and an attribute-info array but resolves no
 * attributes itself.
 */
package lbl.akenti.policyEngine.impl;

import lbl.akenti.certs.elements.AttributeInfo;
import lbl.akenti.parsers.ExpressionEvaluator;
import lbl.akenti.parsers.Result;
import lbl.akenti.policyEngine.InternalEvaluator;

class DefaultInternalEvaluator
    extends ExpressionEvaluator 
    implements InternalEvaluator
{
    protected lbl.akenti.policyEngine.Runtime runtime;
    protected AttributeInfo[] infos;

    protected DefaultInternalEvaluator(lbl.akenti.policyEngine.Runtime runtime) {
	this.runtime = runtime;
    }

    public void setAttributeInfos(AttributeInfo[] infos) {
	this.infos = infos;
    }

    public AttributeInfo[] getAttributeInfos() {
	return infos;
    }

    /**
     * Ignores op, attribute, value and the stored infos; every call yields Result.NULL unless a
     * subclass overrides it.
     */
    public Result reduce(int op, String attribute, String value) {
	return Result.NULL;
    }
}

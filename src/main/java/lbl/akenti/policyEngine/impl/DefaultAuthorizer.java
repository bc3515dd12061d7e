/*
 * Authorizer that grants nothing: authorize returns false on every call, and the runtime given to
 * setRuntime is only stored for subclasses.
 */
package lbl.akenti.policyEngine.impl;

import lbl.akenti.parsers.ExpressionEvaluator;
import lbl.akenti.policyEngine.Authorizer;

class DefaultAuthorizer implements Authorizer {

    protected lbl.akenti.policyEngine.Runtime runtime;

    protected void setRuntime(lbl.akenti.policyEngine.Runtime runtime) {
	this.runtime = runtime;
    }

    protected class Evaluator extends ExpressionEvaluator {
    }

    public boolean authorize() {
	return false;
    }

}

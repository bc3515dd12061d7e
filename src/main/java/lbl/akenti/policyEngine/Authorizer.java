package lbl.akenti.policyEngine;

/**
 * Answers for attributes held by an authority.
 */
public interface Authorizer {
    public boolean authorize();
}

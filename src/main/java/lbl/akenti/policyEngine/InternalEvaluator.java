package lbl.akenti.policyEngine;

/**
 * Reduces a use-condition's constraint for the user, with the attribute
 * infos of that use-condition.
 */
public interface InternalEvaluator {
}

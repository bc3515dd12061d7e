package lbl.akenti.policyEngine;

/**
 * Finds and verifies the use-condition certificates of each policy.
 */
public interface UseCondCollector {
    public boolean collectAndVerify();
}

/*
 * A value object for one part of a distinguished name. equals and hashCode follow the same
 * matching rules as containsAttribute and containsValue, so pairs can serve as keys in hash-based
 * collections.
 */
package lbl.akenti.util;

/**
 * An attribute/value pair of a distinguished name. Attributes compare without case, values
 * exactly.
 */
public final class Pair {

    private String attribute;
    private String value;

    public Pair(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    public boolean containsAttribute(String attribute) {
        return this.attribute.equalsIgnoreCase(attribute);
    }

    public boolean containsValue(String value) {
        return this.value.equals(value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair)obj;
        return containsAttribute(pair.attribute) && containsValue(pair.value);
    }

    public int hashCode() {
        // Upper-casing the attribute keeps the hash consistent with the case-blind equals, so
        // ou=Staff and OU=Staff hash alike.
        return attribute.toUpperCase().hashCode() * 31 + value.hashCode();
    }

    public String toString() {
        return attribute + "=" + value;
    }
}

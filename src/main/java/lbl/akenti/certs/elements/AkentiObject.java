package lbl.akenti.certs.elements;

/**
 * Base class of the composition elements of certificates.
 */
public abstract class AkentiObject {

    /**
     * Prints parameters in text format.
     *
     * @return object's parameters in text format
     */
    public abstract String paramString();
}

package lbl.akenti.util;

/**
 * Marker interface for the constants shared by the Akenti classes.
 */
public interface AkentiConstants {
}

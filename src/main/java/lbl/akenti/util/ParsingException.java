package lbl.akenti.util;

import java.text.ParseException;

/**
 * A ParseException for Akenti data with no error offset (-1).
 */
public class ParsingException extends ParseException {

    public ParsingException() {
        this("parsing failed");
    }

    public ParsingException(String message) {
        super(message, -1);
    }

    public ParsingException(Throwable cause) {
        this(String.valueOf(cause));
        initCause(cause);
    }
}

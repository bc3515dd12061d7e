package lbl.akenti.dirServices;

import java.io.IOException;

/**
 * Extends IOException, so callers that catch IOException also catch this.
 */
public class DirectoryServiceException extends IOException {

    /**
     * Create an DirectoryServiceException with a message.
     *
     * @param message The exception message.
     */
    public DirectoryServiceException(String message)
    {
        super(message);
    }
}

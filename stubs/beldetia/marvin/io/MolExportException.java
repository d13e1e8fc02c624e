/*
 * Stand-in for the maker's export exception, which can't be had: a molecule that can't be
 * written in the asked format.
 */
package beldetia.marvin.io;

import java.io.IOException;

public class MolExportException extends IOException {

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}

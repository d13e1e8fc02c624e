/*
 * Stand-in for the maker's molecule format exception, which can't be had: a text that can't be
 * read as a molecule.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}

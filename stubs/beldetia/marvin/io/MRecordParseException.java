/*
 * Stand-in for the maker's record parse exception, which can't be had: a record of a molecule
 * file that can't be parsed.
 */
package beldetia.marvin.io;

import java.io.IOException;

public class MRecordParseException extends IOException {
}

/*
 * Stand-in for the maker's file format utility, which can't be had: what a format name
 * (with or without ":options") says about the output.
 */
package beldetia.formats;

import java.util.Locale;
import java.util.Set;

public final class MFileFormatUtil {

    private static final Set<String> WITH_COORDINATES = Set.of("mol", "sdf", "rxn", "rdf");

    private MFileFormatUtil() {
    }

    /** True for formats that carry coordinates (mol, sdf, rxn, rdf), so the output is worth a clean. */
    public static boolean isOutputCleanable(String format) {
        return WITH_COORDINATES.contains(baseName(format));
    }

    /** The format name in lower case, without options. */
    static String baseName(String format) {
        int colon = format.indexOf(':');
        return (colon < 0 ? format : format.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
    }
}

/*
 * Stand-in for the maker's molecule properties utility, which can't be had: tells the
 * formats of the SMILES and SMARTS family.
 */
package beldetia.sss.search;

import java.util.Locale;
import java.util.Set;

public final class MoleculePropertiesUtil {

    private static final Set<String> DAYLIGHT = Set.of("smiles", "cxsmiles", "smarts", "cxsmarts");

    private MoleculePropertiesUtil() {
    }

    /** True for smiles, cxsmiles, smarts and cxsmarts, with or without ":options". */
    public static boolean isDaylightFormat(String format) {
        return DAYLIGHT.contains(format.split(":", 2)[0].trim().toLowerCase(Locale.ROOT));
    }
}

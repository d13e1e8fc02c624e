/*
 * Stand-in for the maker's search options, which can't be had: the search type (2 substructure,
 * 7 full fragment) and the matching switches, written to and read from an option string.
 */
package beldetia.sss.search;

public class SearchOptions {

    private int searchType;
    private boolean exactBondMatching;
    private boolean exactQueryAtomMatching;
    private int undefinedRAtom;

    public SearchOptions(int type) {
        searchType = type;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int type) {
        searchType = type;
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    /** True: bonds match by their stored order only, so Kekule and aromatic forms differ. */
    public void setExactBondMatching(boolean exact) {
        exactBondMatching = exact;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /** True: a plain query atom also asks for the charge, isotope and hydrogen count it has. */
    public void setExactQueryAtomMatching(boolean exact) {
        exactQueryAtomMatching = exact;
    }

    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    public void setUndefinedRAtom(int value) {
        undefinedRAtom = value;
    }

    /** The options as text that {@link #setOptions(String)} reads back. */
    public String getAllOptionsAsString() {
        return "type:" + searchType + " exactBond:" + exactBondMatching + " exactQueryAtom:"
                + exactQueryAtomMatching + " undefinedRAtom:" + undefinedRAtom;
    }

    /** Sets the options named in the text (key:value, space or comma separated); null or "" changes none. */
    public void setOptions(String options) {
        if (options == null) {
            return;
        }
        for (String item : options.trim().split("[\\s,]+")) {
            int colon = item.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = item.substring(0, colon);
            String value = item.substring(colon + 1);
            switch (key) {
                case "type":
                    searchType = Integer.parseInt(value);
                    break;
                case "exactBond":
                    exactBondMatching = Boolean.parseBoolean(value);
                    break;
                case "exactQueryAtom":
                    exactQueryAtomMatching = Boolean.parseBoolean(value);
                    break;
                case "undefinedRAtom":
                    undefinedRAtom = Integer.parseInt(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown search option: " + item);
            }
        }
    }
}

/*
 * Stand-in for the maker's molecule search options, which can't be had: the search options
 * of a structure search (see SearchOptions).
 */
package beldetia.sss.search;

public class MolSearchOptions extends SearchOptions {

    public MolSearchOptions(int type) {
        super(type);
    }
}

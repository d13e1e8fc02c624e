/*
 * Stand-in for the maker's search exception, which can't be had: a structure search that could
 * not be run.
 */
package beldetia.sss.search;

public class SearchException extends Exception {

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}

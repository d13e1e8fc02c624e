/*
 * Stand-in for the maker's reaction exception, which can't be had: a reaction scheme that could
 * not be read or applied.
 */
package beldetia.reaction;

public class ReactionException extends Exception {

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }
}

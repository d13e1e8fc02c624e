/*
 * Stand-in for the maker's licence exception, which can't be had.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the maker's licence manager, which can't be had: it always answers that a product
 * is not licensed.
 */
package beldetia.license;

public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: no licence can be had here. */
    public boolean isLicensed(String product, String environment) {
        return false;
    }
}

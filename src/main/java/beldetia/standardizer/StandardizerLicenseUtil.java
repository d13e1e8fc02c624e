package beldetia.standardizer;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

/**
 * The licence check of the standardizer actions.
 */
public final class StandardizerLicenseUtil {

    private StandardizerLicenseUtil() {
    }

    /**
     * @throws LicenseException unless the standardizer is licensed in the environment
     */
    public static void checkLicense(Class<?> action, String environment) {
        if (!LicenseHandler.getInstance().isLicensed("Standardizer", environment)) {
            throw new LicenseException("No valid license for the Standardizer: the action "
                    + action.getSimpleName() + " can not be run.");
        }
    }
}

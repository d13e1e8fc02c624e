/*
 * Gives one shared java.util.logging logger named "beldetia.standardizer", created once when the
 * class loads.
 */
package beldetia.standardizer;

import java.util.logging.Logger;

/**
 * The logger of the standardizer.
 */
public final class StandardizerLogger {

    private static final Logger LOGGER = Logger.getLogger("beldetia.standardizer");

    private StandardizerLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}

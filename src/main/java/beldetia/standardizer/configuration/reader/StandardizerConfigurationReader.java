/*
 * The one source a StandardizerActionRunner can take a configuration from through
 * setConfigurationReader.
 */
package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.configuration.StandardizerConfiguration;

/**
 * Gives a standardizer configuration.
 */
public interface StandardizerConfigurationReader {

    StandardizerConfiguration getConfiguration();
}

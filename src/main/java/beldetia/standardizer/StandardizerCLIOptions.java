/*
 * Holds the command line settings as public fields that JCommander fills from the arguments, with
 * the defaults given in the initialisers: SMILES output and SEVERE logging. Positional arguments
 * collect into inputs, and each one passes InputValidator. The --loglevel value goes through
 * LevelConverter.
 */
package beldetia.standardizer;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * The command line options of {@link StandardizerCLI}.
 */
public class StandardizerCLIOptions {

    /** Reads a log level name such as "severe" or "off". */
    public static class LevelConverter implements IStringConverter<Level> {
        @Override
        public Level convert(String value) {
            // Level.parse accepts upper-case level names or integers, so "severe" becomes SEVERE;
            // an unknown name makes Level.parse throw IllegalArgumentException.
            return Level.parse(value.toUpperCase(Locale.ROOT));
        }
    }

    /** Rejects an unknown option, which JCommander would otherwise take as an input. */
    public static class InputValidator implements IParameterValidator {
        @Override
        public void validate(String name, String value) {
            // Any positional value starting with '-' is rejected, so an input that itself begins
            // with a dash can't be given.
            if (value.startsWith("-")) {
                throw new ParameterException("Unknown option: " + value);
            }
        }
    }

    @Parameter(description = "input file(s)/string(s)", validateWith = InputValidator.class)
    public List<String> inputs = new ArrayList<>();

    /**
     * help = true lets this flag pass even when checks for required parameters would fail.
     */
    @Parameter(names = {"-h", "--help"}, help = true)
    public boolean help;

    @Parameter(names = {"-ha", "--help-actions"})
    public boolean helpaction;

    @Parameter(names = {"-g", "--ignore-error"})
    public boolean ignoreError;

    @Parameter(names = "--empty-mol-on-error")
    public boolean emptyMolOnError;

    @Parameter(names = "--unstandardized-mol-on-error")
    public boolean unstandardizedMolOnError;

    @Parameter(names = {"-c", "--config"})
    public String config;

    @Parameter(names = {"-f", "--format"})
    public String format = "smiles";

    @Parameter(names = {"-o", "--output"})
    public String outputPath;

    @Parameter(names = {"-e", "--export-fields-to-smiles"})
    public boolean exportFieldsToSmiles;

    @Parameter(names = {"-v", "--verbose"})
    public boolean verbose;

    @Parameter(names = "--log")
    public String logPath;

    @Parameter(names = "--loglevel", converter = LevelConverter.class)
    public Level logLevel = Level.SEVERE;

    @Parameter(names = {"-rp", "--report-property"})
    public String reportPropertyName;

    @Parameter(names = "--single-thread")
    public boolean singleThread;
}

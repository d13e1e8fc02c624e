package beldetia.standardizer;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.standardizer.actions.StereoCleanAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.concurrent.StandardizerResult;
import beldetia.standardizer.concurrent.StandardizerRunner;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.util.logging.CustomFormatter;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h4>About logging</h4>
 * <p>
 * Command line tool uses Java Logging capabilities to store messages. Log level
 * can be set with the <code>--loglevel</code> option.
 * <ul>
 * <li><b>CONFIG</b>: Command line arguments are stored in the log file</li>
 * <li><b>OFF</b>: If a log file is given, the level is raised to CONFIG</li>
 * </ul>
 * </p>
 * 
 */
public class StandardizerCLI {

	/**
	 * Text written to System.err in case of severe, uncaught exceptions.
	 */
	private static final String CRITICAL_ERROR_MESSAGE = "ERROR: An error occured during standardization. Use \"--log <filepath>\" option to log error message!"
			+ "\nUse the --ignore-error option to ignore configuration and input file related errors.";

	/**
	 * Text written to System.err in case of severe, uncaught exceptions, when
	 * a log file has been defined.
	 */
	private static final String CRITICAL_ERROR_WITH_LOG_MESSAGE = "ERROR: An error occured during standardization, check the log for details."
			+ "\nUse the --ignore-error option to ignore configuration and input file related errors.";

	/**
	 * The name of the property for exception messages when standardizing or
	 * exporting structures fails.
	 */
	private static final String EXCEPTION_PROPERTY_NAME = "STANDARDIZER_EXCEPTION";

	/**
	 * Line separator in the current system.
	 */
	private static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * General help for command line tool.
	 */
	public static final String HELP_TEXT = "Standardizer " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2013 Acme Molecular."
			+ LINE_SEPARATOR
			+ "Molecule standardizer."
			+ LINE_SEPARATOR
			+ "Usage:"
			+ LINE_SEPARATOR
			+ "  standardize [input file(s)/string(s)] -c <config file/string> [options]"
			+ LINE_SEPARATOR
			+ LINE_SEPARATOR
			+ "General options: "
			+ LINE_SEPARATOR
			+ "  -h, --help                          this help message"
			+ LINE_SEPARATOR
			+ "  -ha, --help-actions                 list of available actions"
			+ LINE_SEPARATOR
			+ "  -g, --ignore-error                  continue with next molecule on error"
			+ LINE_SEPARATOR
			+ "      --empty-mol-on-error            write an empty molecule, and continue"
			+ LINE_SEPARATOR
			+ "                                      with next molecule on error"
			+ LINE_SEPARATOR
			+ "      --unstandardized-mol-on-error   write the original molecule, and continue"
			+ LINE_SEPARATOR
			+ "                                      with next molecule on error"
			+ LINE_SEPARATOR
			+ LINE_SEPARATOR
			+ "Input options:"
			+ LINE_SEPARATOR
			+ "  -c, --config <filepath|string>      configuration XML file"
			+ LINE_SEPARATOR
			+ "                                      or action string,"
			+ LINE_SEPARATOR
			+ "                                      actions separated by \"..\","
			+ LINE_SEPARATOR
			+ "Output options:"
			+ LINE_SEPARATOR
			+ "  -f, --format <format>               output file format (default: smiles)"
			+ LINE_SEPARATOR
			+ "  -o, --output <filepath>             output file (default: standard output)"
			+ LINE_SEPARATOR
			+ "  -e, --export-fields-to-smiles       export property fields to SMILES"
			+ LINE_SEPARATOR
			+ "  -v, --verbose                       verbose output with time results"
			+ LINE_SEPARATOR
			+ "      --log <filepath>                write log messages to file"
			+ LINE_SEPARATOR
			+ "                                      default: write log to system error"
			+ LINE_SEPARATOR
			+ "      --loglevel <level>              sets the log level"
			+ LINE_SEPARATOR
			+ "                                      levels: [severe|warning|info|off]"
			+ LINE_SEPARATOR
			+ "  -rp, --report-property <prop-name>  name of the property to wirte report"
			+ LINE_SEPARATOR
			+ LINE_SEPARATOR
			+ "Examples:"
			+ LINE_SEPARATOR
			+ "  standardize in.sdf -c \"removefragment..aromatize..[O-][N+]=O>>O=N=O\""
			+ LINE_SEPARATOR
			+ "  standardize in.sdf -c \"aromatize..clean:templates.sdf\""
			+ LINE_SEPARATOR
			+ "  standardize in.sdf -c Standardizer.xml -f sdf -o o.sdf";

	/**
	 * Help message for Standardizer configuration action strings.
	 */
	public static final String ACTION_STRING_HELP_TEXT = "Valid actionstrings are:"
			+ LINE_SEPARATOR
			+ "  absolutestereo:clear           clear absolute stereo flag"
			+ LINE_SEPARATOR
			+ "  absolutestereo:set             set absolute stereo flag"
			+ LINE_SEPARATOR
			+ "  addexplicitH                   convert implicit hydrogens to explicit"
			+ LINE_SEPARATOR
			+ "  aliastoatom                    convert pseudo and alias atoms to normal atoms"
			+ LINE_SEPARATOR
			+ "  aliastogroup                   convert pseudo and alias atoms to groups"
			+ LINE_SEPARATOR
			+ "  aromatize                      perform general, Daylight type, aromatization"
			+ LINE_SEPARATOR
			+ "  aromatize:b                    perform basic, BeldeTia type, aromatization"
			+ LINE_SEPARATOR
			+ "  aromatize:l                    perform loose aromatization"
			+ LINE_SEPARATOR
			+ "  clean                          perform partial clean in 2D"
			+ LINE_SEPARATOR
			+ "  clean:<template file>          perform template based clean in 2D"
			+ LINE_SEPARATOR
			+ "  clean:3                        perform clean in 3D"
			+ LINE_SEPARATOR
			+ "  clean:full                     perform full clean in 2D"
			+ LINE_SEPARATOR
			+ "  clean:removezcoordinate        remove z coordinate of 3D structures"
			+ LINE_SEPARATOR
			+ "  clearisotopes                  convert isotope to the given chemical element"
			+ LINE_SEPARATOR
			+ "  clearstereo                    clear tetrahedral and double bond"
			+ LINE_SEPARATOR
			+ "                                 stereo information"
			+ LINE_SEPARATOR
			+ "  clearstereo:chirality          clear tetrahedral stereo information"
			+ LINE_SEPARATOR
			+ "  clearstereo:doublebond         clear double bond stereo information"
			+ LINE_SEPARATOR
			+ "  clearstereo:singleupordownbond clear \"Single Up or Down\" bonds (wiggly bonds)"
			+ LINE_SEPARATOR
			+ "                                 connecting to chiral centers"
			+ LINE_SEPARATOR
			+ "  convertdoublebonds:crossed     convert unspecified double bond stereo"
			+ LINE_SEPARATOR
			+ "                                 to crossed representation"
			+ LINE_SEPARATOR
			+ "  convertdoublebonds:wiggly      convert unspecified double bond stereo"
			+ LINE_SEPARATOR
			+ "                                 to wiggly representation"
			+ LINE_SEPARATOR
			+ "  converttoenhancedstereo:abs    convert to enhanced stereo; stereogenic"
			+ LINE_SEPARATOR
			+ "                                 centers without enhanced stereo flag go into a"
			+ LINE_SEPARATOR
			+ "                                 new \"abs\" groups"
			+ LINE_SEPARATOR
			+ "  converttoenhancedstereo:and    convert to enhanced stereo; stereogenic"
			+ LINE_SEPARATOR
			+ "                                 centers without enhanced stereo flag go into a"
			+ LINE_SEPARATOR
			+ "                                 new \"and\" groups"
			+ LINE_SEPARATOR
			+ "  converttoenhancedstereo:or     convert to enhanced stereo; stereogenic"
			+ LINE_SEPARATOR
			+ "                                 centers without enhanced stereo flag go into a"
			+ LINE_SEPARATOR
			+ "                                 new \"or\" groups"
			+ LINE_SEPARATOR
			+ "  creategroup                    create group from abbreviated group definition"
			+ LINE_SEPARATOR
			+ "                                 e.g., \"creategroup:Val,Ser,Boc\""
			+ LINE_SEPARATOR
			+ "  dearomatize                    convert aromatic bonds to Kekule representation"
			+ LINE_SEPARATOR
			+ "  map                            add atom maps"
			+ LINE_SEPARATOR
			+ "  map reaction                   add atom maps to reaction"
			+ LINE_SEPARATOR
			+ "  mesomerize                     take canonical mesomer form"
			+ LINE_SEPARATOR
			+ "  neutralize                     neutralize charged molecules"
			+ LINE_SEPARATOR
			+ "  reaction SMARTS                transform molecule according to reaction SMARTS"
			+ LINE_SEPARATOR
			+ "  removeatomvalues               remove atom values (extra atom labels)"
			+ LINE_SEPARATOR
			+ "  removeattacheddata             remove attached data from molecules"
			+ LINE_SEPARATOR
			+ "  removeexplicitH                convert explicit hydrogens to implicit ones"
			+ LINE_SEPARATOR
			+ "    :bridgehead                  connecting to bridgehead atom"
			+ LINE_SEPARATOR
			+ "    :charged                     charged explicit hydrogens"
			+ LINE_SEPARATOR
			+ "    :hconnected                  hydrogen connected to hydrogen atom"
			+ LINE_SEPARATOR
			+ "    :isotopic                    isotopic explicit hydrogens"
			+ LINE_SEPARATOR
			+ "    :lonely                      hydrogens without any connections"
			+ LINE_SEPARATOR
			+ "    :mapped                      mapped explicit hydrogens"
			+ LINE_SEPARATOR
			+ "    :polymerendgroup             hydrogen connected to a SRU S-group"
			+ LINE_SEPARATOR
			+ "    :radical                     radical explicit hydrogens"
			+ LINE_SEPARATOR
			+ "    :sgroup                      hydrogen which is the only atom in an S-group"
			+ LINE_SEPARATOR
			+ "    :sgroupend                   hydrogen connected to a Superatom S-group"
			+ LINE_SEPARATOR
			+ "    :valenceerror                hydrogen connected to an atom which has"
			+ LINE_SEPARATOR
			+ "                                 valence error"
			+ LINE_SEPARATOR
			+ "    :wedged                      wedged explicit hydrogens"
			+ LINE_SEPARATOR
			+ "  removefragment                 remove fragments according to atom count"
			+ LINE_SEPARATOR
			+ "    method=keeplargest           keep the largest fragment "
			+ LINE_SEPARATOR
			+ "    method=keepsmallest          keep the smallest fragment"
			+ LINE_SEPARATOR
			+ "    method=removelargest         remove the largest fragment"
			+ LINE_SEPARATOR
			+ "    method=removesmallest        remove the smallest fragment"
			+ LINE_SEPARATOR
			+ "      measure=atomcount          remove fragments according to atom count"
			+ LINE_SEPARATOR
			+ "      measure=molmass            remove fragments according to molecular mass"
			+ LINE_SEPARATOR
			+ "      measure=heavyatomcount     remove fragments according to"
			+ LINE_SEPARATOR
			+ "                                 heavy atom count, e.g., keep smallest"
			+ LINE_SEPARATOR
			+ "                                 fragment according to molecular mass:"
			+ LINE_SEPARATOR
			+ "                                 \"removefragment:method=removesmallest"
			+ LINE_SEPARATOR
			+ "                                 :measure=molmass\""
			+ LINE_SEPARATOR
			+ "  removergroupdefinitions        remove R-group definitions; keep root structure"
			+ LINE_SEPARATOR
			+ "  removestereocarebox            remove stereo search markers from double bonds"
			+ LINE_SEPARATOR
			+ "  sgroups:contract               contract S-groups"
			+ LINE_SEPARATOR
			+ "  sgroups:expand                 expand S-groups"
			+ LINE_SEPARATOR
			+ "  sgroups:ungroup                ungroup S-groups"
			+ LINE_SEPARATOR
			+ "  tautomerize                    take canonical tautomer form"
			+ LINE_SEPARATOR
			+ "  unmap                          remove atom maps"
			+ LINE_SEPARATOR
			+ "  wedgeclean                     rearranges stereo wedges according to"
			+ LINE_SEPARATOR
			+ "                                 IUPAC recommendations";

	/**
	 * Iterator over results of the standardization.
	 */
	private final Iterator<StandardizerResult> results;

	/**
	 * Constructor of the class.
	 * 
	 * @param configuration
	 *            user specified configuration.
	 * @param input
	 *            iterator over the molecules to be standardized.
	 * @param threadCount
	 *            thread count.
	 * @param reportPropertyName
	 *            property name where the standardization report is to be stored.
	 */
	private StandardizerCLI(StandardizerConfiguration configuration,
			Iterator<Molecule> input, int threadCount, String reportPropertyName) {

		// threadCount is 1 with the single-thread setting, otherwise the number of available
		// processors.
		results = StandardizerRunner.resultIterator(input, configuration,
				threadCount, reportPropertyName);
	}

	/**
	 * Collects property field names from the input files of the importers.
	 * 
	 * @param in
	 *            importer.
	 * @param maxRecords
	 *            max. record number.
	 * @param ignoreError
	 *            if <code>true</code> files that can not be read are skipped.
	 * @return the array of the property names.
	 * @throws IOException
	 * @throws MRecordParseException
	 */
	private static String[] collectFields(MolImporter[] in, int maxRecords,
			boolean ignoreError) throws IOException, MRecordParseException {
		// fieldsList keeps names in first-seen order without duplicates. Example: file A has [ID,
		// NAME] and file B has [NAME, MW], giving [ID, NAME, MW]. Importers without a file name
		// are skipped, so only file inputs contribute field names.
		ArrayList<String> fieldsList = new ArrayList<String>();
		for (int i = 0; i < in.length; i++) {
			MolImporter importer = in[i];
			String filename = importer.getFileName();
			if (filename != null) {
				Vector<String> fieldsVector = new Vector<String>();
				try (FileInputStream stream = new FileInputStream(filename)) {
					MRecordReader mrr = MolFileHandler.collectFileInfo(
							stream, maxRecords,
							fieldsVector);
					mrr.close();
				} catch (final IOException e) {
					// With --ignore-error, an unreadable file contributes no fields and the scan
					// goes on with the next importer. Otherwise the IOException ends the
					// collection.
					if (ignoreError) {
						continue;
					} else {
						throw e;
					}
				}
				for (int j = 0; j < fieldsVector.size(); ++j)
					if (fieldsList.contains(fieldsVector.elementAt(j)) == false)
						fieldsList.add(fieldsVector.elementAt(j));
			}
		}
		String[] fields = new String[fieldsList.size()];
		fieldsList.toArray(fields);
		return fields;
	}

	/**
	 * Runs the standardization.
	 * 
	 * @param configuration
	 *            user specified configuration.
	 * @param importers
	 *            importer(s) of the original molecules.
	 * @param out
	 *            output stream.
	 * @param settings
	 *            settings.
	 * @throws Exception
	 */
	private static void run(StandardizerConfiguration configuration,
			MolImporter[] importers, PrintStream out,
			StandardizerCLIOptions settings) throws Exception {

		long start = System.currentTimeMillis();
		String[] fields = null;

		// Field names are collected only when -e is given and the output format is a Daylight
		// format, scanning at most 500 records per file. Otherwise fields stays null for the
		// exporter.
		if (settings.exportFieldsToSmiles
				&& MoleculePropertiesUtil.isDaylightFormat(settings.format)) {
			fields = collectFields(importers, 500, settings.ignoreError);
		}

		MolExporter exporter = new MolExporter(out, settings.format, false,
				fields);

		final boolean cleanable = MFileFormatUtil
				.isOutputCleanable(settings.format);

		/*
		 * For cleanable output formats: adding a final partial clean action if
		 * the last action is not a 2D clean, and adding a stereo clean action
		 */
		if (cleanable
				&& !(configuration.getActions().get(
						configuration.getActionCount() - 1) instanceof Clean2DAction)) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("id", "FINAL_CLEAN");
			params.put("type", "Partial");
			configuration.addAction(new Clean2DAction(params));
		}

		if (cleanable)
			configuration.addAction(new StereoCleanAction(
					Collections.<String, String> emptyMap()));

		final StandardizerCLI cli = new StandardizerCLI(
				configuration,
				StandardizerCLI.createIterator(importers),
				settings.singleThread ? 1 : Runtime.getRuntime()
						.availableProcessors(), settings.reportPropertyName);

		StandardizerResult result = null;

		try {
			Molecule output = null;
			// i counts every result from 1, including failed ones, so "molecule No. i" in the log
			// is the 1-based position of the record in the input order.
			for (int i = 1; cli.results.hasNext(); ++i) {
				output = null;
				result = cli.results.next();

				// With none of the three error options set, the first failure prints its stack
				// trace and is rethrown. The catch blocks below handle it, so processing stops at
				// that molecule and the remaining results are not written.
				if (result.isExceptionOccured()) {
					if (!settings.ignoreError && !settings.emptyMolOnError
							&& !settings.unstandardizedMolOnError) {
						result.getOccurredException().printStackTrace();
						throw result.getOccurredException();
					} else {
						/*
						 * Write the original or an empty molecule in place of
						 * the failed one
						 */
						if (settings.emptyMolOnError
								|| settings.unstandardizedMolOnError) {
							// When both options are given, the original molecule wins over the
							// empty one. With only --ignore-error set, nothing is written for a
							// failed molecule, so the output has fewer records than the input.
							output = settings.unstandardizedMolOnError ? result
									.getOriginal() : new Molecule();
							output.setProperty(EXCEPTION_PROPERTY_NAME, result
									.getOccurredException().getMessage());
							// Error records are written with reportError set, so a failed export
							// of this record is itself replaced by an empty molecule.
							export(exporter, output, true);
						}

						StandardizerLogger.getLogger().log(
								Level.SEVERE,
								"Error at molecule No. " + i + ": "
										+ result.getOccurredException().getMessage(),
								result.getOccurredException());
					}
				} else {
					output = result.getStandardized();
					// Any of the error-tolerant options makes export failures produce a
					// placeholder record instead of ending the run.
					export(exporter, output, settings.ignoreError
							|| settings.emptyMolOnError
							|| settings.unstandardizedMolOnError);
				}
			}

			long end = System.currentTimeMillis();

			if (settings.verbose)
				System.err.println("\nTotal running time (ms): "
						+ (end - start));

		} catch (LicenseException e) {
			StandardizerLogger.getLogger().log(Level.SEVERE, e.getMessage(), e);
			System.err.println(e.getMessage());
			return;
		} catch (Exception e) {
			StandardizerLogger.getLogger().log(Level.SEVERE, e.getMessage(), e);
			if (settings.logPath != null)
				System.err.println(CRITICAL_ERROR_WITH_LOG_MESSAGE);
			else
				System.err.println(CRITICAL_ERROR_MESSAGE);
			return;
		} finally {
			try {
				exporter.close();
			} catch (Throwable t) {
				System.err.println("Error while closing " + exporter);
				if (StandardizerLogger.getLogger().isLoggable(Level.SEVERE))
					StandardizerLogger.getLogger().log(Level.SEVERE,
							"Error while closing " + exporter, t);
			}
			for (MolImporter importer : importers) {
				try {
					importer.close();
				} catch (Throwable t) {
					System.err.println("Error while closing " + importer);
					if (StandardizerLogger.getLogger().isLoggable(Level.SEVERE))
						StandardizerLogger.getLogger().log(
								Level.SEVERE,
								"Error while closing " + importer, t);
				}
			}
		}
	}

	/**
	 * Creates the array of the importers from a string list.
	 * 
	 * @param inputs
	 *            a list of strings which mean files with molecules, and
	 *            molecular data.
	 * @return an array of the importers of the molecules.
	 * @throws IOException
	 */
	private static MolImporter[] createImporters(List<String> inputs)
			throws IOException {
		MolImporter[] importers = new MolImporter[inputs.size()];
		try {
			for (int i = 0; i < inputs.size(); i++) {
				// An argument that is not an existing file is parsed as molecule text, for example
				// a SMILES string such as "CCO", using the platform default charset. A parse
				// failure becomes an IOException naming the argument.
				if (!new File(inputs.get(i)).exists()) {
					try {
						importers[i] = new MolImporter(new ByteArrayInputStream(
								inputs.get(i).getBytes()));
					} catch (MolFormatException e) {
						throw new IOException(
								"The input does not exist, or can not be parsed as a molecule: "
										+ inputs.get(i), e);
					}
				} else {
					importers[i] = new MolImporter(inputs.get(i));
				}
			}
		} catch (IOException e) {
			// The importers created before the failing input are closed.
			for (MolImporter importer : importers) {
				if (importer != null) {
					importer.close();
				}
			}
			throw e;
		}
		return importers;
	}

	/**
	 * Writes the molecule; on export failure optionally writes an empty
	 * molecule carrying the error message instead.
	 * 
	 * @param exporter
	 *            the exporter to write to.
	 * @param molecule
	 *            the molecule to write.
	 * @param reportError
	 *            if <code>false</code>, export errors are rethrown.
	 * @throws IOException
	 */
	private static void export(final MolExporter exporter, Molecule molecule,
			boolean reportError) throws IOException {
		try {
			exporter.write(molecule);
		} catch (final MolExportException e) {
			if (!reportError) {
				throw e;
			}
			// On export failure, an empty molecule carrying the error message is written in place
			// of the molecule, so the output keeps one record per result. If this second write
			// also fails, its exception propagates.
			molecule = new Molecule();
			molecule.setProperty(EXCEPTION_PROPERTY_NAME, e.getMessage());
			exporter.write(molecule);
		}
	}

	/**
	 * The Standardizer command line tool. Molecules from input file(s) are
	 * standardized according to the user defined configuration. Configuration
	 * can be defined in two ways:
	 * <ul>
	 * <li>as a file (an XML file)</li>
	 * <li>or with an action string</li>
	 * </ul>
	 * Standardized molecules then can be written to an output in various file
	 * formats.
	 * <p>
	 * For more information see {@link #HELP_TEXT help} and
	 * {@link #ACTION_STRING_HELP_TEXT action string help} text.
	 * </p>
	 * 
	 * 
	 * @param args
	 *            command line arguments, see {@link #HELP_TEXT help text of the
	 *            Standardizer}.
	 */
	public static void main(String[] args) {
		StandardizerCLIOptions settings = new StandardizerCLIOptions();

		try {
			// JCommander fills the fields of settings from args. Unknown or malformed options exit
			// with status 1 before any other work is done.
			new JCommander(settings, args);
		} catch (ParameterException e) {
			printError(e.getMessage(), false);
			System.exit(1);
		}

		// --help takes precedence over --help-actions. Both return before logging is configured or
		// any input is read.
		if (settings.help) {
			System.out.println(HELP_TEXT);
			return;
		}

		if (settings.helpaction) {
			System.out.println(ACTION_STRING_HELP_TEXT);
			return;
		}

		final Logger logger = StandardizerLogger.getLogger();
		// set log level
		logger.setLevel(settings.logLevel);

		if (settings.logPath == null) {
			// Adding new console handler
			final Handler handler = new ConsoleHandler();
			handler.setFormatter(new CustomFormatter());
			logger.addHandler(handler);
			// Turning off parent handlers keeps records from also going to the root logger's own
			// console handler, which would print each message twice.
			logger.setUseParentHandlers(false);
		} else {
			// When logging to a file, level OFF is raised to CONFIG, so that at least the command
			// line below is recorded.
			if (StandardizerLogger.getLogger().getLevel() == Level.OFF)
				StandardizerLogger.getLogger().setLevel(Level.CONFIG);
			try {
				// Adding new file handler
				final Handler handler = new FileHandler(settings.logPath);
				handler.setFormatter(new CustomFormatter());
				logger.addHandler(handler);
				logger.setUseParentHandlers(false);
				if (logger.isLoggable(Level.CONFIG)) {
					final StringBuilder sb = new StringBuilder();
					sb.append("standardize");
					// Example of the logged line: "standardize in.sdf -c aromatize -o o.sdf".
					for (final String arg : args)
						sb.append(" " + arg);
					logger.log(Level.CONFIG, sb.toString());
				}
			} catch (final IOException e) {
				System.err.println("Error creating log file: "
						+ settings.logPath);
			}
		}

		// checking the configuration
		if (settings.config == null) {
			String error = "The following option is required: -c, --config";
			printError(error, settings.logPath != null);
			logger.log(Level.SEVERE, error);
			System.exit(1);
		}

		StandardizerConfiguration configuration = null;

		// An existing file is read as an XML configuration. Any other value is treated as an
		// action string, with relative paths in it, such as "clean:templates.sdf", resolved
		// against the working directory.
		File file = new File(settings.config);
		try {
			Standardizer standardizer = null;
			if (file.exists()) {
				standardizer = new Standardizer(file);
			} else {
				standardizer = new Standardizer(settings.config, System
						.getProperty("user.dir"));
			}
			configuration = standardizer.getConfiguration();
		} catch (IllegalArgumentException e) {
			printError(e.getMessage(), settings.logPath != null);
			logger.log(Level.SEVERE, "Standardizer configuration error: ", e);
			System.exit(1);
		}

		// configuration validation and error handling
		if (!configuration.isValid()) {
			// An invalid configuration with exactly one action is taken as an unrecognized string
			// or a missing file and always exits, even with --ignore-error.
			if (configuration.getActionCount() == 1) {
				String errorMessage = "ERROR: Configuration can not be recognized: "
						+ "\""
						+ settings.config
						+ "\"\n"
						+ "Invalid action string, or configuration file does not exist!";
				printError(errorMessage, settings.logPath != null);
				logger.log(Level.SEVERE, errorMessage);
				System.exit(1);
			} else {
				String errorMessage = StandardizerConfiguration
						.createErrorMessage(configuration);

				// Without --ignore-error, any invalid action aborts the run with status 1. With
				// it, the invalid actions are dropped and the valid ones still run.
				if (settings.ignoreError == false) {
					printError(errorMessage, settings.logPath != null);
					System.err
							.println("Use the --ignore-error option to ignore errors.");
					// write out error message to log too
					logger.log(Level.SEVERE, errorMessage);
					System.exit(1);
				} else {
					System.err.println("WARNING:");
					System.err.println(errorMessage);
					logger.log(Level.WARNING, errorMessage);
					for (StandardizerAction action : configuration.getActions()) {
						if (!action.isValid()) {
							configuration.removeAction(action);
						}
					}
				}
			}
		}

		// Output is buffered, whether it goes to standard output or to the -o file.
		try (final PrintStream out = settings.outputPath == null ? new PrintStream(
				new BufferedOutputStream(System.out))
				: new PrintStream(new BufferedOutputStream(
						new FileOutputStream(settings.outputPath)))) {

			// if input is not defined as an argument, try to read from
			// the standard input
			if (settings.inputs == null || settings.inputs.isEmpty())
				run(configuration, new MolImporter[] { new MolImporter(System.in) }, out,
						settings);
			else
				run(configuration, StandardizerCLI.createImporters(settings.inputs), out,
						settings);
		} catch (final IOException e) {
			// Errors from opening the output file or creating importers are printed and logged
			// here, and main then returns.
			StandardizerCLI.printError(e.getMessage(), settings.logPath != null);
			logger.log(Level.SEVERE, "IO Error occurred during standardization!", e);
		} catch (final Exception e) {
			StandardizerCLI.printError(e.getMessage(), settings.logPath != null);
			logger.log(Level.SEVERE,
					"Unknown exception occurred during standardization!", e);
		}
	}

	/**
	 * Prints the specified error message to the system error.
	 * 
	 * @param message
	 *            error message.
	 * @param hasLogFile
	 *            <code>true</code> if a log file was specified; otherwise a
	 *            hint about the <code>--log</code> option is appended.
	 */
	private static void printError(final String message,
			final boolean hasLogFile) {
		System.err.println("ERROR:");
		System.err.println(message);
		// Without a log file, a hint about the --log option is appended to the message.
		if (!hasLogFile)
			System.err
					.println("Use \"--log <filepath>\" option to log error message!");
	}

	/**
	 * Returns an iterator over molecules from the specified molecule importers.
	 * 
	 * @param importers
	 *            molecule importers.
	 * @return the iterator for the molecules from the specified molecule
	 *         importers.
	 */
	private static Iterator<Molecule> createIterator(
			final MolImporter[] importers) {
		// The iterator looks one molecule ahead. hasNext reads a molecule and caches it in
		// lastRead, so repeated hasNext calls do not consume molecules. next hands out the cached
		// molecule and clears the cache, so calling next without hasNext returns null. remove does
		// nothing.
		return new Iterator<Molecule>() {
			int current = 0;
			Molecule lastRead = null;

			@Override
			public boolean hasNext() {
				if (lastRead != null)
					return true;

				while (lastRead == null && current < importers.length) {
					try {
						lastRead = importers[current].read();
						// A null read means the current importer is exhausted. The iterator then
						// moves on through the next importers until one gives a molecule.
						if (lastRead == null) {
							current++;
						}
					} catch (final MolFormatException ex) {
						// A malformed record is skipped, and reading goes on with the next one.
						StandardizerLogger.getLogger().log(Level.WARNING,
								"Could not load molecule!", ex);
					} catch (final IOException e) {
						StandardizerLogger.getLogger().log(Level.WARNING,
								"Could not load molecule file!", e);
						break;
					}
				}

				return (lastRead != null);
			}

			@Override
			public Molecule next() {
				final Molecule result = lastRead;
				lastRead = null;

				return result;
			}

			@Override
			public void remove() {
			}
		};
	}
}

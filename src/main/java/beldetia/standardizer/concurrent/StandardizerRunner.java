package beldetia.standardizer.concurrent;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import com.beldetia.util.concurrent.Processor;

import java.io.IOException;
import java.util.Iterator;

/**
 * Uses multi-threaded processing to apply a standardization configuration to a set of Molecules.
 */
public class StandardizerRunner {

    /**
     * ErrorHandlingPolicy is used to control the execution behavior, when a {@link StandardizerResult} results in exception.
     */
    public static enum ErrorHandlingPolicy {
        /**
         * On Exception aborts the evaluation and throws an exception.
         */
        HALT,
        /**
         * Skip the afflicted {@link Molecule}.
         */
        SKIP,
        /**
         * Return with an empty molecule.
         */
        EMPTY_MOLECULE,
        /**
         * Return with the original input molecule.
         */
        ORIGINAL_MOLECULE
    }

    /**
     * Processor object implements the actual processing.
     */
    private final Processor<Molecule, StandardizerResult> processor;

    /**
     * Creates a StandardizerRunner instance for the specified Molecule input, StandardizerConfiguration and threadCount.
     *
     * <p>Creates a StandardizerRunner instance and initializes degree of parallelism for the specified number of threads.
     * The specified <b>threadCount</b> determines the number of {@link StandardizerWorker} process instances,
     * paraller being able to process individual Molecules independently from each other.</p>
     * <p>The specified <b>configuration</b> parameter is used to initialize individual StandardizerWorker instances.</p>
     * <p>The specified molecule input iterator is used to provide the input molecules,
     * the StandardizerResult iterator output preserves the input order.</p>
     *
     * @param iterator an Iterator for Molecule instances
     * @param configuration a configuration instance used to initialize individual
     *  {@link StandardizerWorker} instances
     *
     * @throws IllegalArgumentException if the specified threadCount is less than one
     * @throws NullPointerException if the specified input or configuration is null
     */
    public StandardizerRunner(Iterator<Molecule> iterator, StandardizerConfiguration configuration) {
        this(iterator, configuration, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Creates a StandardizerRunner instance for the specified Molecule input, StandardizerConfiguration and threadCount.
     *
     * <p>Creates a StandardizerRunner instance and initializes degree of parallelism for the specified number of threads.
     * The specified <b>threadCount</b> determines the number of {@link StandardizerWorker} process instances,
     * paraller being able to process individual Molecules independently from each other.</p>
     * <p>The specified <b>configuration</b> parameter is used to initialize individual StandardizerWorker instances.</p>
     * <p>The specified molecule input iterator is used to provide the input molecules,
     * the StandardizerResult iterator output preserves the input order.</p>
     *
     * @param iterator an Iterator for Molecule instances
     * @param configuration a configuration instance used to initialize individual {@link StandardizerWorker} instances
     * @param threadCount number of `thread`(s) used to process input molecule instances
     *
     * @throws IllegalArgumentException if the specified threadCount is less than one
     * @throws NullPointerException if the specified input or configuration is null
     */
    public StandardizerRunner(Iterator<Molecule> iterator, StandardizerConfiguration configuration, int threadCount) {
        this(iterator, configuration, threadCount, null);
    }

    /**
     * Creates a StandardizerRunner instance for the specified Molecule input, StandardizerConfiguration and threadCount.
     *
     * <p>Creates a StandardizerRunner instance and initializes degree of parallelism for the specified number of threads.
     * The specified <b>threadCount</b> determines the number of {@link StandardizerWorker} process instances,
     * paraller being able to process individual Molecules independently from each other.</p>
     * <p>The specified <b>configuration</b> parameter is used to initialize individual StandardizerWorker instances.</p>
     * <p>The specified molecule input iterator is used to provide the input molecules,
     * the StandardizerResult iterator output preserves the input order.</p>
     *
     * <p>If the reportPropertyName input parameter is not null or empty, the standardization change report will be stored in
     * the original Molecule object provided as input. The reportPropertyName will be used as the SDF property field ID.</p>
     *
     * @param iterator an Iterator for Molecule instances
     * @param configuration a configuration instance used to initialize individual {@link StandardizerWorker} instances
     * @param threadCount number of `thread`(s) used to process input molecule instances
     * @param reportPropertyName name of the property to add the changelog report to
     *
     * @throws IllegalArgumentException if the specified threadCount is less than one
     * @throws NullPointerException if the specified input or configuration is null
     */
    public StandardizerRunner(Iterator<Molecule> iterator, StandardizerConfiguration configuration, int threadCount, String reportPropertyName) {
        if (threadCount < 1) {
            throw new IllegalArgumentException("Thread count must be at least one.");
        }
        StandardizerWorker[] workers = new StandardizerWorker[threadCount];
        for (int i = 0; i < threadCount; i++) {
            workers[i] = new StandardizerWorker(configuration, reportPropertyName);
        }
        processor = new Processor<Molecule, StandardizerResult>(iterator, workers);
    }

    /**
     * Creates a standardized Molecule iterator from a Molecule iterator.
     *
     * <p>Returns an Iterator that returns standardized Molecule objects of the input iterator.
     * The number of standardization threads is determined by the specified threadCount input parameter.</p>
     * <p>When ErrorHandlingPolicy is <code>HALT</code> a RuntimeException thrown instantly when there is an exception
     * during the evaluation of the results.
     * <p>When ErrorHandlingPolicy is <code>SKIP</code> then <code>null</code> is returned for the molecules causing errors.</p>
     * <p>When ErrorHandlingPolicy is <code>EMPTY_MOLECULE</code> then an empty molecule is returned.</p>
     * <p>When ErrorHandlingPolicy is <code>ORIGINAL_MOLECULE</code> then the original molecule is returned.</p>
     *
     * @param iterator an Iterator for input Molecule instances
     * @param configuration standardizer configuration used to initialize individual {@link StandardizerWorker} instances
     * @param threadCount number of `thread`(s) used to process input molecule instances
     * @param exceptionHandling determines whether or not to throw exception in case of problems
     * @param reportPropertyName name of the property to add the changelog report to
     *
     * @return result iterator
     */
    public static Iterator<Molecule> iterator(Iterator<Molecule> iterator,
            StandardizerConfiguration configuration,
            int threadCount,
            ErrorHandlingPolicy exceptionHandling,
            String reportPropertyName) {
        final Iterator<StandardizerResult> resultIterator = resultIterator(iterator, configuration, threadCount, reportPropertyName);

        return new Iterator<Molecule>() {
            StandardizerResult next = null;

            @Override
            public boolean hasNext() {
                if (next != null) {
                    return true;
                }
                if (resultIterator.hasNext()) {
                    next = resultIterator.next();
                }
                return next != null;
            }

            @Override
            public Molecule next() {
                Molecule resultMolecule = null;
                try {
                    resultMolecule = evaluate(exceptionHandling, next);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Standardization failed for the input structure!", ex);
                }
                next = null;
                return resultMolecule;
            }

            @Override
            public void remove() {
                // do nothing
            }
        };
    }

    /**
     * Returns a StandardizerResult iterator that generates StandardizerResult instances.
     *
     * @param iterator an Iterator for Molecule instances
     * @param configuration standardizer configuration used to initialize individual StandardizerWorker instances
     * @param threadCount number of `thread`(s) used to process input molecule instances
     * @param reportPropertyName name of the property to add the changelog report to
     *
     * @return StandardizerResult iterator instance.
     */
    public static Iterator<StandardizerResult> resultIterator(Iterator<Molecule> iterator, StandardizerConfiguration configuration, int threadCount, String reportPropertyName) {
        return new StandardizerRunner(iterator, configuration, threadCount, reportPropertyName).processor;
    }

    /**
     * Standardizes molecules from input and saves results to output.
     *
     * <p>Standardization is performed in parallel.
     * The number of molecules to process at once is determined by the specified threadCount input paramater.
     * The standardization of the individual molecules is done based on the provided standardizer
     * configuration object.</p>
     * <p>Any failed standardization is handled according to the specified ErrorHandlingPolicy.
     * Output order corresponds to input order.</p>
     *
     * @param input molecules importer
     * @param output molecules format and destionation configuration
     * @param configuration standardizer configuration used to initialize individual
     * @param threadCount number of `thread`(s) used to process input molecule instances
     * @param exceptionHandling determines whether or not to throw exception in case of problems
     * @param reportPropertyName name of the SD-file property to store the standardization changelog
     *
     * @throws MolExportException in case of exporter failures
     * @throws IOException in case of inpurt/output exceptions
     */
    public static void standardize(final MolImporter input,
            final MolExporter output,
            final StandardizerConfiguration configuration,
            final int threadCount, final ErrorHandlingPolicy exceptionHandling, final String reportPropertyName) throws MolExportException, IOException {
        Iterator<Molecule> moleculeIterator = iterator(input.iterator(), configuration, threadCount, exceptionHandling, reportPropertyName);
        while (moleculeIterator.hasNext()) {
            Molecule molecule = moleculeIterator.next();
            if (molecule != null) {
                output.write(molecule);
            }
        }
    }

    /**
     * Evaluate the Molecule generated by the {@link StandardizerWorker}.
     *
     * <p>If there was an error during the standardization process then the proper Molecule is set up to return as a result.
     * <code>HALT</code> policy aborts the execution of the processing writing the error information.
     * <code>SKIP</code> policy skips the current molecule and the processing continues.
     * <code>EMPTY_MOLECULE</code> policy returns with an empty molecule. <code>ORIGINAL_MOLECULE</code> policy
     * returns the original input un-transformed Molecule.</p>
     *
     * @param exceptionHandling determines whether or not to throw execption in case of problems
     * @param result the result to evaluate
     *
     * @return the new Molecule to return from the processing or null if the molecule is skipped
     *
     * @throws Exception to indicate the error happend during the processing
     */
    protected static Molecule evaluate(ErrorHandlingPolicy exceptionHandling, StandardizerResult result) throws Exception {
        if (!result.isExceptionOccured()) {
            return result.getStandardized();
        }
        Molecule resultMolecule = null;
        switch (exceptionHandling) {
            case EMPTY_MOLECULE:
                resultMolecule = new Molecule();
                break;
            case ORIGINAL_MOLECULE:
                resultMolecule = result.getOriginal();
                break;
            case HALT:
                // the iterator wraps this into a RuntimeException
                throw result.getOccurredException();
            default:
                break;
        }
        return resultMolecule;
    }

}

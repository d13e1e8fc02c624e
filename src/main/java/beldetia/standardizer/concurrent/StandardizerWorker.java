package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.runner.BasicStandardizerRunner;
import beldetia.struc.Molecule;

import com.beldetia.util.concurrent.Worker;

import java.util.List;

/**
 * Worker class to process a single Molecule using a provided configuration.
 */
class StandardizerWorker extends Worker<Molecule, StandardizerResult> {

    private BasicStandardizerRunner runner;
    private String reportPropertyName;

    /**
     * Creates instance with the specified configuration.
     *
     * @param configuration a StandardizerConfiguration object that is used to instantiate the
     * StandardizerConfiguration needed for each processing it by the {@link BasicStandardizerRunner}
     *
     * @throws IllegalArgumentException if the creation of the runner has failed.
     */
    public StandardizerWorker(StandardizerConfiguration configuration) throws IllegalArgumentException {
        // each worker uses its own copy of the configuration
        runner = new BasicStandardizerRunner(configuration.cloneConfiguration());
    }

    /**
     * Creates instance with the specified configuration.
     *
     * @param configuration a StandardizerConfiguration object that is used to instantiate the
     * StandardizerConfiguration needed for each processing it by the {@link BasicStandardizerRunner}
     * @param reportPropertyName name of the property to add the changelog report to
     *
     * @throws IllegalArgumentException if the creation of the runner has failed.
     */
    public StandardizerWorker(StandardizerConfiguration configuration, String reportPropertyName) throws IllegalArgumentException {
        this(configuration);
        if (reportPropertyName != null && !reportPropertyName.isEmpty()) {
            this.reportPropertyName = reportPropertyName;
        }
    }

    /**
     * Gives the configuration instance of the worker.
     *
     * @return the configuration used by the worker runner.
     */
    public StandardizerConfiguration getConfiguration() {
        if (runner != null) {
            return runner.getConfiguration();
        }
        return null;
    }

    /**
     * Standardizes the Molecule of the input job.
     *
     * <p>At first, a clone of the original molecule is created to produce the intermediate result needed
     * for debugging exceptions later and the standardizer runner is initialized with the given job molecule.
     * The job objects molecule instance is used as the the input for the runner and the result is aquired after
     * the standardization.</p>
     * <p>To map the atoms of the original molecule, changes list is collected after the standardization.
     * Applied standardizer actions are added as well.</p>
     *
     * @param structure the molecule which is standardized and returned within the
     * {@link  StandardizerResult}
     *
     * @return the standardized result of each job
     */
    @Override
    public StandardizerResult process(final Molecule structure) {
        StandardizerResult result = null;
        Molecule original = structure;
        try {
            original = structure.cloneMolecule();

            List<Changes> changeList = null;
            List<StandardizerAction> appliedActions;

            runner.setMolecule(structure);

            changeList = runner.standardizeAndWait();
            appliedActions = runner.getAppliedActions();

            result = new StandardizerResult(original, structure,
                    changeList,
                    appliedActions);
            if (reportPropertyName != null && !reportPropertyName.isEmpty()) {
                structure.setProperty(reportPropertyName, createReport(result));
            }
        } catch (Exception ex) {
            result = new StandardizerResult(original, ex);
        }
        return result;
    }
    
    private static String createReport(StandardizerResult result) {
        StringBuilder report = new StringBuilder();
        for (StandardizerAction action : result.getAppliedActions()) {
            report.append(action.getDescriptor().getName());
            if (action.getID() != null && !action.getID().isEmpty()) {
                report.append(" (ID: ");
                report.append(action.getID());
                report.append(")");
            }
            report.append("\n");
        }
        return report.toString();
    }

}

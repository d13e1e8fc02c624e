/*
 * Contract for running a configuration's actions on one molecule. standardize runs them on a
 * background thread, which can be cancelled and observed through property change listeners and the
 * current/progress getters. standardizeAndWait runs them on the calling thread and returns the
 * changes. The configuration comes either directly or from a reader. Both run methods may throw
 * IllegalArgumentException.
 */
package beldetia.standardizer.runner;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Runs the actions of a configuration on a molecule.
 */
public interface StandardizerActionRunner extends Licensable, Cloneable {

    void setConfigurationReader(StandardizerConfigurationReader configurationReader);

    void setConfiguration(StandardizerConfiguration configuration);

    StandardizerConfiguration getConfiguration();

    void setMolecule(Molecule molecule);

    /** Runs the actions on a background thread. */
    void standardize() throws IllegalArgumentException;

    /** Runs the actions on the caller's thread and returns their changes. */
    List<Changes> standardizeAndWait() throws IllegalArgumentException;

    void cancel();

    int getCurrent();

    String getCurrentActionName();

    int getProgessLength();

    boolean isRunning();

    void addPropertyChangeListener(PropertyChangeListener changeListener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    List<StandardizerAction> getAppliedActions();

    List<Changes> getChanges();

    void setTargetGroup(String groupName);

    void setTargetGroups(String... groupNames);

    void setIgnoreConfigurationErrors(boolean ignore);

    /**
     * Redeclared as public with a covariant return type, so callers get a runner back without
     * casting.
     */
    StandardizerActionRunner clone() throws CloneNotSupportedException;

    /**
     * Every implementation inherits this license check unless it overrides it. The check asks the
     * LicenseHandler singleton about "Standardizer" with a null second argument.
     */
    @Override
    default boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Standardizer", null);
    }
}

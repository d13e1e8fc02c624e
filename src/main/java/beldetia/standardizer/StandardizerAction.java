package beldetia.standardizer;

import beldetia.license.Licensable;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;

/**
 * A standardizer action: one step of a configuration, applied to a molecule.
 */
public interface StandardizerAction extends Licensable {

    StandardizerActionDescriptor getDescriptor();

    boolean isValid();

    boolean isAvailable();

    /**
     * Applies the action to the molecule in place.
     *
     * @return the changes made
     */
    Changes standardize(Molecule molecule);

    StandardizerAction cloneItem();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String property, PropertyChangeListener listener);

    String getID();

    boolean isActive();

    void setActive(boolean active);
}

package beldetia.standardizer;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class of a standardize action.
 *
 */
public abstract class AbstractStandardizerAction implements StandardizerAction, Licensable, Cloneable, PropertyChangeListener {

    public static final String CONFIG_PATH_KEY = "configPath";
    public static final String ID_KEY = "id";
    public static final String FORMAT_KEY = "format";

    /**
     * Replaced in clone() so the copy does not share its listener registrations with the original.
     */
    protected PropertyChangeSupport support = new PropertyChangeSupport(this);
    private StandardizerActionDescriptor descriptor;

    /**
     * ID of the action in the configuration.
     */
    @Persistent
    private String id;

    private boolean available = true;
    
    private boolean active = true;

    private boolean valid = true;

    private String licenseEnvironment;

    private static final Logger logger = StandardizerLogger.getLogger();
    
    /**
     *
     * @param params                        Map of parameters for this action.
     */
    protected AbstractStandardizerAction(Map<String, String> params) {
        // The action listens to its own descriptor and re-fires its property changes to the
        // action's own listeners (see propertyChange).
        descriptor = new StandardizerActionDescriptor(getClass());
        descriptor.addPropertyChangeListener(this);
        // Null params are accepted; the id then stays null.
        if (params != null) {
            if (params.containsKey(ID_KEY)) {
                setID(params.get(ID_KEY));
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public StandardizerActionDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isValid() {
        // Validity needs both a non-empty descriptor name and the valid flag.
        return !"".equals(getDescriptor().getName()) && valid;
    }

    /**
     * Set the action to be valid or invalid.
     *
     * @param value 
     */
    public void setValid(boolean value) {
        valid = value;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Apply the standardize action to the molecule.
     * It applies the action to each component of the molecule - which is
     * a result of a {@link #getComponents(Molecule)}.
     * Then it calls the {@link #standardize1(Molecule)} method
     * to apply the action. 
     *
     * @param molecule          The molecule to be transformed.
     * @return                  Returns with the change descriptor.
     *          This descriptor contains the modified and the original molecule.
     * @throws IllegalArgumentException If the molecule is null.
     *
     * @see Changes
     */
    @Override
    public final Changes standardize(Molecule molecule) {

        // The null check comes before the license check, so a null molecule fails with
        // IllegalArgumentException whatever the license state.
        if (molecule == null) {
            logger.log(Level.SEVERE, "Standardizer called with null molecule!");
            throw new IllegalArgumentException("Molecule is null!");
        }

        // The license is checked on every call, before any change is made.
        StandardizerLicenseUtil.checkLicense(this.getClass(), licenseEnvironment);

        // The aggregate is built on the whole input, with a clone as the original, so index maps
        // span all atoms and not a single component.
        Changes result = new Changes(molecule, this);
        List<Molecule> components = getComponents(molecule);
        if (components != null) {
            for (Molecule mol : components) {
                Changes changes = standardize1(mol);
                // Changes does not override equals, so this is an identity test. A Changes
                // returned as the aggregate itself is not appended onto itself.
                if (changes != null && !result.equals(changes)) {
                    result.append(changes);
                }
            }
        } else {
            // Reached only when a subclass override of getComponents returns null; the base
            // version always returns a list.
            Changes changes = standardize1(molecule);
            if (changes != null && !result.equals(changes)) {
                result.append(changes);
            }
        }
        return result;
    }

    /**
     * Apply the standardize action to the molecule.
     * 
     * @param molecule
     * @return Returns with a Changes instance. This descriptor contains
     * the modified and the original molecule.
     * @throws IllegalArgumentException
     *
     * @see Changes
     */
    protected abstract Changes standardize1(Molecule molecule) throws IllegalArgumentException;

    /**
     * {@inheritDoc }
     */
    @Override
    public StandardizerAction cloneItem() {
        StandardizerAction clone;
        try {
            // A failed clone yields null after logging, so callers of cloneItem must handle null.
            clone = clone();
        } catch (CloneNotSupportedException e) {
            clone = null;
            logger.log(Level.SEVERE, "Standardizer action can not be cloned!" + getClass().getName(), e);
        }
        return clone;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public AbstractStandardizerAction clone() throws CloneNotSupportedException {
        // super.clone() is shallow, so support and descriptor are replaced to keep the copy's
        // listeners and descriptor separate from the original's.
        AbstractStandardizerAction newInstance = (AbstractStandardizerAction) super.clone();
        newInstance.support = new PropertyChangeSupport(newInstance);
        newInstance.descriptor = this.descriptor.clone();
        newInstance.descriptor.addPropertyChangeListener(newInstance);
        if (id != null) {
            newInstance.id = id;
        }
        newInstance.active = active;
        newInstance.available = available;
        newInstance.valid = valid;
        return newInstance;
    }

    /**
     * Allows PropertyChangeListeners to be removed from a specific
     * property.
     *
     * @param property The name of the property.
     * @param listener The PropertyChangeListener.
     * @see PropertyChangeSupport.removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
     */
    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    /**
     * Allows PropertyChangeListeners to be added to a specific
     * property.
     *
     * @param property The property.
     * @param listener The PropertyChangeListener.
     *
     */
    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    /**
     * Allows PropertyChangeListeners to be removed.
     *
     * @param listener The PropertyChangeListener.
     * @see PropertyChangeSupport.removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * Allows PropertyChangeListeners to be added.
     *
     * @param listener The PropertyChangeListener.
     * @see PropertyChangeSupport.addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Standardizer", licenseEnvironment);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + getID() + " active=" + active + " valid=" + valid + " available=" + available + " [descriptor=" + getDescriptor().toString() + "]";
    }

    /**
     * Delegate the events forwarded.
     *
     * @param evt
     * @see StandardizerActionDescriptor
     * @see PropertyChangeSupport
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events from this action's own descriptor are forwarded, re-sourced to this action.
        // PropertyChangeSupport skips events whose old and new values are equal and non-null.
        if (evt.getSource().equals(descriptor)) {
            support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    /**
     * Get the ID of the action.
     * @return 
     */
    @Override
    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns with the collection of components of the molecule.
     * 
     * @param molecule
     * @return Returns with a List of components of the molecule.
     */
    protected List<Molecule> getComponents(Molecule molecule) {
        List<Molecule> result = new ArrayList<Molecule>();
        getComponents(molecule, result);
        return result;
    }

    /**
     * Get all component of the molecule and add them to the result set.
     * @param molecule
     * @param result
     */
    private void getComponents(Molecule molecule, List<Molecule> result) {
        // R-group molecules are tested before reactions, and each container is listed after its
        // parts. For example, two reactants and one product give [r0, r1, p0, reaction].
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (molecule instanceof RgMolecule) {
            getComponents((RgMolecule) molecule, result);
        } else if (reaction != null) {
            getComponents(reaction, result);
        } else {
            result.add(molecule);
        }
    }

    /**
     * Get all component of the molecule and add them to the result set.
     * @param molecule
     * @param result
     */
    private void getComponents(RxnMolecule molecule, List<Molecule> result) {
        for (int i = 0; i < molecule.getReactantCount(); i++) {
            getComponents(molecule.getReactant(i), result);
        }
        for (int i = 0; i < molecule.getProductCount(); i++) {
            getComponents(molecule.getProduct(i), result);
        }
        for (int i = 0; i < molecule.getAgentCount(); i++) {
            getComponents(molecule.getAgent(i), result);
        }
        result.add(molecule);
    }

    /**
     * Get all component of the molecule and add them to the result set.
     * @param molecule
     * @param result
     */
    private void getComponents(RgMolecule molecule, List<Molecule> result) {
        // Order: the root's components, then every member of every R-group, then the R-group
        // molecule itself.
        getComponents(molecule.getRoot(), result);
        for (int i = 0; i < molecule.getRgroupCount(); i++) {
            for (int j = 0; j < molecule.getRgroupMemberCount(i); j++) {
                getComponents(molecule.getRgroupMember(i, j), result);
            }
        }
        result.add(molecule);
    }

}

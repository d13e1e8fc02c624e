/*
 * Runs a configured list of standardizer actions over a molecule, either on the calling thread
 * through standardizeAndWait or on a background LicenseThread through standardize. The action list
 * is looked up from the configuration by target group names and cached. A single Runnable walks
 * that list by a shared index, skips inactive actions and throws on invalid ones unless
 * configuration errors are ignored. It records which actions altered the structure and collects
 * the Changes they report, and the atoms those Changes name drive later partial-clean actions.
 * Progress getters read the same index and cancel flag, and a "running" property change fires when
 * the loop finishes without an exception.
 */
package beldetia.standardizer.runner;

import beldetia.calculations.clean.Cleaner;
import beldetia.license.LicenseThread;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.actions.StereoCleanAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.advancedactions.CleanAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class BasicStandardizerRunner implements StandardizerActionRunner {
	protected Molecule molecule;
	private StandardizerConfiguration configuration;

	/**
	 * Starts true, so isRunning is false before the first run; volatile so a cancel from another
	 * thread is seen by the loop.
	 */
	private volatile boolean canceled = true;
	private int index = 0;
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(
			this);
	private List<StandardizerAction> appliedActions = new ArrayList<StandardizerAction>();
	protected Thread backgroundThread = null;
	private String[] groupNames;
	private List<Changes> changeList;
	private boolean ignoreConfigurationErrors = false;

	/**
	 * Built at construction, but configuration, group names and molecule are read only when it
	 * runs, so setters called later still take effect.
	 */
	private Runnable strategy = initializeStrategy();

	/**
	 * Rebuilt by setConfiguration, setTargetGroup(s) and at the start of every run; the progress
	 * getters read it.
	 */
	private List<StandardizerAction> cachedActions;

	public BasicStandardizerRunner(
			StandardizerConfigurationReader configurationReader) {
		setConfigurationReader(configurationReader);
	}

	public BasicStandardizerRunner(StandardizerConfiguration configuration) {
		setConfiguration(configuration);
	}

	private Runnable initializeStrategy() {
		return new Runnable() {

			@Override
			public void run() {
				standardize(getMolecule());
			}

			private void standardize(Molecule mol) {
				// Refetched so the loop and the progress getters walk the same list for this run.
				cachedActions = configuration.getActions(groupNames);
				appliedActions.clear();
				List<MolAtom> changedAtoms = new ArrayList<MolAtom>();
				// Clearing the flag here overrides any cancel issued before the run began.
				setCanceled(false);
				setIndex(0);
				changeList = new ArrayList<Changes>();
				// Cancel is checked only between actions, so a running action always completes.
				while (isRunning()) {
					StandardizerAction action = cachedActions.get(getIndex());
					if (action.isActive()) {
						if (action instanceof InvalidStandardizerAction) {
							if (!ignoreConfigurationErrors) {
								throw new IllegalArgumentException(
										((InvalidStandardizerAction) action)
												.getErrorMessage());
							}
						} else if (!action.isValid()) {
							if (!ignoreConfigurationErrors) {
								throw new IllegalArgumentException(
										"The action "
												+ (action.getID() == null ? "at index "
														+ (getIndex() + 1)
														: action.getID())
												+ " has invalid parameters!");
							}
						} else {
							// Graph-invariant snapshot; comparing it afterwards detects structural
							// change even when an action reports no Changes.
							long invariant = mol.getGrinvCC();
							// Partial cleans act on atoms that earlier actions added or modified;
							// if no earlier action touched any atom, nothing is cleaned and the
							// action is not recorded as applied.
							if ((action instanceof Clean2DAction && Clean2DAction.Type.PARTIAL
									.equals(((Clean2DAction) action).getType()))
									|| (action instanceof CleanAction && CleanAction.Type.PARTIAL
											.equals(((CleanAction) action)
													.getType()))) {
								if (!changedAtoms.isEmpty()) {
									int dimension = mol.getDim();
									partialClean(getMolecule(), dimension,
											changedAtoms);
								}
								if (invariant != mol.getGrinvCC()) {
									// the structure changed during cleaning
									appliedActions.add(action);
								}
							} else {
								Changes changes = action.standardize(mol);
								// Stereo clean actions are never added to the applied list and
								// their Changes are not kept.
								if (action instanceof StereoCleanAction
										|| changes == null) {
									if (!(action instanceof StereoCleanAction)
											&& invariant != mol.getGrinvCC()) {
										// mark actions which modified the
										// structure but don't return changes
										appliedActions.add(action);
									}
								} else {
									if (changes.isModified()
											|| invariant != mol.getGrinvCC()) {
										appliedActions.add(action);
									}
									// Atoms accumulate across the whole run and may repeat; the
									// later contains checks tolerate duplicates.
									changedAtoms.addAll(changes
											.getAddedAtoms());
									changedAtoms.addAll(changes
											.getModifiedAtoms());
									changeList.add(changes);
								}
							}

						}
					}
					setIndex(getIndex() + 1);
				}
				getChangeSupport()
						.firePropertyChange("running",
								true, false);
			}

		};
	}

	/*
	 * Stores the current parities and the stereo flags of bonds touching
	 * changed atoms, then cleans the structure keeping unchanged atoms fixed.
	 * Falls back to a full clean if the partial clean fails.
	 */
	private void partialClean(Molecule target, int dim,
			List<MolAtom> changedAtoms) {

		// Both passes are skipped when the molecule has dimension 0.
		if (target.getDim() > 0) {
			for (int i = 0; i < target.getAtomCount(); i++) {
				MolAtom atom = target.getAtom(i);
				int parity = target.getLocalParity(i);
				atom.setFlags(parity, 7);
			}
		}
		if (target.getDim() > 0) {
			for (int i = 0; i < target.getBondCount(); i++) {
				MolBond bond = target.getBond(i);
				MolAtom ligand1 = bond.getCTAtom1();
				MolAtom ligand4 = bond.getCTAtom4();
				// Only bonds with both reference ligands set, where at least one of them was
				// changed, get their stereo stored.
				if (ligand1 != null && ligand4 != null
						&& (changedAtoms.contains(ligand1) || changedAtoms
								.contains(ligand4))) {
					int stereo = target.getStereo2(bond, ligand1, ligand4);
					bond.setFlags(stereo, 448);
				}
			}
		}
		// Unchanged atoms are held in place; for 5 atoms with atoms 1 and 3 changed, the fixed
		// indices are {0, 2, 4}.
		if (!Cleaner.partialClean(target, dim, getFixed(target, changedAtoms),
				null)) {
			Cleaner.clean(target, dim, null);
		}
	}

	/**
	 * Returns indices in ascending order; each atom costs a linear scan of the changed list.
	 */
	private int[] getFixed(Molecule target, List<MolAtom> changedAtoms) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < target.getAtomCount(); i++) {
			MolAtom atom = target.getAtom(i);
			if (!changedAtoms.contains(atom)) {
				result.add(i);
			}
		}
		int[] array = new int[result.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = result.get(i);
		}
		return array;
	}

	@Override
	public void setConfigurationReader(
			StandardizerConfigurationReader configurationReader) {
		setConfiguration(configurationReader.getConfiguration());
	}

	@Override
	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	@Override
	public void standardize() throws IllegalArgumentException {
		// Waits for the previous background run to finish before starting another; an interrupt
		// while waiting keeps the caller's interrupt status and starts no run.
		if (backgroundThread != null) {
			try {
				backgroundThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Exceptions thrown by the strategy on this thread do not reach the caller; listeners see
		// completion through the "running" event.
		backgroundThread = new LicenseThread(getStrategy());
		backgroundThread.start();
	}

	@Override
	public void cancel() {
		setCanceled(true);
	}

	@Override
	public int getCurrent() {
		return getIndex();
	}

	@Override
	public String getCurrentActionName() {
		// null once the run is past the last action
		return getIndex() < cachedActions.size() ? cachedActions.get(getIndex())
				.getDescriptor().getName() : null;
	}

	@Override
	public int getProgessLength() {
		return cachedActions.size();
	}

	@Override
	public boolean isRunning() {
		// May be called from another thread while the background loop advances the index.
		return !isCanceled() && getIndex() < cachedActions.size();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener changeListener) {
		getChangeSupport().addPropertyChangeListener(changeListener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public List<Changes> standardizeAndWait() throws IllegalArgumentException {
		// Runs on the calling thread, so IllegalArgumentException for invalid actions reaches the
		// caller directly.
		getStrategy().run();
		// Each run assigns a new list, so a list returned earlier is not altered by later runs.
		return changeList;
	}

	protected Runnable getStrategy() {
		return strategy;
	}

	protected void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	protected boolean isCanceled() {
		return canceled;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	protected int getIndex() {
		return index;
	}

	@Override
	public void setConfiguration(StandardizerConfiguration configuration) {
		this.configuration = configuration;
		// Uses the current group names so the progress getters reflect the new configuration
		// immediately.
		cachedActions = configuration.getActions(groupNames);
	}

	public Molecule getMolecule() {
		return molecule;
	}

	protected void setChangeSupport(PropertyChangeSupport changeSupport) {
		this.changeSupport = changeSupport;
	}

	protected PropertyChangeSupport getChangeSupport() {
		return changeSupport;
	}

	@Override
	public StandardizerConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public List<StandardizerAction> getAppliedActions() {
		// A copy, so callers cannot alter the runner's record and a later run clearing it does not
		// empty their list.
		return new ArrayList<StandardizerAction>(appliedActions);
	}

	@Override
	public void setTargetGroup(String groupName) {
		this.groupNames = new String[] { groupName };
		cachedActions = configuration.getActions(groupNames);
	}

	@Override
	public void setTargetGroups(String... groupNames) {
		this.groupNames = groupNames;
		cachedActions = configuration.getActions(groupNames);
	}

	public String[] getTargetGroups() {
		return groupNames;
	}

	/**
	 * Creates a clone of this {@code BasicStandardizerRunner} with a cloned
	 * configuration, its own listeners and applied actions, and the same
	 * target groups and configuration error handling.
	 *
	 * @return a clone of this {@code BasicStandardizerRunner} instance.
	 * @throws CloneNotSupportedException
	 */
	@Override
	public BasicStandardizerRunner clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly; the lines below replace those the clone must not
		// share.
		BasicStandardizerRunner clone = (BasicStandardizerRunner) super.clone();
		// The anonymous Runnable is bound to the instance that created it, so the clone needs its
		// own or it would run the original.
		clone.strategy = clone.initializeStrategy();
		clone.setConfiguration(configuration.cloneConfiguration());
		clone.changeSupport = new PropertyChangeSupport(clone);
		clone.appliedActions = new ArrayList<StandardizerAction>();
		clone.setTargetGroups(groupNames);
		clone.setIgnoreConfigurationErrors(ignoreConfigurationErrors);
		return clone;
	}

	@Override
	public void setLicenseEnvironment(String env) {
		if (configuration != null) {
			// Applies to every action the configuration returns without a group filter, not only
			// the cached target-group actions.
			for (StandardizerAction action : configuration.getActions()) {
				action.setLicenseEnvironment(env);
			}
		}
	}

	@Override
	public List<Changes> getChanges() {
		// Null until the first run starts.
		return changeList;
	}

	@Override
	public void setIgnoreConfigurationErrors(boolean ignore) {
		this.ignoreConfigurationErrors = ignore;
	}

}

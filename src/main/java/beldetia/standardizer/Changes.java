package beldetia.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes what one action did: original and result molecules plus lists of added, removed and
 * modified atoms. Old and new indexes are resolved through atom objects recorded at construction.
 */
public class Changes {

    private final Molecule original;
    private final Molecule result;
    private final List<MolAtom> added = new ArrayList<>();
    private final List<MolAtom> removed = new ArrayList<>();
    private final List<MolAtom> modified = new ArrayList<>();
    private final Map<MolAtom, Integer> originalIndexes = new HashMap<>();

    /**
     * flag whether the action is truly applied yes or not.
     * false   if action not applicable to molecule
     * true    if standardization changed the molecule
     * Default value is false (no action).
     */
    private boolean actionApplied = false;

    /**
     * Backward link to the action that produced these changes.
     */
    private StandardizerAction action;

    /**
     * The constructor stores a clone of the molecule as the original
     * and the molecule itself as the result.
     * Map the indexes to the atom objects.
     *
     * @param original
     */
    public Changes(Molecule original) {
        // The clone becomes the original and the input becomes the result. The delegated
        // constructor maps the clone's atoms, and this loop also maps the input's own atoms to
        // their starting indexes. That lets atoms still present in the result be traced back.
        this(original.cloneMolecule(), original);
        for (int i = 0; i < original.getAtomCount(); i++) {
            originalIndexes.put(original.getAtom(i), i);
        }
    }

    /**
     * The constructor sets the original and the result molecule.
     * Map the indexes to the atom objects.
     *
     * @param original
     * @param result
     */
    public Changes(Molecule original, Molecule result) {
        this.original = original;
        this.result = result;
        for (int i = 0; i < original.getAtomCount(); i++) {
            originalIndexes.put(original.getAtom(i), i);
        }
    }

    /**
     * Constructor setting the target molecule
     * and the action that was applied.
     *
     * @param target
     * @param action
     */
    public Changes(Molecule target, StandardizerAction action) {
        this(target);
        setAction(action);
    }

    public Molecule getOriginal() {
        return original;
    }

    public Molecule getResult() {
        return result;
    }

    public List<MolAtom> getAddedAtoms() {
        return added;
    }

    public List<MolAtom> getRemovedAtoms() {
        return removed;
    }

    public List<MolAtom> getModifiedAtoms() {
        return modified;
    }

    /**
     * A null atom is ignored and does not mark the changes as applied; any non-null atom does.
     */
    public void addAtom(MolAtom added) {
        if (added != null) {
            actionApplied = true;
            this.added.add(added);
        }
    }

    public void removeAtom(MolAtom removed) {
        if (removed != null) {
            actionApplied = true;
            this.removed.add(removed);
        }
    }

    public void modifyAtom(MolAtom modified) {
        if (modified != null) {
            actionApplied = true;
            this.modified.add(modified);
        }
    }

    public void addAllAtoms(Collection<MolAtom> added) {
        if (added != null && !added.isEmpty()) {
            actionApplied = true;
            this.added.addAll(added);
        }
    }

    public void removeAllAtoms(Collection<MolAtom> removed) {
        if (removed != null && !removed.isEmpty()) {
            actionApplied = true;
            this.removed.addAll(removed);
        }
    }

    public void modifyAllAtoms(Collection<MolAtom> modified) {
        if (modified != null && !modified.isEmpty()) {
            actionApplied = true;
            this.modified.addAll(modified);
        }
    }

    /**
     * When a property must be changed in the molecule.
     * For example the aromatized flag.
     *
     * @param value
     */
    public void setModified(boolean value) {
        // Can also clear the flag, which leaves the atom lists untouched.
        this.actionApplied = value;
    }

    public boolean isModified() {
        return actionApplied;
    }

    /**
     * Returns with the array of the new indexes of the original atoms.
     * For example the
     * original.getAtom(2x) -> result.getAtom(3).
     * [.. 2x .. ] -> [.. X 3x ..]
     * it will return :
     * [ .. X 3 .. ]
     *
     * @return Returns with the new atom indexes. Array of index of the original atoms.
     */
    public int[] oldToNew() {
        // Original atoms missing from the result keep -1. Example: original [a0, a1, a2], a1
        // removed and n appended, result [a0, a2, n] gives [0, -1, 1].
        int[] oldToNew = new int[original.getAtomCount()];
        Arrays.fill(oldToNew, -1);
        for (int i = 0; i < result.getAtomCount(); i++) {
            MolAtom atom = result.getAtom(i);
            Integer oldIndex = originalIndexes.get(atom);
            if (oldIndex != null) {
                oldToNew[oldIndex] = i;
            }
        }
        return oldToNew;
    }

    /**
     * Returns with the old indexes of the new atoms.
     * For example the
     * [.. 2x .. ] -> [.. X 3x ..]
     * it will return :
     * [ .. -1 2 .. ]
     *
     * @return Returns with the new atom indexes. Array of index of the original atoms.
     */
    public int[] newToOld() {
        // For the same example this gives [0, 2, -1]; atoms added after construction have no old
        // index.
        int[] newToOld = new int[result.getAtomCount()];
        Arrays.fill(newToOld, -1);
        for (int i = 0; i < result.getAtomCount(); i++) {
            MolAtom atom = result.getAtom(i);
            Integer oldIndex = originalIndexes.get(atom);
            newToOld[i] = oldIndex != null ? oldIndex : -1;
        }
        return newToOld;
    }

    /**
     * Tries to get the first changes descriptor and returns with the new indexes.
     *
     * @param changes
     * @param target
     * @return Returns with an array of the new atom indexes
     *
     * @see Changes
     */
    public static int[] oldToNew(List<Changes> changes, Molecule target) {
        // Only the first descriptor in the list is used. With none, the identity map for the
        // target is returned, e.g. 3 atoms give [0, 1, 2].
        if (changes != null && !changes.isEmpty()) {
            return changes.get(0).oldToNew();
        }
        int[] result = new int[target.getAtomCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Tries to get the first changes descriptor and returns with the old indexes.
     *
     * @param changes
     * @param target
     * @return Returns with an array of the old atom indexes
     *
     * @see Changes
     */
    public static int[] newToOld(List<Changes> changes, Molecule target) {
        if (changes != null && !changes.isEmpty()) {
            return changes.get(0).newToOld();
        }
        int[] result = new int[target.getAtomCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = i;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Changes {");
        if (actionApplied) {
            if (added != null && !added.isEmpty()) {
                builder.append("Added [ ");
                for (MolAtom atom : added) {
                    // Added and modified atoms are printed by their index in the result; removed
                    // atoms by their index in the original.
                    builder.append(result.indexOf(atom));
                    builder.append(" ");
                }
                builder.append("]");
            }
            if (modified != null && !modified.isEmpty()) {
                builder.append("Modified [ ");
                for (MolAtom atom : modified) {
                    builder.append(result.indexOf(atom));
                    builder.append(" ");
                }
                builder.append("]");
            }
            if (removed != null && !removed.isEmpty()) {
                builder.append("Removed [ ");
                for (MolAtom atom : removed) {
                    builder.append(originalIndexes.getOrDefault(atom, -1));
                    builder.append(" ");
                }
                builder.append("]");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    public void append(Changes changes) {
        if (changes != null) {
            // The modified flag is ORed, and any non-empty atom list also sets it. Atoms are
            // appended, not merged, so duplicates are kept.
            setModified(isModified() || changes.isModified());
            addAllAtoms(changes.getAddedAtoms());
            modifyAllAtoms(changes.getModifiedAtoms());
            removeAllAtoms(changes.getRemovedAtoms());
        }
    }

    public StandardizerAction getAction() {
        return action;
    }

    public void setAction(StandardizerAction action) {
        this.action = action;
    }
    
}

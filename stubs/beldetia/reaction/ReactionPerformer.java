/*
 * Stand-in for the maker's reaction engine, which can't be had: applies a reaction scheme to a
 * reactant through CDK's SMIRKS transform.
 */
package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReactionPerformer {

    private final Reaction reaction;
    private final MolSearchOptions options = new MolSearchOptions(2);
    private boolean transform;
    private Set<MolAtom> changedAtoms;
    private Molecule reactant;
    private Transform compiled;
    private String compiledFor;

    public ReactionPerformer(Reaction reaction) {
        this.reaction = reaction;
    }

    /** True: react() edits the reactant itself; false: a copy of it. */
    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    /** Kept for the callers: react() makes one product per call, so there are no duplicates. */
    public void setDuplicateFiltering(int mode) {
    }

    public MolSearchOptions getSearchOptions() {
        return options;
    }

    public void setSearchOptions(String optionString) {
        options.setOptions(optionString);
    }

    /** The number of products of the scheme (0 for a scheme that removes what it matches). */
    public int getProductCount() {
        return reaction.getProductCount();
    }

    /** The set that react() fills with the atoms it adds or changes. */
    public void setChangedAtomSet(Set<MolAtom> changedAtoms) {
        this.changedAtoms = changedAtoms;
    }

    public void setReactant(Molecule reactant) {
        this.reactant = reactant;
    }

    /**
     * Applies the scheme at every match that shares no atoms with another, and returns the
     * edited molecule, or null when the scheme did not match. With search type 7 only a match
     * covering a whole fragment counts (give one fragment at a time); a scheme without products
     * then removes the whole fragment.
     */
    public Molecule[] react() throws ReactionException {
        Molecule product = transform ? reactant : reactant.cloneMolecule();
        RxnMolecule rxn = RxnMolecule.getReaction(product);
        boolean matched = false;
        for (Molecule part : rxn != null ? rxn.getComponents() : Collections.singletonList(product)) {
            matched |= react(part.getContainer());
        }
        return matched ? new Molecule[] {product} : null;
    }

    private boolean react(IAtomContainer ac) throws ReactionException {
        if (options.getSearchType() == 7) {
            MolSearch search = new MolSearch();
            search.setTarget(new Molecule(ac));
            search.setQuery(reaction.getReactantQuery());
            search.setSearchOptions(options);
            try {
                if (search.findNext() == null) {
                    return false;
                }
            } catch (SearchException e) {
                throw new ReactionException(e.getMessage(), e);
            }
            if (getProductCount() == 0) {
                ac.removeAllElements();
                return true;
            }
        }
        Map<IAtom, String> before = new HashMap<>();
        boolean aromatic = false;
        for (IAtom atom : ac.atoms()) {
            before.put(AtomRef.deref(atom), signature(ac, atom));
            aromatic |= atom.isAromatic();
        }
        SmartsPattern.prepare(ac);
        boolean applied = transform().apply(ac);
        for (IAtom atom : ac.atoms()) {
            atom.setIsAromatic(false);
        }
        for (IBond bond : ac.bonds()) {
            bond.setIsAromatic(false);
        }
        if (aromatic) {
            SmartsPattern.prepare(ac);
        }
        for (IAtom atom : ac.atoms()) {
            if (changedAtoms != null && !signature(ac, atom).equals(before.get(AtomRef.deref(atom)))) {
                changedAtoms.add(new MolAtom(atom));
            }
        }
        return applied;
    }

    private Transform transform() throws ReactionException {
        String key = options.getAllOptionsAsString();
        if (!key.equals(compiledFor)) {
            String smirks = reaction.toSmirks(options);
            Transform t = new Transform();
            if (!Smirks.parse(t, smirks, SmirksOption.RECOMPUTE_HYDROGENS)) {
                throw new ReactionException("Can not use the scheme " + smirks + ": " + t.message());
            }
            compiled = t;
            compiledFor = key;
        }
        return compiled;
    }

    /** What an atom is and how it is bonded. */
    private static String signature(IAtomContainer ac, IAtom atom) {
        List<String> bonds = new ArrayList<>();
        for (IBond bond : ac.getConnectedBondsList(atom)) {
            bonds.add(System.identityHashCode(AtomRef.deref(bond.getOther(atom))) + ":" + bond.getOrder());
        }
        Collections.sort(bonds);
        return atom.getAtomicNumber() + "/" + atom.getFormalCharge() + "/" + atom.getMassNumber() + "/"
                + atom.getImplicitHydrogenCount() + bonds;
    }
}

/*
 * Stand-in for the maker's reaction class, which can't be had: reactant, product and agent
 * molecules. As a Molecule, its atoms are the atoms of its components, in that order.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.Reaction;

import java.util.ArrayList;
import java.util.List;

public class RxnMolecule extends Molecule {

    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    public RxnMolecule() {
    }

    /** The reaction, or null for a plain molecule. */
    public static RxnMolecule getReaction(Molecule molecule) {
        return molecule instanceof RxnMolecule ? (RxnMolecule) molecule : null;
    }

    /** A reaction of the CDK reaction's components (not copied) and properties. */
    public static RxnMolecule fromReaction(IReaction reaction) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.ac.setProperties(reaction.getProperties());
        for (IAtomContainer m : reaction.getReactants().atomContainers()) {
            rxn.addComponent(new Molecule(m), REACTANTS);
        }
        for (IAtomContainer m : reaction.getProducts().atomContainers()) {
            rxn.addComponent(new Molecule(m), PRODUCTS);
        }
        for (IAtomContainer m : reaction.getAgents().atomContainers()) {
            rxn.addComponent(new Molecule(m), AGENTS);
        }
        return rxn;
    }

    /** A CDK reaction of the components (not copied) and properties. */
    public IReaction toReaction() {
        IReaction reaction = new Reaction();
        reaction.setProperties(ac.getProperties());
        for (Molecule m : components[REACTANTS]) {
            reaction.addReactant(m.getContainer());
        }
        for (Molecule m : components[PRODUCTS]) {
            reaction.addProduct(m.getContainer());
        }
        for (Molecule m : components[AGENTS]) {
            reaction.addAgent(m.getContainer());
        }
        return reaction;
    }

    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    public void removeComponent(int type, int i) {
        components[type].remove(i);
    }

    /** Adds the molecule as a component: 0 reactant, 1 product, 2 agent. */
    public void addComponent(Molecule molecule, int type) {
        components[type].add(molecule);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    /** All components: reactants, products, then agents. */
    public List<Molecule> getComponents() {
        List<Molecule> all = new ArrayList<>();
        for (List<Molecule> list : components) {
            all.addAll(list);
        }
        return all;
    }

    @Override
    IAtomContainer containerOf(IAtom atom) {
        for (Molecule m : getComponents()) {
            IAtomContainer found = m.containerOf(atom);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public int getAtomCount() {
        int n = 0;
        for (Molecule m : getComponents()) {
            n += m.getAtomCount();
        }
        return n;
    }

    @Override
    public MolAtom getAtom(int i) {
        for (Molecule m : getComponents()) {
            if (i < m.getAtomCount()) {
                return m.getAtom(i);
            }
            i -= m.getAtomCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int indexOf(MolAtom atom) {
        int offset = 0;
        for (Molecule m : getComponents()) {
            int i = m.indexOf(atom);
            if (i >= 0) {
                return offset + i;
            }
            offset += m.getAtomCount();
        }
        return -1;
    }

    @Override
    public void removeAtom(MolAtom atom) {
        for (Molecule m : getComponents()) {
            if (m.indexOf(atom) >= 0) {
                m.removeAtom(atom);
            }
        }
    }

    @Override
    public int getBondCount() {
        int n = 0;
        for (Molecule m : getComponents()) {
            n += m.getBondCount();
        }
        return n;
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule m : getComponents()) {
            if (i < m.getBondCount()) {
                return m.getBond(i);
            }
            i -= m.getBondCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void removeAll() {
        for (List<Molecule> list : components) {
            list.clear();
        }
    }

    @Override
    public int getLocalParity(int i) {
        MolAtom atom = getAtom(i);
        for (Molecule m : getComponents()) {
            int j = m.indexOf(atom);
            if (j >= 0) {
                return m.getLocalParity(j);
            }
        }
        return 0;
    }

    @Override
    public int getDim() {
        int dim = 3;
        for (Molecule m : getComponents()) {
            dim = Math.min(dim, m.getDim());
        }
        return isEmpty() ? 0 : dim;
    }

    @Override
    public long getGrinvCC() {
        long hash = 17;
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components[type]) {
                hash = hash * 31 + m.getGrinvCC() + type;
            }
            hash = hash * 31 + 7;
        }
        return hash;
    }

    @Override
    public RxnMolecule cloneMolecule() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.ac.setProperties(ac.getProperties());
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components[type]) {
                rxn.addComponent(m.cloneMolecule(), type);
            }
        }
        return rxn;
    }

    public RxnMolecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }
}

/*
 * Stand-in for the maker's molecule class, which can't be had: a molecule kept in a CDK atom
 * container, so that what CDK reads (charges, isotopes, atom maps, stereo, coordinates,
 * properties, name) is written back unchanged.
 */
package beldetia.struc;

import beldetia.calculations.clean.Cleaner;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Molecule implements Cloneable {

    /** Parity values of {@link #getLocalParity}, stored under the mask 7 of the atom flags. */
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    protected IAtomContainer ac;

    public Molecule() {
        this(new AtomContainer());
    }

    /** Wraps the container; its atoms are not copied. */
    public Molecule(IAtomContainer ac) {
        this.ac = ac;
    }

    /** The CDK container behind the molecule. */
    public IAtomContainer getContainer() {
        return ac;
    }

    /** The container that holds the atom, or null. */
    IAtomContainer containerOf(IAtom atom) {
        return ac.indexOf(AtomRef.deref(atom)) >= 0 ? ac : null;
    }

    public int getAtomCount() {
        return ac.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return new MolAtom(ac.getAtom(i));
    }

    public int indexOf(MolAtom atom) {
        return ac.indexOf(atom.getIAtom());
    }

    public void removeAtom(MolAtom atom) {
        ac.removeAtom(atom.getIAtom());
    }

    public int getBondCount() {
        return ac.getBondCount();
    }

    public MolBond getBond(int i) {
        return new MolBond(this, ac.getBond(i));
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /** Removes every atom and bond; the properties stay. */
    public void removeAll() {
        ac.removeAllElements();
    }

    /** Moves the atoms and bonds of the other molecule into this one. */
    public void fuse(Molecule other) {
        IAtomContainer moved = other.ac;
        ac.add(moved);
        moved.removeAllElements();
    }

    /** One molecule for each connected fragment; the atoms are moved out of this one. */
    public Molecule[] convertToFrags() {
        List<Molecule> frags = new ArrayList<>();
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
            frags.add(new Molecule(frag));
        }
        ac.removeAllElements();
        return frags.toArray(new Molecule[0]);
    }

    /** Puts the fragment of the atom at the given index into the molecule into. */
    public void findFrag(int atomIndex, int type, Molecule into) {
        IAtomContainer frag = new AtomContainer();
        Set<IAtom> seen = new HashSet<>();
        Deque<IAtom> todo = new ArrayDeque<>();
        todo.add(ac.getAtom(atomIndex));
        while (!todo.isEmpty()) {
            IAtom atom = todo.poll();
            if (seen.add(atom)) {
                frag.addAtom(atom);
                todo.addAll(ac.getConnectedAtomsList(atom));
            }
        }
        for (IBond bond : ac.bonds()) {
            if (seen.contains(bond.getBegin())) {
                frag.addBond(bond);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            for (IAtom atom : seen) {
                if (se.contains(atom)) {
                    frag.addStereoElement(se);
                    break;
                }
            }
        }
        into.ac.add(frag);
    }

    public void setProperty(String key, String value) {
        ac.setProperty(key, value);
    }

    /** The properties of the molecule; SD file fields among them. */
    public Map<Object, Object> properties() {
        return ac.getProperties();
    }

    /** 3 if every atom has 3D coordinates, 2 if every atom has 2D ones, else 0. */
    public int getDim() {
        if (isEmpty()) {
            return 0;
        }
        boolean all2d = true;
        boolean all3d = true;
        for (int i = 0; i < getAtomCount(); i++) {
            IAtom atom = getAtom(i).getIAtom();
            all2d &= atom.getPoint2d() != null;
            all3d &= atom.getPoint3d() != null;
        }
        return all3d ? 3 : all2d ? 2 : 0;
    }

    /**
     * A graph invariant: equal for the same structure whatever its coordinates or atom order;
     * it changes when atoms, bonds, charges or stereo change.
     */
    public long getGrinvCC() {
        String text;
        try {
            // canonical atom and bond order first, then the isomeric SMILES of that order: CDK's
            // canonical SMILES with stereo needs its InChI module
            IAtomContainer copy = copy(ac);
            int[] order = new int[copy.getAtomCount()];
            new SmilesGenerator(SmiFlavor.Canonical).create(copy, order);
            IAtom[] atoms = new IAtom[order.length];
            for (int i = 0; i < order.length; i++) {
                atoms[order[i]] = copy.getAtom(i);
            }
            List<IBond> bonds = new ArrayList<>();
            copy.bonds().forEach(bonds::add);
            bonds.sort(Comparator.comparingInt((IBond b) -> Math.min(order[copy.indexOf(b.getBegin())], order[copy.indexOf(b.getEnd())]))
                    .thenComparingInt(b -> Math.max(order[copy.indexOf(b.getBegin())], order[copy.indexOf(b.getEnd())])));
            copy.setBonds(bonds.toArray(new IBond[0]));
            copy.setAtoms(atoms);
            text = new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.AtomicMass).create(copy);
        } catch (Exception e) {
            // query atoms and atoms without hydrogen counts: a sorted census of atoms and bonds
            List<String> parts = new ArrayList<>();
            for (IAtom atom : ac.atoms()) {
                parts.add(atom.getSymbol() + atom.getFormalCharge() + "/" + atom.getMassNumber() + "/"
                        + atom.getImplicitHydrogenCount() + "/" + ac.getConnectedBondsCount(atom));
            }
            for (IBond bond : ac.bonds()) {
                String a = bond.getBegin().getSymbol();
                String b = bond.getEnd().getSymbol();
                parts.add((a.compareTo(b) < 0 ? a + b : b + a) + bond.getOrder() + bond.isAromatic());
            }
            for (IStereoElement<?, ?> se : ac.stereoElements()) {
                parts.add("s" + se.getConfig());
            }
            Collections.sort(parts);
            text = parts.toString();
        }
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++) {
            hash = (hash ^ text.charAt(i)) * 0x100000001b3L;
        }
        return hash;
    }

    /**
     * The parity of the stereocentre at the atom index: {@link #PARITY_ODD} when its ligands in
     * ascending index order run clockwise, {@link #PARITY_EVEN} anticlockwise, 0 if the atom is no
     * stereocentre. An implicit hydrogen counts as the centre's own index.
     */
    public int getLocalParity(int i) {
        IAtom center = getAtom(i).getIAtom();
        IAtomContainer owner = containerOf(center);
        if (owner == null) {
            return 0;
        }
        for (IStereoElement<?, ?> se : owner.stereoElements()) {
            if (se instanceof ITetrahedralChirality && AtomRef.deref((IAtom) se.getFocus()) == center) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                IAtom[] ligands = tc.getLigands();
                int[] idx = new int[ligands.length];
                for (int k = 0; k < ligands.length; k++) {
                    idx[k] = indexOf(new MolAtom(ligands[k]));
                }
                int inversions = 0;
                for (int a = 0; a < idx.length; a++) {
                    for (int b = a + 1; b < idx.length; b++) {
                        if (idx[a] > idx[b]) {
                            inversions++;
                        }
                    }
                }
                boolean clockwise = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                return clockwise == (inversions % 2 == 0) ? PARITY_ODD : PARITY_EVEN;
            }
        }
        return 0;
    }

    /**
     * Cis/trans of the double bond seen from the two ligands, one at each end: {@link MolBond#CIS},
     * {@link MolBond#TRANS}, or 0 if the bond has no stereo.
     */
    public int getStereo2(MolBond bond, MolAtom ligand1, MolAtom ligand4) {
        IBond db = bond.getIBond();
        IAtomContainer owner = containerOf(db.getBegin());
        if (owner == null || ligand1 == null || ligand4 == null) {
            return 0;
        }
        for (IStereoElement<?, ?> se : owner.stereoElements()) {
            if (se instanceof IDoubleBondStereochemistry
                    && ((IDoubleBondStereochemistry) se).getStereoBond().equals(db)) {
                IDoubleBondStereochemistry dbs = (IDoubleBondStereochemistry) se;
                IBond stereoBond = dbs.getStereoBond();
                IBond[] lig = dbs.getBonds();
                IAtom begin = AtomRef.deref(stereoBond.getBegin());
                IBond first = lig[0].contains(stereoBond.getBegin()) ? lig[0] : lig[1];
                IBond second = first == lig[0] ? lig[1] : lig[0];
                IAtom refA = AtomRef.deref(first.getOther(stereoBond.getBegin()));
                IAtom refB = AtomRef.deref(second.getOther(stereoBond.getEnd()));
                IAtom x = ligand1.getIAtom();
                IAtom y = ligand4.getIAtom();
                if (owner.getBond(x, begin) == null) {
                    IAtom t = x;
                    x = y;
                    y = t;
                }
                boolean together = dbs.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
                if (x != refA) {
                    together = !together;
                }
                if (y != refB) {
                    together = !together;
                }
                return together ? MolBond.CIS : MolBond.TRANS;
            }
        }
        return 0;
    }

    /** Lays out the molecule in dim (2 or 3) dimensions. */
    public void clean(int dim, String opts) {
        Cleaner.clean(this, dim, opts);
    }

    public Molecule cloneMolecule() {
        return new Molecule(copy(ac));
    }

    @Override
    public Molecule clone() {
        return cloneMolecule();
    }

    /** A deep copy of a CDK container. */
    protected static IAtomContainer copy(IAtomContainer container) {
        try {
            return container.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getAtomCount() + " atoms]";
    }
}

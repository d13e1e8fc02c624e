/*
 * Stand-in for the maker's structure cleaner, which can't be had: 2D layout with CDK's structure
 * diagram generator (wedges drawn from the stereo elements), 3D with CDK's model builder.
 */
package beldetia.calculations.clean;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

public final class Cleaner {

    /** Space between the parts of a layout: one bond length. */
    private static final double GAP = 1.5;

    private Cleaner() {
    }

    /**
     * Lays out the molecule in 3D if dim is 3, else in 2D; a reaction scheme as reactants, arrow
     * (agents above it) and products from left to right.
     *
     * @throws IllegalArgumentException if CDK can not lay out the structure
     */
    public static void clean(Molecule mol, int dim, String opts) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        try {
            if (dim == 3) {
                for (Molecule m : rxn == null ? List.of(mol) : rxn.getComponents()) {
                    clean3D(m.getContainer());
                }
            } else if (rxn != null) {
                for (Molecule m : rxn.getComponents()) {
                    dropPoints(m.getContainer());
                }
                new StructureDiagramGenerator().generateCoordinates(rxn.toReaction());
                double x = place(rxn, RxnMolecule.REACTANTS, 0, false);
                double end = place(rxn, RxnMolecule.AGENTS, x + GAP, true);
                place(rxn, RxnMolecule.PRODUCTS, Math.max(end, x + 3 * GAP) + GAP, false);
            } else {
                dropPoints(mol.getContainer());
                new StructureDiagramGenerator().generateCoordinates(mol.getContainer());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("The structure can not be cleaned: " + e.getMessage(), e);
        }
    }

    /**
     * Lays out the atoms not listed in 2D around the fixed ones, which keep their coordinates.
     *
     * @return false (nothing done) for 3D, reactions, or fixed atoms without 2D coordinates
     */
    public static boolean partialClean(Molecule mol, int dim, int[] fixed, String opts) {
        if (dim == 3 || RxnMolecule.getReaction(mol) != null) {
            return false;
        }
        IAtomContainer ac = mol.getContainer();
        Set<IAtom> atoms = new HashSet<>();
        for (int i : fixed) {
            if (ac.getAtom(i).getPoint2d() == null) {
                return false;
            }
            atoms.add(ac.getAtom(i));
        }
        Set<IBond> bonds = new HashSet<>();
        for (IBond bond : ac.bonds()) {
            if (atoms.contains(bond.getBegin()) && atoms.contains(bond.getEnd())) {
                bonds.add(bond);
            }
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        sdg.setMolecule(ac, false, atoms, bonds);
        try {
            sdg.generateCoordinates();
        } catch (CDKException e) {
            return false;
        }
        dropPoints(ac);
        return true;
    }

    /** Removes the 3D coordinates at a 2D layout, so that old ones do not stay. */
    private static void dropPoints(IAtomContainer ac) {
        for (IAtom atom : ac.atoms()) {
            atom.setPoint3d(null);
        }
    }

    /**
     * Puts the components of the type in a row from x, centred on the arrow line, or above it.
     *
     * @return the x where the next part may start
     */
    private static double place(RxnMolecule rxn, int type, double x, boolean above) {
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            IAtomContainer ac = rxn.getComponent(type, i).getContainer();
            if (!ac.isEmpty()) {
                double[] box = GeometryUtil.getMinMax(ac);
                GeometryUtil.translate2D(ac, x - box[0], above ? GAP / 2 - box[1] : -(box[1] + box[3]) / 2);
                x += box[2] - box[0] + 2 * GAP;
            }
        }
        return x;
    }

    /**
     * Builds 3D coordinates of each fragment on a copy and gives the atoms of the molecule the
     * points of their copies (fragments side by side along x); the atoms stay as they were.
     */
    private static void clean3D(IAtomContainer ac) throws Exception {
        double x = 0;
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
            IAtomContainer copy = frag.clone();
            if (frag.getAtomCount() == 1) {
                copy.getAtom(0).setPoint3d(new Point3d());
            } else {
                try {
                    copy = build3D(frag, true);
                } catch (Exception e) {
                    // the builder fails on some small ones with explicit hydrogens
                    copy = build3D(frag, false);
                }
            }
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (IAtom atom : copy.atoms()) {
                min = Math.min(min, atom.getPoint3d().x);
                max = Math.max(max, atom.getPoint3d().x);
            }
            for (int i = 0; i < frag.getAtomCount(); i++) {
                IAtom atom = frag.getAtom(i);
                atom.setPoint3d(copy.getAtom(i).getPoint3d());
                atom.getPoint3d().x += x - min;
                atom.setPoint2d(null);
            }
            x += max - min + GAP;
        }
    }

    /**
     * A copy of the fragment (its atoms first, in order) with 3D coordinates. The model builder
     * ignores stereo, so a copy built as the mirror image is mirrored.
     */
    private static IAtomContainer build3D(IAtomContainer frag, boolean hydrogens) throws Exception {
        IAtomContainer copy = frag.clone();
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(copy);
        if (hydrogens) {
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(copy);
        }
        String smiles = smiles(copy);
        synchronized (ModelBuilder3D.class) {
            ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(copy, false);
        }
        if (!smiles.equals(smiles3D(copy))) {
            mirror(copy);
            if (!smiles.equals(smiles3D(copy))) {
                mirror(copy);
            }
        }
        return copy;
    }

    private static String smiles(IAtomContainer ac) throws CDKException {
        return new SmilesGenerator(SmiFlavor.Stereo).create(ac);
    }

    /** The SMILES with the stereo that the 3D coordinates show. */
    private static String smiles3D(IAtomContainer ac) throws Exception {
        IAtomContainer copy = ac.clone();
        copy.setStereoElements(StereoElementFactory.using3DCoordinates(copy).createAll());
        return smiles(copy);
    }

    private static void mirror(IAtomContainer ac) {
        for (IAtom atom : ac.atoms()) {
            atom.getPoint3d().z = -atom.getPoint3d().z;
        }
    }
}

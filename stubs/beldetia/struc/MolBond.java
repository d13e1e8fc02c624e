/*
 * Stand-in for the maker's bond class, which can't be had: a handle on a CDK bond of a molecule.
 */
package beldetia.struc;

import org.openscience.cdk.BondRef;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public class MolBond {

    /** Cis/trans values of {@link Molecule#getStereo2}, stored under the mask 448 of the flags. */
    public static final int CIS = 64;
    public static final int TRANS = 128;
    public static final int CTUNSPEC = 192;

    private static final String FLAGS = "beldetia.flags";

    private final Molecule owner;
    private final IBond bond;

    public MolBond(Molecule owner, IBond bond) {
        this.owner = owner;
        this.bond = BondRef.deref(bond);
    }

    /** The CDK bond behind this handle. */
    public IBond getIBond() {
        return bond;
    }

    public MolAtom getAtom1() {
        return new MolAtom(bond.getBegin());
    }

    public MolAtom getAtom2() {
        return new MolAtom(bond.getEnd());
    }

    /** A ligand of the first atom of a double bond, other than the second atom; else null. */
    public MolAtom getCTAtom1() {
        return ligand(bond.getBegin(), bond.getEnd());
    }

    /** A ligand of the second atom of a double bond, other than the first atom; else null. */
    public MolAtom getCTAtom4() {
        return ligand(bond.getEnd(), bond.getBegin());
    }

    private MolAtom ligand(IAtom end, IAtom other) {
        if (bond.getOrder() != IBond.Order.DOUBLE) {
            return null;
        }
        IAtomContainer ac = owner.containerOf(end);
        if (ac == null) {
            return null;
        }
        for (IAtom nbr : ac.getConnectedAtomsList(end)) {
            if (!new MolAtom(nbr).equals(new MolAtom(other))) {
                return new MolAtom(nbr);
            }
        }
        return null;
    }

    public int getFlags() {
        Integer flags = bond.getProperty(FLAGS);
        return flags == null ? 0 : flags;
    }

    /** Sets the bits of mask in the flags to those of value. */
    public void setFlags(int value, int mask) {
        bond.setProperty(FLAGS, (getFlags() & ~mask) | (value & mask));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MolBond && ((MolBond) o).bond == bond;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(bond);
    }
}

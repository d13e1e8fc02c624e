/*
 * Stand-in for the maker's atom class, which can't be had: a handle on a CDK atom. Two handles
 * on the same CDK atom are equal, in whichever container the atom stands.
 */
package beldetia.struc;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.interfaces.IAtom;

public class MolAtom {

    private static final String FLAGS = "beldetia.flags";

    private final IAtom atom;

    public MolAtom(IAtom atom) {
        this.atom = AtomRef.deref(atom);
    }

    /** The CDK atom behind this handle. */
    public IAtom getIAtom() {
        return atom;
    }

    public int getFlags() {
        Integer flags = atom.getProperty(FLAGS);
        return flags == null ? 0 : flags;
    }

    /** Sets the bits of mask in the flags to those of value. */
    public void setFlags(int value, int mask) {
        atom.setProperty(FLAGS, (getFlags() & ~mask) | (value & mask));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MolAtom && ((MolAtom) o).atom == atom;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(atom);
    }

    @Override
    public String toString() {
        return atom.getSymbol();
    }
}

/*
 * Stand-in for the maker's reaction utilities, which can't be had: whether a molecule or
 * reaction carries atom maps (CDK's atom-atom mapping property).
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.interfaces.IAtom;

import java.util.List;

public final class ReactionUtil {

    private ReactionUtil() {
    }

    /** True if no atom of the molecule, or of any component of the reaction, has a map number. */
    public static boolean isUnmapped(Molecule molecule) {
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        for (Molecule m : rxn != null ? rxn.getComponents() : List.of(molecule)) {
            for (IAtom atom : m.getContainer().atoms()) {
                if (atom.getMapIdx() != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Acts only on 2D molecules. For each atom whose low three flag bits hold a stored parity that
 * differs from its current local parity, it inverts the matching CDK tetrahedral stereo element.
 * It then has CDK regenerate the wedges from the stereo elements. The atoms that were inverted are
 * marked in the returned changes; a molecule of any other dimension is left as it is and gets
 * empty changes.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Redraws the wedges of a 2D structure after a clean, so that every stereocentre keeps the parity
 * stored in its atom flags (mask 7) before the clean, or else its own configuration.
 */
@StandardizerActionInfo(name = "Wedge Clean",
        description = "Redraws the wedges so that the stereocentres keep their configuration",
        actionStringToken = "wedgeclean",
        xmlToken = "WedgeClean",
        helpText = "Redraws the wedges so that the stereocentres keep their configuration")
public class StereoCleanAction extends AbstractStandardizerAction {

    public StereoCleanAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        if (molecule.getDim() != 2) {
            return changes;
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // A value of 0 means no stored parity, so such an atom keeps its current
            // configuration.
            int stored = atom.getFlags() & 7;
            if (stored != 0 && stored != molecule.getLocalParity(i)) {
                for (IStereoElement<?, ?> se : molecule.getContainer().stereoElements()) {
                    // The focus may be wrapped in an AtomRef, so it is dereferenced before being
                    // compared by identity with the atom's CDK atom.
                    if (se instanceof ITetrahedralChirality && AtomRef.deref((IAtom) se.getFocus()) == atom.getIAtom()) {
                        ITetrahedralChirality centre = (ITetrahedralChirality) se;
                        centre.setStereo(centre.getStereo().invert());
                        changes.modifyAtom(atom);
                    }
                }
            }
        }
        // Wedges are regenerated even when nothing was inverted, so every 2D molecule gets CDK's
        // wedge choice from its stereo elements.
        new StructureDiagramGenerator().generateWedges(molecule.getContainer());
        return changes;
    }
}

/*
 * Tests TransformAction, which applies a mapped reaction scheme to a molecule in place and returns
 * the changes. The tests convert a nitro group with and without a trailing coordinate block,
 * recount hydrogens on changed atoms, apply a transform set later over the one in the parameters,
 * and make the action invalid with an unreadable structure.
 */
package beldetia.standardizer.advancedactions;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.Changes;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TransformActionTest {

    /**
     * Map numbers pair the atoms across the arrow, so the nitrogen and the mapped oxygen get their
     * charges in place.
     */
    private static final String NITRO = "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3]";

    /**
     * Builds a fresh action from the scheme for each call and applies it once.
     */
    private static Changes transform(String scheme, Molecule mol) {
        return new TransformAction(Map.of("structure", scheme)).standardize1(mol);
    }

    @Test
    void transformsNitroGroups() throws Exception {
        // The second scheme appends a block of six coordinate triples, one for each mapped atom.
        // The same result is expected with or without it.
        for (String scheme : new String[] {NITRO, NITRO + " |(-5.89,.26,;-4.35,.26,;-2.81,.26,;5.5,.45,;4.17,-.33,;2.83,.45,)|"}) {
            Molecule mol = MolImporter.importMol("CN(=O)=O");
            Changes changes = transform(scheme, mol);
            assertEquals("C[N+](=O)[O-]", MolExporter.exportToFormat(mol, "smiles"));
            assertTrue(changes.isModified());
            // the nitrogen and the oxygen that took the charges
            assertEquals(Set.of(mol.getAtom(1), mol.getAtom(3)), new HashSet<>(changes.getAddedAtoms()));
            Molecule other = MolImporter.importMol("CCO");
            // A molecule with no match is reported as unmodified and comes out unchanged.
            assertFalse(transform(scheme, other).isModified());
            assertEquals("CCO", MolExporter.exportToFormat(other, "smiles"));
        }
    }

    @Test
    void changedAtomsGetTheirHydrogenCountRecomputed() throws Exception {
        Molecule mol = MolImporter.importMol("CC(=O)O");
        transform("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]", mol);
        // The former OH oxygen prints as [O-] with no H, which shows its implicit hydrogen count
        // went from 1 to 0.
        assertEquals("CC(=O)[O-]", MolExporter.exportToFormat(mol, "smiles"));
    }

    @Test
    void aTransformSetLaterIsTheOneApplied() throws Exception {
        TransformAction action = new TransformAction(Map.of("structure", NITRO));
        // The carboxylic acid scheme set here replaces the nitro scheme from the parameters, so
        // the acid is converted.
        action.setTransform(RxnMolecule.getReaction(
                ConfigurationIOUtility.decodeMolecule("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]")));
        Molecule mol = MolImporter.importMol("CC(=O)O");
        action.standardize1(mol);
        assertEquals("CC(=O)[O-]", MolExporter.exportToFormat(mol, "smiles"));
    }

    @Test
    void unreadableStructureMakesTheActionInvalid() {
        TransformAction action = new TransformAction(Map.of("structure", NITRO));
        assertTrue(action.isValid());
        // An unreadable structure set after construction makes an action that was valid invalid.
        action.setStructure("[O:1]=[N(>>");
        assertFalse(action.isValid());
    }
}

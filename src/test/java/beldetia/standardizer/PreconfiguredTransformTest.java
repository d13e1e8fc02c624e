package beldetia.standardizer;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class PreconfiguredTransformTest {

    private static Molecule run(String name, Molecule mol) {
        AbstractStandardizerAction action = PreconfiguredTransformFactory.createTransform(name, "id");
        action.standardize1(mol);
        return mol;
    }

    private static String run(String name, String smiles) throws Exception {
        return MolExporter.exportToFormat(run(name, MolImporter.importMol(smiles)), "smiles");
    }

    @Test
    void transformsChargedGroups() throws Exception {
        Molecule mol = MolImporter.importMol("CN(C)(C)=O");
        MolAtom carbon = mol.getAtom(0);
        assertEquals("C[N+](C)(C)[O-]", MolExporter.exportToFormat(run("TransformTertiaryNOxide", mol), "smiles"));
        // the carbon that the scheme leaves unmapped is kept, not made anew
        assertEquals(0, mol.indexOf(carbon));
        assertEquals("CS(C)(=O)=O", run("TransformSulfoxide", "C[S+](C)([O-])=O"));
    }

    @Test
    void aromaticSchemeAtomsMatchOnlyAromaticAtoms() throws Exception {
        assertEquals("[O-][N+]1=CC=CC=C1", run("TransformAromaticNOxide", "O=N1=CC=CC=C1"));
        assertEquals("CCN(=O)=O", run("TransformAromaticNOxide", "CCN(=O)=O"));
    }

    @Test
    void removesWholeSolventFragments() throws Exception {
        assertEquals("CCO", run("RemoveWater", "CCO.O"));
        // the Kekule ring of the scheme finds an aromatic one, but only as a whole fragment
        assertEquals("CC(=O)O", run("RemoveBenzene", "c1ccccc1.CC(=O)O"));
        assertEquals("Cc1ccccc1", run("RemoveBenzene", "Cc1ccccc1"));
        // the explicit hydrogen of the scheme matches an implicit one: phenol stays
        assertEquals("Oc1ccccc1", run("RemoveMethanol", "CO.Oc1ccccc1"));
    }

    @Test
    void keepsTheFirstFragmentWhenAllWouldGo() throws Exception {
        assertEquals("O", run("RemoveWater", "O"));
    }
}

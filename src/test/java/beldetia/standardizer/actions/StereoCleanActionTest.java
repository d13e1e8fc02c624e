/*
 * Checks that StereoCleanAction redraws wedges to match the molecule's stored stereo
 * configuration. It uses an alanine molfile whose only wedge sits on a bond from the chiral carbon
 * at atom index 1. The helper reads the configuration back from the wedges alone, so the tests
 * compare what the drawing shows rather than what is held in memory.
 */
package beldetia.standardizer.actions;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StereoCleanActionTest {

    /**
     * Six atoms and five bonds. The bond from atom 2 to the nitrogen has stereo flag 1, a wedge,
     * which fixes the configuration at that carbon.
     */
    private static final String ALANINE = "\n  test\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.2000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4000    1.1000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.1000   -0.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.0000    0.1000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.2000   -1.6000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n  2  3  1  1\n  2  4  1  0\n  4  5  2  0\n  4  6  1  0\nM  END\n";

    /** The SMILES of the configuration that the wedges show. */
    private static String fromWedges(Molecule mol) throws IOException {
        // Writing a molfile stores the current wedges, and reading it back rebuilds the
        // configuration from them before SMILES is written.
        return MolExporter.exportToFormat(MolImporter.importMol(MolExporter.exportToFormat(mol, "mol")), "smiles");
    }

    @Test
    void keepsWedgedConfigurationAfterFullClean() throws Exception {
        Molecule mol = MolImporter.importMol(ALANINE);
        String before = fromWedges(mol);
        assertTrue(before.contains("@"));
        // A full clean moves every atom, after which the old wedges may no longer match. The
        // action has to restore the configuration read before the clean.
        mol.clean(2, null);
        new StereoCleanAction(Map.of()).standardize1(mol);
        assertEquals(before, fromWedges(mol));
    }

    @Test
    void storedParityWins() throws Exception {
        Molecule mol = MolImporter.importMol(ALANINE);
        String before = fromWedges(mol);
        // Gives the other of the two parities. If the stored one is odd, odd + even - odd = even,
        // and the other way round.
        int other = Molecule.PARITY_ODD + Molecule.PARITY_EVEN - mol.getLocalParity(1);
        // Writes the flipped parity into the atom's flags, so the stored parity and the drawn
        // wedges now disagree.
        mol.getAtom(1).setFlags(other, 7);
        new StereoCleanAction(Map.of()).standardize1(mol);
        assertEquals(other, mol.getLocalParity(1));
        // The action keeps the stored parity and redraws the wedges from it, so the configuration
        // they show has changed.
        assertNotEquals(before, fromWedges(mol));
    }
}

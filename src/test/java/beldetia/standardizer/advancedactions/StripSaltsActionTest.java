/*
 * Tests StripSaltsAction, which removes whole fragments that match either the default salt list or
 * a custom list given as parameters. Each removed fragment is stored as a property such as Salt0,
 * and the returned changes report a modification only when something was removed. The tests also
 * cover when a custom list makes the action invalid.
 */
package beldetia.standardizer.advancedactions;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StripSaltsActionTest {

    /**
     * With the default list off, bromide is the only salt, and its ID is the key.
     */
    private static final Map<String, String> BROMIDE = Map.of("usedefaultsalts", "false", "bromide", "[Br-]");

    /**
     * Runs one action on the molecule, checks that isModified matches the expected flag, and
     * returns the molecule changed in place.
     */
    private static Molecule strip(Map<String, String> params, String smiles, boolean modified) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        assertEquals(modified, new StripSaltsAction(params).standardize1(mol).isModified());
        return mol;
    }

    private static String smiles(Molecule mol) throws Exception {
        return MolExporter.exportToFormat(mol, "smiles");
    }

    @Test
    void stripsDefaultSalts() throws Exception {
        Molecule mol = strip(Map.of(), "CC(=O)[O-].[Na+]", true);
        assertEquals("CC(=O)[O-]", smiles(mol));
        // The first removed fragment is stored under Salt0, so numbering starts at 0.
        assertEquals("[Na+]", mol.properties().get("Salt0"));
        assertEquals("c1ccccc1", smiles(strip(Map.of(), "c1ccccc1", false)));
    }

    @Test
    void stripsWholeFragmentsOnly() throws Exception {
        // hydrogen chloride is a salt; the chlorine of chlorobenzene is not
        Molecule mol = strip(Map.of(), "Clc1ccccc1.Cl", true);
        assertEquals("Clc1ccccc1", smiles(mol));
        assertEquals("Cl", mol.properties().get("Salt0"));
    }

    @Test
    void customSaltsReplaceTheDictionary() throws Exception {
        assertEquals("C[N+](C)(C)C", smiles(strip(BROMIDE, "C[N+](C)(C)C.[Br-]", true)));
        // Sodium acetate is left alone, because the default list is off and only bromide is known.
        assertEquals("CC(=O)[O-].[Na+]", smiles(strip(BROMIDE, "CC(=O)[O-].[Na+]", false)));
        // With the default list off and no custom salts, the action is invalid.
        assertFalse(new StripSaltsAction(Map.of("usedefaultsalts", "false")).isValid());
        // a salt that can't be read is left out of the list
        Map<String, String> unreadable = Map.of("usedefaultsalts", "false", "bromide", "[Br-]", "bad", "[Br-(");
        assertEquals(1, new StripSaltsAction(unreadable).getSaltCount());
        // The one salt that could be read still strips bromide.
        assertEquals("C[N+](C)(C)C", smiles(strip(unreadable, "C[N+](C)(C)C.[Br-]", true)));
    }
}

/*
 * Substructure search tests for MolSearch and its option objects. A helper counts hits by calling
 * findNext until it returns null. The tests cover whole-fragment matching, aromatic versus Kekulé
 * rings, query hydrogens, and round trips of option strings.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MolSearchTest {

    /**
     * Builds the query through the SMARTS format so query features are read as SMARTS, unlike
     * importMol.
     */
    private static Molecule smarts(String text) throws Exception {
        return new MolImporter(new ByteArrayInputStream(text.getBytes()), "smarts").read();
    }

    private static int count(Molecule query, String target, SearchOptions options) throws Exception {
        MolSearch search = new MolSearch();
        search.setQuery(query);
        search.setTarget(MolImporter.importMol(target));
        search.setSearchOptions(options);
        int hits = 0;
        while (search.findNext() != null) {
            hits++;
        }
        return hits;
    }

    @Test
    void fullFragmentSearchNeedsAWholeFragment() throws Exception {
        Molecule chlorine = MolImporter.importMol("Cl");
        // In Clc1ccccc1.Cl the atoms are Cl at index 0, ring carbons 1 to 6, and the lone Cl at
        // index 7. Type 2 gives two hits, one per chlorine. Type 7 gives the single hit [7].
        assertEquals(2, count(chlorine, "Clc1ccccc1.Cl", new SearchOptions(2)));
        MolSearch search = new MolSearch();
        search.setQuery(chlorine);
        search.setTarget(MolImporter.importMol("Clc1ccccc1.Cl"));
        search.setSearchOptions(new SearchOptions(7));
        assertArrayEquals(new int[] {7}, search.findNext());
        assertNull(search.findNext());
    }

    @Test
    void kekuleAndAromaticRingsMatchUnlessExact() throws Exception {
        // By default a Kekulé query finds an aromatic ring and an aromatic query finds a Kekulé
        // ring.
        assertEquals(1, count(MolImporter.importMol("C1=CC=CC=C1"), "Cc1ccccc1", new SearchOptions(2)));
        assertEquals(1, count(smarts("c1ccccc1"), "CC1=CC=CC=C1", new SearchOptions(2)));
        SearchOptions exact = new SearchOptions(2);
        exact.setExactBondMatching(true);
        exact.setExactQueryAtomMatching(true);
        // With exact bond and exact query-atom matching both on, the Kekulé query no longer finds
        // toluene's aromatic ring.
        assertEquals(0, count(smarts("C1=CC=CC=C1"), "Cc1ccccc1", exact));
    }

    @Test
    void explicitHydrogenOfAQueryMatchesAnImplicitOne() throws Exception {
        // The query's explicit H matches methanol's implicit hydrogen. Dimethyl ether has no O–H,
        // so it gives 0.
        assertEquals(1, count(smarts("[H]O[#6]"), "CO", new SearchOptions(7)));
        assertEquals(0, count(smarts("[H]O[#6]"), "COC", new SearchOptions(2)));
        assertEquals(1, count(MolImporter.importMol("[H]OC"), "CCO", new SearchOptions(2)));
    }

    @Test
    void optionStringsReadBack() {
        MolSearchOptions options = new MolSearchOptions(7);
        options.setExactBondMatching(true);
        options.setUndefinedRAtom(1);
        MolSearchOptions back = new MolSearchOptions(2);
        // Copying one object's full option string into another built with a different type must
        // give the same string back.
        back.setOptions(options.getAllOptionsAsString());
        assertEquals(options.getAllOptionsAsString(), back.getAllOptionsAsString());
        // An empty string leaves the copied search type 7 in place, and an unknown key is
        // rejected.
        back.setOptions("");
        assertEquals(7, back.getSearchType());
        assertThrows(IllegalArgumentException.class, () -> back.setOptions("colour:red"));
    }
}

/*
 * Tests ReactionMapper and ReactionUtil.isUnmapped on reactions parsed and printed with the CDK
 * SMILES tools. Each test maps a reaction with a chosen style and unmapped-component handling. It
 * then checks either the exact mapped SMILES or that every product map number refers to an atom of
 * the same element among the reactants.
 */
package beldetia.reaction.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.reaction.ReactionUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.HashMap;
import java.util.Map;

class ReactionMapperTest {

    /**
     * Only the ethanol-to-aldehyde atoms carry maps. The water reactant has none, which the
     * unmapped-component tests use.
     */
    private static final String MAPPED = "[CH3:1][CH2:2][OH:3].O>>[CH3:1][CH:2]=[O:3]";

    private static RxnMolecule rxn(String smiles) throws Exception {
        // Parsing goes through CDK and is then wrapped, so the input does not depend on
        // MolImporter.
        return RxnMolecule.fromReaction(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseReactionSmiles(smiles));
    }

    private static String smiles(RxnMolecule rxn) throws Exception {
        // The AtomAtomMap flavour prints map numbers, so expected strings show them as ":n".
        return new SmilesGenerator(SmiFlavor.AtomAtomMap).create(rxn.toReaction());
    }

    /** Map number to element, checking that no number is used twice on the side. */
    private static Map<Integer, String> side(RxnMolecule rxn, int type) {
        // Per-side table from map number to element symbol, across all components of the given
        // type.
        Map<Integer, String> maps = new HashMap<>();
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            for (IAtom atom : rxn.getComponent(type, i).getContainer().atoms()) {
                // A map index of 0 means the atom is unmapped, so it is skipped.
                if (atom.getMapIdx() != 0) {
                    // put returns the previous symbol for that number, so null means first use and
                    // any repeat fails the test.
                    assertEquals(null, maps.put(atom.getMapIdx(), atom.getSymbol()));
                }
            }
        }
        return maps;
    }

    /**
     * Style and unmapped handling are set before map, which changes the given reaction in place.
     */
    private static RxnMolecule map(String smiles, int style, int unmapped) throws Exception {
        ReactionMapper mapper = new ReactionMapper();
        mapper.setMappingStyle(style);
        mapper.setUnmappedTransformType(unmapped);
        RxnMolecule rxn = rxn(smiles);
        mapper.map(rxn);
        return rxn;
    }

    @Test
    void mapsReaction() throws Exception {
        // Esterification with water. The product side has six ester atoms plus one water oxygen,
        // so seven map numbers are expected.
        RxnMolecule rxn = map("CC(=O)O.OCC>>CC(=O)OCC.O", 0, ReactionMapper.UNMAPPED_LEAVE);
        // Component type 0 is read as the reactant side and 1 as the product side.
        Map<Integer, String> reactants = side(rxn, 0);
        Map<Integer, String> products = side(rxn, 1);
        assertEquals(7, products.size());
        // Each product map must exist on the reactant side with the same element.
        products.forEach((n, element) -> assertEquals(element, reactants.get(n)));
    }

    @Test
    void unmappedComponents() throws Exception {
        // Leave keeps the water reactant, remove drops it, and agent moves it between the two
        // arrows.
        assertEquals("[CH3:1][CH2:2][OH:3].O>>[CH3:1][CH:2]=[O:3]", smiles(map(MAPPED, 0, ReactionMapper.UNMAPPED_LEAVE)));
        assertEquals("[CH3:1][CH2:2][OH:3]>>[CH3:1][CH:2]=[O:3]", smiles(map(MAPPED, 0, ReactionMapper.UNMAPPED_REMOVE)));
        assertEquals("[CH3:1][CH2:2][OH:3]>O>[CH3:1][CH:2]=[O:3]", smiles(map(MAPPED, 0, ReactionMapper.UNMAPPED_AGENT)));
    }

    @Test
    void isUnmapped() throws Exception {
        RxnMolecule rxn = rxn(MAPPED);
        assertFalse(ReactionUtil.isUnmapped(rxn));
        assertFalse(ReactionUtil.isUnmapped(rxn.getReactant(0)));
        assertTrue(ReactionUtil.isUnmapped(rxn.getReactant(1)));
        // A reaction with no map numbers counts as unmapped, and so does an empty molecule.
        assertTrue(ReactionUtil.isUnmapped(rxn("CCO>>CC=O")));
        assertTrue(ReactionUtil.isUnmapped(new Molecule()));
    }

    @Test
    void mappedReactionsAreRemappedOnlyWithAStyle() throws Exception {
        // Only the two carbons are mapped; both oxygens are unmapped.
        String given = "[CH3:7][CH2:8]O>>[CH3:7][CH:8]=O";
        // a mapped reaction keeps its maps under the default style
        assertEquals(given, smiles(map(given, 0, ReactionMapper.UNMAPPED_LEAVE)));
        // matching maps anew, partial keeps the given numbers and maps the rest
        assertEquals("[CH3:1][CH2:2][OH:3]>>[CH3:1][CH:2]=[O:3]", smiles(map(given, 1, ReactionMapper.UNMAPPED_LEAVE)));
        // The oxygen that was unmapped gets 9, one above the highest given number 8.
        assertEquals("[CH3:7][CH2:8][OH:9]>>[CH3:7][CH:8]=[O:9]", smiles(map(given, 2, ReactionMapper.UNMAPPED_LEAVE)));
    }
}

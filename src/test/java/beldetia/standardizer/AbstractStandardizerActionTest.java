/*
 * Checks how AbstractStandardizerAction breaks an R-group molecule into parts. getComponents must
 * return the root, then each member in order, then the whole molecule. A full 2D clean applied to
 * each part must leave all of them two-dimensional. The RGfile is built from V2000 templates with
 * every atom placed at the origin.
 */
package beldetia.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractStandardizerActionTest {

    private static final String ATOM = "    0.0000    0.0000    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n";
    /**
     * Three atoms per block; the counts line is filled in with the atom and bond numbers.
     */
    private static final String CTAB = "$CTAB\n  %d  %d  0  0  0  0  0  0  0  0999 V2000\n" + ATOM + ATOM + ATOM;

    /**
     * Member chain C–C–X with its attachment point on atom 1.
     */
    private static String member(String symbol) {
        return String.format(CTAB, 3, 2, "C", "C", symbol) + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
                + "M  APO  1   1   1\nM  END\n$END CTAB\n";
    }

    @Test
    void rgroupMoleculeIsWalkedRootMembersThenWhole() throws Exception {
        // Root chain C–C–R#, with the RGP line putting atom 3 into group 1. The group's members
        // end in O and N.
        RgMolecule rg = (RgMolecule) MolImporter.importMol("$MDL  REV  1\n$MOL\n$HDR\n\n\n\n$END HDR\n"
                + String.format(CTAB, 3, 2, "C", "C", "R#") + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
                + "M  RGP  1   3   1\nM  END\n$END CTAB\n$RGP\n  1\n" + member("O") + member("N") + "$END RGP\n$END MOL\n");
        AbstractStandardizerAction clean = new Clean2DAction(Map.of("type", "full"));
        List<Molecule> components = clean.getComponents(rg);
        assertEquals(List.of(rg.getRoot(), rg.getRgroupMember(0, 0), rg.getRgroupMember(0, 1), rg), components);
        for (Molecule component : components) {
            // Calls standardize1 directly on each part, in the order getComponents gives.
            clean.standardize1(component);
        }
        for (Molecule component : components) {
            assertEquals(2, component.getDim());
        }
    }
}

/*
 * Tests the 2D and 3D clean actions: a full 2D clean keeps the stereo configuration, a template
 * clean copies template coordinates, and a partial clean keeps atoms that already have
 * coordinates. The type parameter chooses the kind of clean, and the test also checks which values
 * each action accepts. Coordinates are copied into point lists before and after a clean and then
 * compared.
 */
package beldetia.standardizer.advancedactions;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtom;

class CleanActionsTest {

    /**
     * Returns a mutable map, so a test can add further keys such as configPath.
     */
    private static Map<String, String> type(String type) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        return params;
    }

    /**
     * Copies the 2D points of atoms from index from up to, but not including, to. The copies keep
     * later cleans from changing saved values, and a null entry marks an atom without coordinates.
     */
    private static List<Point2d> points(Molecule mol, int from, int to) {
        List<Point2d> points = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Point2d p = mol.getAtom(i).getIAtom().getPoint2d();
            points.add(p == null ? null : new Point2d(p));
        }
        return points;
    }

    @Test
    void fullClean2DKeepsConfiguration() throws Exception {
        Molecule mol = MolImporter.importMol("C[C@H](N)C(=O)O");
        String smiles = MolExporter.exportToFormat(mol, "smiles");
        new Clean2DAction(type("full")).standardize1(mol);
        assertEquals(2, mol.getDim());
        // Six distinct points show that no two atoms were placed on top of each other.
        assertEquals(6, new HashSet<>(points(mol, 0, 6)).size());
        // the configuration read back from the wedges of a molfile
        Molecule back = MolImporter.importMol(MolExporter.exportToFormat(mol, "mol"));
        assertEquals(smiles, MolExporter.exportToFormat(back, "smiles"));
    }

    @Test
    void templateCleanPlacesMatchAsTemplate(@TempDir Path dir) throws Exception {
        Molecule benzene = MolImporter.importMol("C1=CC=CC=C1");
        // The cleaned benzene is shifted by (10, 5), so its coordinates match no fresh layout.
        // Matching them later shows that the template was used.
        benzene.clean(2, null);
        GeometryUtil.translate2D(benzene.getContainer(), 10, 5);
        String sdf = MolExporter.exportToFormat(benzene, "sdf");
        Files.writeString(dir.resolve("benzene.sdf"), sdf);
        Map<String, String> params = type("benzene.sdf");
        // Points the action at the directory that holds the template file named in type.
        params.put("configPath", dir.toString());
        Molecule mol = MolImporter.importMol("OCCc1ccccc1");
        new Clean2DAction(params).standardize1(mol);
        assertEquals(2, mol.getDim());
        // In OCCc1ccccc1 the ring atoms are indexes 3 to 8, so their point set must equal the six
        // template points read back from the SD text.
        assertEquals(new HashSet<>(points(MolImporter.importMol(sdf), 0, 6)), new HashSet<>(points(mol, 3, 9)));
    }

    @Test
    void clean3D() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        new CleanAction(type("3")).standardize1(mol);
        // A type of 3 gives 3D coordinates while the atom count stays at 3.
        assertEquals(3, mol.getDim());
        assertEquals(3, mol.getAtomCount());
    }

    @Test
    void partialKeepsPlacedAtomsFullMovesThem() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        mol.clean(2, null);
        // The molecule is moved to (7, 7) after its clean, so a fresh layout wouldn't put the
        // atoms back at these points.
        GeometryUtil.translate2D(mol.getContainer(), 7, 7);
        // The new carbon is bonded to the oxygen and has no coordinates yet.
        IAtom added = mol.getContainer().newAtom(6, 3);
        mol.getContainer().newBond(mol.getContainer().getAtom(2), added);
        List<Point2d> placed = points(mol, 0, 3);
        new Clean2DAction(type("partial")).standardize1(mol);
        // The partial clean gave the new atom a point and left the three placed atoms where they
        // were. The full clean after it moves them.
        assertNotNull(added.getPoint2d());
        assertEquals(placed, points(mol, 0, 3));
        new Clean2DAction(type("full")).standardize1(mol);
        assertNotEquals(placed, points(mol, 0, 3));
    }

    @Test
    void typesFromParameters() {
        // Empty parameters give a partial clean, and Full is accepted in mixed case.
        assertEquals(Clean2DAction.Type.PARTIAL, new Clean2DAction(new HashMap<>()).getType());
        assertEquals(Clean2DAction.Type.FULL, new Clean2DAction(type("Full")).getType());
        // clean:3 is no template file but a 3D clean
        assertFalse(new Clean2DAction(type("3")).isValid());
        CleanAction clean3D = new CleanAction(type("3"));
        assertTrue(clean3D.isValid());
        assertEquals(CleanAction.Type.FULL, clean3D.getType());
        assertEquals(CleanAction.Type.PARTIAL, new CleanAction(type("partial")).getType());
        // An unknown type makes the action invalid.
        assertFalse(new CleanAction(type("sideways")).isValid());
    }
}

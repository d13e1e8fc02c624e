/*
 * Round-trip tests for MolImporter and MolExporter. They cover SMILES with names and property
 * columns, SDF, CXSMARTS reactions, RXN/RDF, and RGfiles, plus the errors raised for bad formats
 * or text. Two helpers read every molecule from a string and write a list back to one, so most
 * checks compare text or properties after a write-then-read cycle.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.sss.search.MoleculePropertiesUtil;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FormatsTest {

    /**
     * Reads until read() returns null, so every record in the text is returned. With a null format
     * the one-argument importer is used; the SDF, RXN, RDF and MOL round trips rely on it to
     * recognize the text without being told the format.
     */
    private static List<Molecule> read(String text, String format) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
        MolImporter importer = format == null ? new MolImporter(in) : new MolImporter(in, format);
        List<Molecule> list = new ArrayList<>();
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            list.add(m);
        }
        importer.close();
        return list;
    }

    /**
     * The output buffer is turned into a string only after close. The fields array picks which
     * properties are written; null is passed where the format string or the defaults decide.
     */
    private static String write(String format, String[] fields, List<Molecule> molecules) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, format, false, fields);
        for (Molecule m : molecules) {
            exporter.write(m);
        }
        exporter.close();
        return out.toString();
    }

    @Test
    void smilesNamesAndColumnsRoundTrip() throws IOException {
        // The text after the space is read as the molecule name and written back the same way.
        Molecule named = MolImporter.importMol("[13CH3][O-] methoxide");
        assertEquals("[13CH3][O-] methoxide", MolExporter.exportToFormat(named, "smiles"));

        // The "#SMILES ID NAME" header names the columns, so each later word becomes the ID or
        // NAME property of its molecule.
        List<Molecule> salts = read("#SMILES ID NAME\n[Na+] na sodium\n[Cl-] cl chloride\n", "smiles");
        assertEquals("sodium", salts.get(0).properties().get("NAME"));
        assertEquals("cl", salts.get(1).properties().get("ID"));
        // "smiles:T*" writes a tab-separated header and rows with all properties. The test checks
        // the header and the first row.
        String text = write("smiles:T*", null, salts);
        assertTrue(text.startsWith("#SMILES\tID\tNAME\n[Na+]\tna\tsodium\n"), text);
        List<Molecule> back = read(text, "smiles");
        assertEquals(salts.get(1).properties(), back.get(1).properties());

        // The first salt loses its ID and an atomless molecule is appended. With the explicit
        // fields, a missing value becomes an empty column. The empty molecule becomes a line of
        // two tabs, one per field separator.
        salts.get(0).getContainer().removeProperty("ID");
        salts.add(new Molecule());
        assertEquals("#SMILES\tID\tNAME\n[Na+]\t\tsodium\n[Cl-]\tcl\tchloride\n\t\t\n",
                write("smiles", new String[] {"ID", "NAME"}, salts));
    }

    @Test
    void sdfPropertiesRoundTrip() throws IOException {
        Molecule m = MolImporter.importMol("C[C@H](N)[O-] |(0,0,;1,0,;1,1,;2,0,)| alaninol");
        m.setProperty("ID", "a1");
        Molecule failed = new Molecule();
        failed.setProperty("STANDARDIZER_EXCEPTION", "no licence");
        String sdf = write("sdf", null, List.of(m, failed));
        // The name must travel as the record title, not also as a data item followed by a blank
        // line.
        assertFalse(sdf.contains("alaninol\n\n"), "no title as a property");

        List<Molecule> back = read(sdf, null);
        assertEquals(2, back.size());
        assertEquals("a1", back.get(0).properties().get("ID"));
        assertEquals(2, back.get(0).getDim());
        assertEquals("C[C@H](N)[O-] alaninol", MolExporter.exportToFormat(back.get(0), "smiles"));
        // A molecule with no atoms still comes back as its own record and keeps its property.
        assertTrue(back.get(1).isEmpty());
        assertEquals("no licence", back.get(1).properties().get("STANDARDIZER_EXCEPTION"));
    }

    @Test
    void cxsmartsReactionKeepsMapsAndCoordinates() throws IOException {
        // The seven coordinates are assigned in order: reactants, agent, products. Reactant atoms
        // get (0,0), (1,0), (3,0); Pt gets (4,1); product C, O, N get (6,0), (7,0), (8,0). That is
        // why product atom 2, the mapped N, has x = 8.0.
        String smarts = "[C:1]=[O:2].[N:3]>[Pt]>[C:1][O:2][N:3] |(0,0,;1,0,;3,0,;4,1,;6,0,;7,0,;8,0,)|";
        RxnMolecule rxn = (RxnMolecule) read(smarts, "cxsmarts").get(0);
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getAgentCount());
        assertEquals(1, rxn.getProductCount());
        IAtom n = rxn.getProduct(0).getAtom(2).getIAtom();
        assertEquals(3, n.getMapIdx());
        assertEquals(8.0, n.getPoint2d().x);
        assertEquals(smarts, MolExporter.exportToFormat(rxn, "cxsmarts"));
        // Plain SMARTS output keeps only the part before the space, dropping the coordinate
        // extension.
        assertEquals(smarts.split(" ")[0], MolExporter.exportToFormat(rxn, "smarts"));
    }

    @Test
    void rxnAndRdfRoundTrip() throws IOException {
        String smiles = "[CH3:1][OH:2].[O:3]>>[CH2:1]=[O:2].[OH2:3]";
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol(smiles);
        assertEquals(2, rxn.getReactantCount());
        Molecule back = read(MolExporter.exportToFormat(rxn, "rxn"), null).get(0);
        assertEquals(smiles, MolExporter.exportToFormat(back, "smiles"));

        rxn.setProperty("ID", "r1");
        // Writes the same reaction twice, so the RDF holds two records, and the ID property must
        // survive on the second.
        List<Molecule> records = read(write("rdf", null, List.of(rxn, rxn)), null);
        assertEquals(2, records.size());
        assertEquals("r1", records.get(1).properties().get("ID"));
        assertEquals(smiles, MolExporter.exportToFormat(records.get(1), "smiles"));
    }

    /**
     * V2000 counts line: the first number is atoms and the second is bonds. ATOM puts each atom at
     * the origin with a left-aligned symbol.
     */
    private static final String CTAB = "$CTAB\n  %d  %d  0  0  0  0  0  0  0  0999 V2000\n";
    private static final String ATOM = "    0.0000    0.0000    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n";

    /**
     * A one-atom R-group member whose APO line marks atom 1 as an attachment point.
     */
    private static String member(String symbol) {
        return String.format(CTAB + ATOM, 1, 0, symbol) + "M  APO  1   1   1\nM  END\n$END CTAB\n";
    }

    @Test
    void rgfileCountsRoundTrip() throws IOException {
        // Root is C bonded to R#, and the RGP line assigns atom 2 (the R#) to group 1. Group 1 has
        // two members, O and N.
        String rgfile = "$MDL  REV  1\n$MOL\n$HDR\n\n\n\n$END HDR\n" + String.format(CTAB + ATOM + ATOM, 2, 1, "C", "R#")
                + "  1  2  1  0  0  0  0\nM  RGP  1   2   1\nM  END\n$END CTAB\n$RGP\n  1\n"
                + member("O") + member("N") + "$END RGP\n$END MOL\n";
        RgMolecule rg = (RgMolecule) MolImporter.importMol(rgfile);
        assertEquals(1, rg.getRgroupCount());
        assertEquals(2, rg.getRgroupMemberCount(0));
        // Changing member 2 to sulfur before writing proves the member is exported from the
        // object, not from the parsed text.
        rg.getRgroupMember(0, 1).getAtom(0).getIAtom().setSymbol("S");

        RgMolecule back = (RgMolecule) read(write("mol", null, List.of(rg)), null).get(0);
        assertEquals(1, back.getRgroupCount());
        assertEquals(2, back.getRgroupMemberCount(0));
        assertEquals("S", back.getRgroupMember(0, 1).getAtom(0).getIAtom().getSymbol());

        // The clone must not share its root: emptying the copy's root leaves the original's two
        // atoms, and the copy keeps both members.
        RgMolecule copy = rg.cloneMolecule();
        copy.getRoot().removeAll();
        assertEquals(2, rg.getAtomCount());
        assertEquals(2, copy.getRgroupMemberCount(0));
    }

    @Test
    void formatsAndErrors() {
        // An unsupported output format fails when the exporter is built. Unclosed SMILES fails
        // when the importer is built. Malformed SMARTS fails only when read.
        assertThrows(IllegalArgumentException.class, () -> new MolExporter(new ByteArrayOutputStream(), "png"));
        assertThrows(MolFormatException.class, () -> new MolImporter(new ByteArrayInputStream("C1CC(".getBytes())));
        assertThrows(MolFormatException.class, () -> read("[C;X4", "smarts"));
        // Options after the colon and the upper-case "SDF" do not change how the format is
        // classified.
        assertTrue(MFileFormatUtil.isOutputCleanable("SDF:-a"));
        assertFalse(MFileFormatUtil.isOutputCleanable("cxsmiles"));
        assertTrue(MoleculePropertiesUtil.isDaylightFormat("cxsmarts:x"));
        assertFalse(MoleculePropertiesUtil.isDaylightFormat("rdf"));
    }
}

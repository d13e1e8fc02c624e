/*
 * Stand-in for the maker's molecule exporter, which can't be had: writes SMILES, CXSMILES,
 * SMARTS, CXSMARTS, molfiles, SD files, RXN files, RGfiles and RD files through CDK.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.RGroupQueryWriter;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes molecules through CDK as SMILES-family lines or as MDL-family records (molfile, SD, RXN,
 * RGfile, RD file). The constructor fixes the format and any list of property columns, and each
 * write renders one record into the stream and flushes it. Only the first write adds a header: the
 * #SMILES column line, or the RD file header. An empty column list is filled from the first
 * molecule's properties at that first write, and later lines keep those columns.
 */
public class MolExporter implements Closeable {

    private static final Set<String> FORMATS = Set.of("smiles", "cxsmiles", "smarts", "cxsmarts", "mol", "sdf", "rxn", "rdf");

    private final Writer out;
    private final String format;
    /** The columns of the #SMILES header; empty: those of the first molecule; null: no header. */
    private List<String> columns;
    private boolean started;

    public MolExporter(OutputStream os, String format) {
        this(os, format, false, null);
    }

    /**
     * Writes in the format (default smiles; options after ':' are ignored but "T*", all
     * properties, or "Tname:name...", those properties, as columns of SMILES lines); fields,
     * if given, are the columns.
     */
    public MolExporter(OutputStream os, String format, boolean unused, String[] fields) {
        String name = format == null ? "smiles" : format;
        this.format = MFileFormatUtil.baseName(name);
        if (!FORMATS.contains(this.format)) {
            throw new IllegalArgumentException("Unknown format: " + format);
        }
        int colon = name.indexOf(':');
        for (String option : colon < 0 ? new String[0] : name.substring(colon + 1).split(",")) {
            if (option.startsWith("T")) {
                columns = new ArrayList<>(option.equals("T*") ? List.of() : Arrays.asList(option.substring(1).split(":")));
            }
        }
        if (fields != null && fields.length > 0) {
            columns = Arrays.asList(fields);
        }
        out = new OutputStreamWriter(os);
    }

    /** Writes the molecule as one record; an empty molecule as an empty record. */
    public void write(Molecule m) throws IOException {
        String text;
        try {
            text = isMdl() ? mdl(m) : line(m);
        } catch (CDKException | RuntimeException e) {
            throw new MolExportException("Can not write molecule in " + format + ": " + e.getMessage(), e);
        }
        if (!started && format.equals("rdf")) {
            text = "$RDFILE 1\n$DATM    " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yy HH:mm"))
                    + "\n" + text;
        }
        started = true;
        out.write(text);
        out.flush();
    }

    private boolean isMdl() {
        return !format.contains("smi") && !format.contains("sma");
    }

    private String mdl(Molecule m) throws IOException, CDKException {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        StringWriter text = new StringWriter();
        boolean rdf = format.equals("rdf");
        if (rdf) {
            text.write(rxn != null ? "$RFMT\n" : "$MFMT\n$MOL\n");
        }
        for (Molecule part : rxn != null ? rxn.getComponents() : List.of(m)) {
            wedge(part.getContainer());
        }
        IChemObjectWriter writer = rxn != null ? new MDLRXNWriter(text)
                : m instanceof RgMolecule && !rdf ? new RGroupQueryWriter(text)
                : format.equals("sdf") ? new SDFWriter(text, new LinkedHashSet<>(fieldNames(m)))
                : new MDLV2000Writer(text);
        writer.write(rxn != null ? rxn.toReaction() : m instanceof RgMolecule && !rdf
                ? ((RgMolecule) m).toRGroupQuery() : m.getContainer());
        writer.close();
        if (rdf) {
            for (String key : fieldNames(m)) {
                text.write("$DTYPE " + key + "\n$DATUM " + m.properties().get(key) + "\n");
            }
        } else if (format.equals("sdf") && (rxn != null || m instanceof RgMolecule)) {
            text.write("$$$$\n");
        }
        return text.toString();
    }

    /** Draws the stereo of a 2D structure without wedges as wedges, which a molfile needs to keep it. */
    private static void wedge(IAtomContainer ac) {
        if (!ac.stereoElements().iterator().hasNext() || !GeometryUtil.has2DCoordinates(ac)) {
            return;
        }
        for (IBond bond : ac.bonds()) {
            if (bond.getDisplay() != IBond.Display.Solid) {
                return;
            }
        }
        new StructureDiagramGenerator().generateWedges(ac);
    }

    /** A SMILES or SMARTS line with the name or the columns; the #SMILES header before the first. */
    private String line(Molecule m) throws CDKException {
        StringBuilder text = new StringBuilder();
        if (columns != null && !started) {
            if (columns.isEmpty()) {
                columns = fieldNames(m);
            }
            text.append("#SMILES");
            columns.forEach(c -> text.append('\t').append(c));
            text.append('\n');
        }
        text.append(m.isEmpty() ? "" : daylight(m));
        String title = m.getContainer().getTitle();
        if (columns != null) {
            for (String c : columns) {
                Object value = m.properties().get(c);
                text.append('\t').append(value == null ? "" : value);
            }
        } else if (title != null && !title.isEmpty()) {
            text.append(' ').append(title);
        }
        return text.append('\n').toString();
    }

    private String daylight(Molecule m) throws CDKException {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        boolean cx = format.startsWith("cx");
        IAtomContainer all = m.getContainer();
        if (rxn != null) {
            all = new AtomContainer();
            for (Molecule component : rxn.getComponents()) {
                all.add(component.getContainer());
            }
        }
        boolean query = false;
        for (IAtom atom : all.atoms()) {
            query |= AtomRef.deref(atom) instanceof IQueryAtom;
        }
        if (query || format.endsWith("smarts")) {
            Object smarts = m.properties().get(MolImporter.SMARTS_PROPERTY);
            IAtomContainer check = new AtomContainer();
            String text = smarts != null && Smarts.parse(check, smarts.toString())
                    && check.getAtomCount() == m.getAtomCount() ? smarts.toString()
                    : query ? Smarts.generate(all) : null;
            if (text != null) {
                return cx ? text : text.split("\\s")[0];
            }
        }
        SmilesGenerator generator = new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.AtomAtomMap | SmiFlavor.UseAromaticSymbols
                | (cx ? SmiFlavor.CxSmilesWithCoords : 0));
        return rxn != null ? generator.create(rxn.toReaction()) : generator.create(m.getContainer());
    }

    /** The names of the properties written: all String keys but CDK's own and the SMARTS text. */
    static List<String> fieldNames(Molecule m) {
        List<String> names = new ArrayList<>();
        for (Object key : m.properties().keySet()) {
            if (key instanceof String && !((String) key).startsWith("cdk:") && !key.equals(MolImporter.SMARTS_PROPERTY)) {
                names.add((String) key);
            }
        }
        return names;
    }

    /** The molecule in the format; a SMILES-family text without its line end. */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(bytes, format);
        exporter.write(m);
        exporter.close();
        String text = bytes.toString();
        return exporter.isMdl() ? text : text.substring(0, text.length() - 1);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}

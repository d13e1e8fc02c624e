/*
 * Stand-in for the maker's molecule importer, which can't be had: reads SMILES, CXSMILES, SMARTS
 * and CXSMARTS lines, molfiles, SD files, RXN files, RGfiles and RD files through CDK.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.io.RdfileReader;
import org.openscience.cdk.io.RdfileRecord;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Reaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads molecules one at a time through CDK from SMILES or SMARTS lines, MDL-family records or RD
 * files. The format is either named or guessed from the first four lines, which are read under a
 * mark on the buffered reader and then reset. The stream constructor reads the first molecule
 * ahead and keeps it until the first read returns it. read and the iterator draw on the same
 * reader, and each SMILES line takes its property names from the last #SMILES header seen.
 */
public class MolImporter implements Closeable {

    /** Property holding the SMARTS (with its |...| layer) a molecule was read from. */
    public static final String SMARTS_PROPERTY = "beldetia.smarts";

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final BufferedReader in;
    private final String fileName;
    /** smiles, smarts, mdl (molfile, SD, RXN and RG files) or rdf. */
    private final String kind;
    private final SmilesParser smilesParser = new SmilesParser(BUILDER);
    private RdfileReader rdf;
    /** The columns of a #SMILES header line and their separator (a regex), or null. */
    private String[] columns;
    private String separator;
    /** The molecule read ahead to recognise the content. */
    private Molecule first;

    /** Reads the stream in the format recognised from its content; MolFormatException if not. */
    public MolImporter(InputStream is) throws IOException {
        this(new InputStreamReader(is), null, null);
        first = read();
    }

    /** Reads the file in the format recognised from its content. */
    public MolImporter(String fileName) throws IOException {
        this(new FileReader(fileName), null, fileName);
    }

    /** Reads the stream in the named format (options after ':' are ignored). */
    public MolImporter(InputStream is, String format) throws IOException {
        this(new InputStreamReader(is), format, null);
    }

    private MolImporter(Reader reader, String format, String fileName) throws IOException {
        in = new BufferedReader(reader);
        this.fileName = fileName;
        kind = format == null ? detect() : kind(format);
    }

    private static String kind(String format) {
        switch (MFileFormatUtil.baseName(format)) {
            case "smiles": case "cxsmiles": return "smiles";
            case "smarts": case "cxsmarts": return "smarts";
            case "mol": case "sdf": case "rxn": return "mdl";
            case "rdf": return "rdf";
            default: throw new IllegalArgumentException("Unknown format: " + format);
        }
    }

    private String detect() throws IOException {
        in.mark(1 << 20);
        String line1 = in.readLine();
        in.readLine();
        in.readLine();
        String line4 = in.readLine();
        in.reset();
        if (line1 != null && line1.startsWith("$RDFILE")) {
            return "rdf";
        }
        boolean ctab = line4 != null && (line4.contains("V2000") || line4.contains("V3000"));
        return line1 != null && (ctab || line1.startsWith("$RXN") || line1.startsWith("$MDL")) ? "mdl" : "smiles";
    }

    /** The file name, or null for a stream. */
    public String getFileName() {
        return fileName;
    }

    /** The next molecule, or null at the end. */
    public Molecule read() throws IOException {
        if (first != null) {
            Molecule m = first;
            first = null;
            return m;
        }
        try {
            return kind.equals("rdf") ? readRdf() : kind.equals("mdl") ? readMdl() : readLine();
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Can not read molecule: " + e.getMessage(), e);
        }
    }

    private Molecule readRdf() {
        if (rdf == null) {
            rdf = new RdfileReader(in, BUILDER, false);
        }
        if (!rdf.hasNext()) {
            return null;
        }
        RdfileRecord record = rdf.next();
        return record.isRxnFile() ? RxnMolecule.fromReaction(record.getReaction())
                : new Molecule(record.getAtomContainer());
    }

    /** A record up to "$$$$": an RXN file, an RGfile or a molfile with SD properties. */
    private Molecule readMdl() throws IOException, CDKException {
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("$$$$")) {
            text.append(line).append('\n');
        }
        if (text.toString().isBlank()) {
            return line == null ? null : readMdl();
        }
        StringReader record = new StringReader(text.toString());
        if (text.indexOf("$RXN") == 0) {
            return RxnMolecule.fromReaction((text.indexOf("V3000") == 5 ? new MDLRXNV3000Reader(record)
                    : new MDLRXNV2000Reader(record)).read(new Reaction()));
        }
        if (text.indexOf("$MDL") == 0) {
            return RgMolecule.fromRGroupQuery(new RGroupQueryReader(record).read(new RGroupQuery(BUILDER)));
        }
        IteratingSDFReader sdf = new IteratingSDFReader(record, BUILDER);
        if (!sdf.hasNext()) {
            throw new CDKException("not a molfile");
        }
        return new Molecule(sdf.next());
    }

    /** A SMILES or SMARTS line, then a name or the columns of the #SMILES header. */
    private Molecule readLine() throws IOException, CDKException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                return null;
            }
            if (line.startsWith("#SMILES")) {
                separator = line.contains("\t") ? "\t" : "\\s+";
                columns = line.split(separator);
                line = "";
            }
        } while (line.isBlank());
        int end = 0;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
        }
        boolean reaction = line.substring(0, end).contains(">");
        String rest = line.substring(end);
        int close = rest.indexOf('|', rest.indexOf('|') + 1);
        if (rest.trim().startsWith("|") && close > 0) {
            end += close + 1;
        }
        String text = line.substring(0, end);
        Molecule m = text.isEmpty() ? new Molecule() : kind.equals("smarts") ? readSmarts(text)
                : reaction ? RxnMolecule.fromReaction(smilesParser.parseReactionSmiles(text))
                : new Molecule(smilesParser.parseSmiles(text));
        rest = line.substring(end);
        m.getContainer().removeProperty(CDKConstants.TITLE);
        if (columns == null) {
            if (!rest.isBlank()) {
                m.getContainer().setTitle(rest.trim());
            }
        } else {
            String[] values = rest.replaceFirst("^" + separator, "").split(separator, -1);
            for (int i = 1; i < columns.length && i <= values.length; i++) {
                if (!values[i - 1].isEmpty()) {
                    m.setProperty(columns[i], values[i - 1]);
                }
            }
        }
        return m;
    }

    /** A SMARTS with query atoms; a reaction SMARTS gives a reaction of its connected parts. */
    private static Molecule readSmarts(String text) throws CDKException {
        IAtomContainer ac = new AtomContainer();
        if (!Smarts.parse(ac, text)) {
            throw new CDKException(Smarts.getLastErrorMesg() + ": " + text);
        }
        ac.removeProperty(CDKConstants.TITLE);
        Molecule m = new Molecule(ac);
        if (ac.getAtomCount() > 0 && ac.getAtom(0).getProperty(CDKConstants.REACTION_ROLE) != null) {
            RxnMolecule rxn = new RxnMolecule();
            for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
                IAtom atom = part.getAtom(0);
                ReactionRole role = atom.getProperty(CDKConstants.REACTION_ROLE);
                rxn.addComponent(new Molecule(part), role == ReactionRole.Product ? RxnMolecule.PRODUCTS
                        : role == ReactionRole.Agent ? RxnMolecule.AGENTS : RxnMolecule.REACTANTS);
            }
            m = rxn;
        }
        m.setProperty(SMARTS_PROPERTY, text);
        return m;
    }

    /** The molecules still to be read. */
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next;

            @Override
            public boolean hasNext() {
                try {
                    next = next != null ? next : read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return next != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                next = null;
                return m;
            }
        };
    }

    /** Reads one molecule from the text, in the format recognised from it. */
    public static Molecule importMol(String text) throws IOException {
        try (MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes()))) {
            Molecule m = importer.read();
            if (m == null) {
                throw new MolFormatException("No molecule in: " + text);
            }
            return m;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

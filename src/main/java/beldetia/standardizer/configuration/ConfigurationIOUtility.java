package beldetia.standardizer.configuration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the molecules of configurations.
 */
public final class ConfigurationIOUtility {

    /** The format of molecules written in configurations. */
    public static final String DEFAULT_FORMAT = "cxsmarts";

    /** A molecule as configuration text. */
    public static class EncodedMolecule {
        private final String molecule;

        EncodedMolecule(String molecule) {
            this.molecule = molecule;
        }

        public String getMolecule() {
            return molecule;
        }
    }

    private ConfigurationIOUtility() {
    }

    public static Molecule decodeMolecule(String text) throws IOException {
        return decodeMolecule(text, DEFAULT_FORMAT);
    }

    public static Molecule decodeMolecule(String text, String format) throws IOException {
        return decodeMolecule(text, format, null);
    }

    /**
     * Reads a molecule from a file, relative to path, or else from the text in the format.
     *
     * @throws IOException if neither gives a molecule
     */
    public static Molecule decodeMolecule(String text, String format, String path) throws IOException {
        File file = new File(text);
        if (!file.isAbsolute() && path != null) {
            file = new File(path, text);
        }
        MolImporter importer = file.isFile() ? new MolImporter(file.getPath())
                : new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                        format == null ? DEFAULT_FORMAT : format);
        try {
            Molecule molecule = importer.read();
            if (molecule == null) {
                throw new MolFormatException("No molecule in: " + text);
            }
            return molecule;
        } finally {
            importer.close();
        }
    }

    public static EncodedMolecule encode(Molecule molecule) throws IOException {
        return new EncodedMolecule(MolExporter.exportToFormat(molecule, DEFAULT_FORMAT));
    }
}

/*
 * Stand-in for the maker's molecule file handler, which can't be had: scans the first records
 * of a molecule file for their property names.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecordReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MolFileHandler {

    private MolFileHandler() {
    }

    /**
     * Adds the property names of the first maxRecords records to fields, in first-seen order;
     * returns the reader, to be closed.
     */
    public static MRecordReader collectFileInfo(InputStream is, int maxRecords, Vector<String> fields)
            throws IOException {
        MolImporter importer = new MolImporter(is);
        Molecule m;
        for (int i = 0; i < maxRecords && (m = importer.read()) != null; i++) {
            for (String name : MolExporter.fieldNames(m)) {
                if (!fields.contains(name)) {
                    fields.add(name);
                }
            }
        }
        return new MRecordReader(importer);
    }
}

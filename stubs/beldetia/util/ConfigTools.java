/*
 * Stand-in for the maker's command-line configuration tools, which can't be had: importers for
 * the inputs of a command line.
 */
package beldetia.util;

import beldetia.formats.MolImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ConfigTools {

    private ConfigTools() {
    }

    /**
     * An importer for each input the command line leaves (a file if it exists, else the text
     * itself), or one for standard input when there is none.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        List<String> inputs = clq.getRemaining();
        if (inputs.isEmpty()) {
            return new MolImporter[] {new MolImporter(System.in)};
        }
        MolImporter[] importers = new MolImporter[inputs.size()];
        for (int i = 0; i < importers.length; i++) {
            String input = inputs.get(i);
            importers[i] = new File(input).isFile() ? new MolImporter(input)
                    : new MolImporter(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        }
        return importers;
    }
}

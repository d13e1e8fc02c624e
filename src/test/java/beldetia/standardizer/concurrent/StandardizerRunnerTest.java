/*
 * Tests StandardizerRunner in two ways. One streams molecules from an importer to an exporter on
 * two threads, and each error policy decides what is written for a failed molecule. The other uses
 * resultIterator and checks that results come back in input order when four threads work on them.
 */
package beldetia.standardizer.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.concurrent.StandardizerRunner.ErrorHandlingPolicy;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class StandardizerRunnerTest {

    /**
     * Reads two SMILES, standardizes them on two threads under the given policy, and closes the
     * exporter before reading the buffer, so all output is written.
     */
    private static String standardize(String config, ErrorHandlingPolicy policy) throws Exception {
        MolImporter in = new MolImporter(new ByteArrayInputStream("CCO\nc1ccccc1\n".getBytes(StandardCharsets.UTF_8)), "smiles");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, "smiles");
        StandardizerConfiguration configuration = new Standardizer(config).getConfiguration();
        StandardizerRunner.standardize(in, exporter, configuration, 2, policy, null);
        exporter.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void failedMoleculesFollowThePolicy() throws Exception {
        // stripsalts fails on both molecules. SKIP writes nothing and EMPTY_MOLECULE writes one
        // empty line per molecule.
        assertEquals("", standardize("stripsalts", ErrorHandlingPolicy.SKIP).trim());
        assertEquals(List.of("", ""), standardize("stripsalts", ErrorHandlingPolicy.EMPTY_MOLECULE).lines().toList());
        // ORIGINAL_MOLECULE writes the inputs unchanged. HALT throws IllegalArgumentException, but
        // only when a molecule actually fails, as the clean run shows.
        assertEquals(List.of("CCO", "c1ccccc1"), standardize("stripsalts", ErrorHandlingPolicy.ORIGINAL_MOLECULE).lines().toList());
        assertThrows(IllegalArgumentException.class, () -> standardize("stripsalts", ErrorHandlingPolicy.HALT));
        assertEquals(List.of("CCO", "c1ccccc1"), standardize("clean", ErrorHandlingPolicy.HALT).lines().toList());
    }

    @Test
    void resultsKeepTheInputOrderOnSeveralThreads() throws Exception {
        List<Molecule> input = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Forty SMILES from CO up to forty carbons and an O. Each is distinct, so any change of
        // order shows up in the comparison.
        for (int i = 1; i <= 40; i++) {
            String smiles = "C".repeat(i) + "O";
            expected.add(smiles);
            input.add(MolImporter.importMol(smiles));
        }
        // Four worker threads. The string argument is passed as it stands.
        Iterator<StandardizerResult> results = StandardizerRunner.resultIterator(input.iterator(),
                new Standardizer("clean").getConfiguration(), 4, "report");
        List<String> output = new ArrayList<>();
        while (results.hasNext()) {
            output.add(MolExporter.exportToFormat(results.next().getStandardized(), "smiles"));
        }
        assertEquals(expected, output);
    }
}

/*
 * Tests the standardizer command-line program by starting it in a separate Java process and
 * checking its exit code, standard output and standard error. The run helper builds the command
 * from the running JVM's java binary and class path, feeds standard input, and stores the exit
 * code, output and error text in fields. Each test reads those fields right after the run call it
 * checks. The runs cover output order, reading several input files, SD properties as extra
 * columns, configuration errors, and what happens to molecules whose standardization fails.
 */
package beldetia.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command in its own JVM, as a user would.
 */
class StandardizerCLITest {

    /**
     * Used as the child process's working directory, so relative names in the arguments, such as
     * out.smi or run.log, resolve inside it.
     */
    @TempDir
    Path dir;

    /**
     * Results of the latest run call. Each call overwrites all three, so an assertion is only
     * valid right after the run it belongs to.
     */
    private int exit;
    private String out;
    private String err;

    /**
     * Appends the CLI arguments after the main class name, so the child sees exactly the given
     * args.
     */
    private void run(String stdin, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), StandardizerCLI.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile());
        // Standard error goes to a file instead of a pipe, so the child can't stall on an unread
        // error pipe while the test drains standard output.
        pb.redirectError(dir.resolve("err.txt").toFile());
        Process process = pb.start();
        // An empty stdin string still writes nothing and then closes the stream, so a child
        // reading standard input sees end of input at once.
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Output is read to its end before waitFor, so the child never blocks on a full output
        // pipe.
        out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = process.waitFor();
        // Read only after the process has exited, so the file holds the whole error text.
        err = Files.readString(dir.resolve("err.txt"));
    }

    @Test
    void cleanWritesTheMoleculesInInputOrder() throws Exception {
        // Molecules can be given directly as arguments. The output keeps their order: CCO, then
        // phenol, then CCN.
        run("", "CCO", "OC1=CC=CC=C1", "CCN", "-c", "clean");
        assertEquals(0, exit, err);
        assertEquals(List.of("CCO", "OC1=CC=CC=C1", "CCN"), out.lines().toList());
        // With no input arguments the molecule comes from stdin. -o writes to a file instead of
        // standard output, and -v adds the timing line to stderr.
        run("CCO\n", "-c", "clean", "-o", "out.smi", "-v");
        assertEquals("CCO", Files.readString(dir.resolve("out.smi")).trim());
        assertTrue(err.contains("Total running time"), err);
    }

    @Test
    void readingGoesOnPastEmptyFilesAndMalformedRecords() throws Exception {
        // a.smi holds two copies of the unclosed record C(C between two good records. Only CCO and
        // CCN come out of it.
        Files.writeString(dir.resolve("a.smi"), "CCO\nC(C\nC(C\nCCN\n");
        Files.writeString(dir.resolve("empty.smi"), "");
        Files.writeString(dir.resolve("b.smi"), "CCC\n");
        // empty.smi is named three times in a row, yet b.smi after them is still read.
        run("", "a.smi", "empty.smi", "empty.smi", "empty.smi", "b.smi", "-c", "clean");
        assertEquals(List.of("CCO", "CCN", "CCC"), out.lines().toList());
    }

    @Test
    void sdPropertiesBecomeSmilesColumns() throws Exception {
        // A minimal molfile with one nitrogen and an SD data field ID holding m1. With -e each
        // property becomes a tab-separated column after a header line.
        Files.writeString(dir.resolve("in.sdf"), "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "M  END\n> <ID>\nm1\n\n$$$$\n");
        run("", "in.sdf", "-c", "clean", "-e");
        assertEquals(List.of("#SMILES\tID", "N\tm1"), out.lines().toList());
    }

    @Test
    void configurationErrorsStopTheRun() throws Exception {
        // Without -c the option parser refuses to run and the exit code is 1.
        run("", "CCO");
        assertEquals(1, exit);
        assertTrue(err.contains("The following option is required: -c, --config"), err);
        run("", "CCO", "--bogus", "-c", "clean");
        assertEquals(1, exit);
        assertTrue(err.contains("Unknown option: --bogus"), err);
        run("", "CCO", "-c", "nosuchaction");
        assertEquals(1, exit);
        assertTrue(err.contains("Configuration can not be recognized"), err);
        // When one item of a multi-item action string is unknown, the error names that item.
        run("", "CCO", "-c", "stripsalts..nosuchaction");
        assertEquals(1, exit);
        assertTrue(err.contains("nosuchaction"), err);
        // With -g the same bad configuration only gives a warning, and the run exits 0.
        run("", "CCO", "-c", "stripsalts..nosuchaction", "-g");
        assertEquals(0, exit);
        assertTrue(err.contains("WARNING") && err.contains("StripSaltsAction"), err);
    }

    @Test
    void licenceRefusalFollowsTheErrorOptions() throws Exception {
        // stripsalts fails on both molecules in this run. With no error option, failed molecules
        // are left out of the output and the failure is reported on stderr.
        run("", "CC(=O)O.[Na+]", "c1ccccc1", "-c", "stripsalts");
        assertEquals("", out);
        assertTrue(err.contains("StripSaltsAction"), err);
        // This option writes each failed molecule unchanged, in input order.
        run("", "CC(=O)O.[Na+]", "c1ccccc1", "-c", "stripsalts", "--unstandardized-mol-on-error");
        assertEquals(List.of("CC(=O)O.[Na+]", "c1ccccc1"), out.lines().toList());
        // In SD output this option writes one record per failed molecule, each with a
        // STANDARDIZER_EXCEPTION marker.
        run("", "CC(=O)O.[Na+]", "c1ccccc1", "-c", "stripsalts", "-f", "sdf", "--empty-mol-on-error", "-o", "o.sdf");
        String sdf = Files.readString(dir.resolve("o.sdf"));
        // split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
        // markers. Two markers give three pieces, and 3 - 1 = 2.
        assertEquals(2, sdf.split("STANDARDIZER_EXCEPTION", -1).length - 1, sdf);
        assertTrue(sdf.contains("StripSaltsAction"), sdf);
        // With -g both molecules fail but the run goes on. With console logging off, the log file
        // records the argument line and the failing molecule number.
        run("", "CCO", "CCN", "-c", "stripsalts", "-g", "--log", "run.log", "--loglevel", "off");
        assertEquals("", out);
        String log = Files.readString(dir.resolve("run.log"));
        assertTrue(log.contains("standardize CCO CCN -c stripsalts") && log.contains("Error at molecule No. 2"), log);
    }

    @Test
    void xmlConfigurationIsRecognised() throws Exception {
        File xml = dir.resolve("config.xml").toFile();
        // The reaction arrow is written as &gt;&gt; inside the attribute, and the XML parser turns
        // it back into >>.
        Files.writeString(xml.toPath(), "<StandardizerConfiguration><Actions><StripSalts ID=\"s\"/>"
                + "<Transformation ID=\"t\" Structure=\"[O-][N+]=O&gt;&gt;O=N=O\"/></Actions></StandardizerConfiguration>");
        // stripsalts fails here too, but this option still writes CCO and the run exits 0.
        run("", "CCO", "-c", xml.getPath(), "--unstandardized-mol-on-error");
        assertEquals(0, exit, err);
        assertEquals(List.of("CCO"), out.lines().toList());
        // An element that names no known action makes the run stop with exit code 1, and the error
        // names the element.
        Files.writeString(xml.toPath(), "<StandardizerConfiguration><Actions><StripSalts/><Bogus/></Actions>"
                + "</StandardizerConfiguration>");
        run("", "CCO", "-c", xml.getPath());
        assertEquals(1, exit);
        assertTrue(err.contains("Bogus"), err);
    }
}

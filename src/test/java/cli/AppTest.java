/*
 * Runs the command-line entry point in-process with standard output captured, and checks its
 * messages for bad commands, help, info, version and an output file.
 */
package cli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AppTest {
    public static final String INVOICE = "src/test/resources/invoice.xml";

    // Runs the program as ./fatoorah does and returns what it printed.
    public static String run(String... args) {
        // Keeps the console stream so the finally block can restore it even when main throws,
        // letting later tests print normally.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            App.main(args);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    // Configuration is never reset: each run keeps what the runs before it set.
    @Test
    void commandLineJobs(@TempDir Path dir) throws Exception {
        assertTrue(run("-f", "x.xml").contains("\nERROR Missing Command"));
        // -f given without a value is a configuration error.
        assertTrue(run("generate", "-f").contains("\nERROR Error Happen While Reading Configuration"));
        assertTrue(run("-info").contains("And the current version is"));
        assertTrue(run("-h").contains("Usage : fatoorah"));
        assertTrue(run("--globalversion", "9.9", "-v").endsWith("\nVersion : 9.9\n"));
        Path log = dir.resolve("log.txt");
        // With -v and 9.9 still set from the run before, this run prints only the version, into
        // the file instead of the captured stream.
        run("-out", log.toString());
        assertEquals("Version : 9.9\n", Files.readString(log));
    }
}

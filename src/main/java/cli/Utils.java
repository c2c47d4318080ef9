/*
 * Helpers for the command line: sending everything printed to the configured output file, and
 * copying the first XML attachment of a PDF into a temporary file. Extraction searches the PDF's
 * embedded-files name tree depth-first and stops at the first entry whose file name ends in .xml.
 */
package cli;

import com.zatca.configuration.enums.Configuration;

import java.io.*;
import java.nio.file.Files;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

public class Utils {

    // From now on what is printed goes to the output file, the log lines too: their console follows System.out.
    @SneakyThrows
    public static void configureLogger() {
        // The stream flushes on every println, so the file is filled as the program runs. A path
        // that cannot be opened throws FileNotFoundException, which @SneakyThrows rethrows
        // unchecked.
        System.setOut(new PrintStream(new FileOutputStream(Configuration.getInstance().getOutputPath()), true));
    }

    // The XML invoice embedded in a PDF/A-3, written to a temporary file.
    public static File extractEmbeddedXml(File pdf) throws IOException {
        // Try-with-resources closes the PDF on every path, including when no XML is found and the
        // IOException is thrown.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            // A PDF without a name dictionary or without an embedded-files tree ends as null here,
            // and so as the same IOException.
            byte[] xml = names == null ? null : xml(names.getEmbeddedFiles());
            if (xml == null) {
                throw new IOException("no embedded XML invoice in " + pdf);
            }
            File file = File.createTempFile("invoice", ".xml");
            // The file is deleted when the JVM exits, so callers must read it before then.
            file.deleteOnExit();
            return Files.write(file.toPath(), xml).toFile();
        }
    }

    /**
     * Searches the node's own name entries first, in map order, then each child subtree in turn,
     * and returns null when nothing matches anywhere below the node.
     */
    private static byte[] xml(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        if (node == null) {
            return null;
        }
        for (PDComplexFileSpecification file : node.getNames() == null ? List.<PDComplexFileSpecification>of() : node.getNames().values()) {
            // The suffix test ignores case, so "INVOICE.XML" also matches, and the first match
            // wins even if more XML files follow.
            if (file.getFilename().toLowerCase().endsWith(".xml")) {
                return file.getEmbeddedFile().toByteArray();
            }
        }
        byte[] xml = null;
        // The loop condition also checks xml, so the search stops at the first child subtree that
        // yields bytes.
        for (int i = 0; xml == null && node.getKids() != null && i < node.getKids().size(); i++) {
            xml = xml(node.getKids().get(i));
        }
        return xml;
    }
}

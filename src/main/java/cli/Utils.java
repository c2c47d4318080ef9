package cli;

import com.zatca.configuration.enums.Configuration;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

public class Utils {

    // From now on what is printed goes to the output file, and so do the log lines: their console follows System.out.
    @SneakyThrows
    public static void configureLogger() {
        System.setOut(new PrintStream(new FileOutputStream(Configuration.getInstance().getOutputPath()), true));
    }

    // The XML invoice embedded in a PDF/A-3, written to a temporary file.
    public static File extractEmbeddedXml(File pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDEmbeddedFilesNameTreeNode tree = document.getDocumentCatalog().getNames() == null ? null
                    : document.getDocumentCatalog().getNames().getEmbeddedFiles();
            Map<String, PDComplexFileSpecification> files = tree == null || tree.getNames() == null ? Map.of() : tree.getNames();
            for (PDComplexFileSpecification file : files.values()) {
                if (file.getFilename().toLowerCase().endsWith(".xml")) {
                    File xml = File.createTempFile("invoice", ".xml");
                    xml.deleteOnExit();
                    return Files.write(xml.toPath(), file.getEmbeddedFile().toByteArray()).toFile();
                }
            }
            throw new IOException("no embedded XML invoice in " + pdf);
        }
    }
}

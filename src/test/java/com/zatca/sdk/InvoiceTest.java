/*
 * End-to-end tests through the command line. They cover hashing, QR decoding, generating a signed
 * invoice with a QR code, validating it as XML and inside a PDF, tampering, and a wrong keystore
 * password. All tests share the checked-in invoice, its known canonical hash and the single
 * Configuration.
 */
package com.zatca.sdk;

import static cli.AppTest.*;
import static com.zatca.sdk.validation.qrcode.QrCodeValidator.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zatca.sdk.invoice.InvoiceBuilder;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.filespecification.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoiceTest {
    // xmllint --c14n11 invoice.xml, hashed with SHA-256
    private static final String HASH = "izZ+uauVS3IE85L9HkyI75/yqw7bpE0WycQbisUHkFo=";

    @Test
    void generateHashGivesTheHashOfTheInvoiceAsItIs() {
        // -verbose lets DEBUG lines through, and the hash is the last line printed.
        String out = run("generateHash", "-f", INVOICE, "-verbose");
        assertTrue(out.contains("\nDEBUG ") && out.endsWith("\n" + HASH + "\n"), out);
    }

    @Test
    void qrCodeIsReadTagByTagAndBrokenOnesRefused() {
        // tag 1 "ABC", tag 8 the bytes 1 2
        assertTrue(run("validateqr", "-qr", "AQNBQkMIAgEC").contains("\nSeller name : ABC\nPublic key : AQI=\n"));
        // truncated, tag 10, not Base64
        for (String broken : new String[] {"AQNB", "CgFB", "AQ%"}) {
            assertTrue(run("validateqr", "-qr", broken).contains("\nERROR The QR code provided is unparsable"), broken);
        }
    }

    @Test
    void generatedInvoicePassesValidationUntilItChanges(@TempDir Path dir) throws Exception {
        Path invoice = Files.copy(Path.of(INVOICE), dir.resolve("invoice.xml"));
        // the password is given since another test sets a wrong one
        run("generate", "-f", invoice.toString(), "-x", "-q", "-certpassword", "");
        // the signature and the QR code are left out of the hash
        assertEquals(HASH, generateHashedDocument(invoice.toFile()));
        String signature = text(parse(invoice.toFile()), "//ds:SignatureValue");
        var key = new InvoiceBuilder().generateInvoiceCertificate().getCertificate().getPublicKey();
        // The signature in the file verifies against the known hash with the stamp certificate's
        // key, so it covers the unchanged invoice.
        assertTrue(InvoiceBuilder.verify(key, HASH, signature));
        // The QR payload is read back from the file; its map keeps records in tag order.
        Map<Integer, byte[]> qr = parseTlv(text(parse(invoice.toFile()), QR + BINARY));
        assertEquals(List.of("Seller Co", "300000000000003", "2026-12-16T10:30:00", "115.00", "15.00", HASH, signature),
                qr.values().stream().limit(7).map(String::new).toList());
        assertArrayEquals(key.getEncoded(), qr.get(8));

        // The QR check is logged last, so a passing run ends with it and then the global result.
        String passed = "\n[QR] validation result : PASSED\nGLOBAL VALIDATION RESULT = PASSED\n";
        assertTrue(validate(invoice).endsWith(passed));
        // The same invoice embedded in a PDF must give the same result.
        assertTrue(validate(pdf(invoice)).endsWith(passed));
        String xml = Files.readString(invoice);
        // Changing the total changes the hash, so both the signed digest and the QR hash stop
        // matching. The file is rewritten in place for each case.
        assertFailed(validate(Files.writeString(invoice, xml.replace(">115.00<", ">116.00<"))), "[SIGNATURE] the signed digest is not", "[QR] ");
        // Removing the ID makes the invoice schema-invalid, and the error is reported with its
        // line.
        assertFailed(validate(Files.writeString(invoice, xml.replace("<cbc:ID>1</cbc:ID>", ""))), "[XSD] line ");
        // Restores the signed file so only the configured PIH differs in the next run.
        Files.writeString(invoice, xml);
        // "AAAA" differs from the invoice's previous-invoice hash, so only the PIH check fails.
        assertFailed(run("validatexml", "-f", invoice.toString(), "-p", "AAAA"), "[PIH] ");
    }

    @Test
    void wrongPasswordLeavesTheInvoiceAsItWas(@TempDir Path dir) throws Exception {
        Path invoice = Files.copy(Path.of(INVOICE), dir.resolve("invoice.xml"));
        // The keystore fails to open and the failure is logged as a warning, before anything is
        // written.
        assertTrue(run("generate", "-f", invoice.toString(), "-x", "-certpassword", "wrong").contains("\nWARN Error : "));
        // Compared with the checked-in file, byte for byte as text.
        assertEquals(Files.readString(Path.of(INVOICE)), Files.readString(invoice));
    }

    private static String validate(Path invoice) {
        return run("validatexml", "-f", invoice.toString());
    }

    /**
     * Each error prefix must appear at the start of an "ERROR " line.
     */
    private static void assertFailed(String out, String... errors) {
        assertTrue(out.endsWith("\nGLOBAL VALIDATION RESULT = FAILED\n"), out);
        for (String error : errors) {
            assertTrue(out.contains("\nERROR " + error), error);
        }
    }

    /**
     * Builds a minimal PDF whose single embedded file is the invoice, named invoice.xml, in a flat
     * name tree without kids, which is the layout extractEmbeddedXml searches.
     */
    private static Path pdf(Path invoice) throws Exception {
        File pdf = new File(invoice.getParent().toFile(), "invoice.pdf");
        try (PDDocument document = new PDDocument()) {
            PDComplexFileSpecification file = new PDComplexFileSpecification();
            file.setFile("invoice.xml");
            file.setEmbeddedFile(new PDEmbeddedFile(document, Files.newInputStream(invoice)));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(Map.of("invoice.xml", file));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            document.getDocumentCatalog().setNames(names);
            document.save(pdf);
        }
        return pdf.toPath();
    }
}

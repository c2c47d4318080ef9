/*
 * Validates one invoice file and logs one line per check, then a global verdict. The XSD check
 * runs first. The hash is then computed from the file, and the signature, QR and
 * previous-invoice-hash checks run only when the invoice has a signature value, a QR value, or a
 * PIH is configured. Any exception skips the remaining checks and is logged as a failed VALIDATION
 * check, so the verdict becomes FAILED.
 */
package com.zatca.sdk.flow;

import static com.zatca.sdk.validation.qrcode.QrCodeValidator.*;

import com.zatca.configuration.enums.Configuration;
import com.zatca.sdk.invoice.InvoiceBuilder;

import java.io.File;
import java.util.*;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.*;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidationProcessorImpl implements ValidationProcessor {
    private static final Logger log = LogManager.getLogger(ValidationProcessorImpl.class);

    @Override
    public void run(File invoice) {
        boolean passed;
        try {
            // The verdict starts from the XSD result and later checks are ANDed into it. An XSD
            // failure still lets the other checks run and log, but the verdict stays FAILED.
            passed = result("XSD", syntaxErrors(invoice));
            Document document = parse(invoice);
            // An XPath string value of an absent node is the empty string, so the isEmpty tests
            // below mean "not present in the invoice".
            String hash = generateHashedDocument(invoice), signature = text(document, "//ds:SignatureValue"),
                    qr = text(document, QR + BINARY), pih = Configuration.getInstance().getPih();
            if (!signature.isEmpty()) {
                // The check has two stages. First, the digest stored in the signed-data reference
                // must equal the freshly computed hash. Only then is the signature value verified,
                // using the public key of the configured stamp certificate rather than the
                // certificate embedded in the invoice. The nested ternary yields null only when
                // both stages pass.
                passed &= result("SIGNATURE", !hash.equals(text(document, "//ds:Reference[@Id='invoiceSignedData']/ds:DigestValue"))
                        ? "the signed digest is not the invoice hash " + hash
                        : InvoiceBuilder.verify(new InvoiceBuilder().generateInvoiceCertificate().getCertificate().getPublicKey(), hash, signature)
                        ? null : "the stamp certificate does not verify the signature");
            }
            if (!qr.isEmpty()) {
                // Tag 6 holds the invoice hash as text. A QR code without tag 6 compares against
                // an empty string and fails. An unparsable QR code throws and ends in the catch
                // below.
                passed &= result("QR", hash.equals(new String(parseTlv(qr).getOrDefault(6, new byte[0])))
                        ? null : "its invoice hash is not " + hash);
            }
            // A null PIH means none was configured, and the check is skipped.
            if (pih != null) {
                passed &= result("PIH", pih.equals(text(document, "/*/cac:AdditionalDocumentReference[cbc:ID='PIH']" + BINARY))
                        ? null : "the previous invoice hash is not " + pih);
            }
        } catch (Exception e) {
            passed = result("VALIDATION", e.toString());
        }
        log.info("GLOBAL VALIDATION RESULT = " + (passed ? "PASSED" : "FAILED"));
    }

    // Logs the result of a check from its error, null when it passed.
    private static boolean result(String check, String error) {
        if (error != null) {
            log.error("[" + check + "] " + error);
        }
        log.info("[" + check + "] validation result : " + (error == null ? "PASSED" : "FAILED"));
        // Returns true exactly when the check passed, so callers can AND the results together.
        return error == null;
    }

    /**
     * Validates the file against the three schemas loaded from the classpath. Every recoverable
     * error is collected with its line number instead of stopping at the first one. Returns the
     * errors joined by newlines, or null when there are none.
     */
    private static String syntaxErrors(File invoice) throws Exception {
        Source[] schemas = Stream.of("schemas/CCTS_CCT_SchemaModule.xsd", "schemas/xmldsig-core-schema.xsd",
                "external/schemas/ubl21/maindoc/UBL-Invoice-2.1.xsd")
                .map(name -> new StreamSource(ValidationProcessorImpl.class.getClassLoader().getResource(name).toString()))
                .toArray(Source[]::new);
        var validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemas).newValidator();
        var errors = new ArrayList<String>();
        // Only error() is overridden. Warnings are ignored by DefaultHandler, and fatal errors
        // such as malformed XML still throw out of validate, ending in run's catch.
        validator.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                errors.add("line " + e.getLineNumber() + ": " + e.getMessage());
            }
        });
        validator.validate(new StreamSource(invoice));
        return errors.isEmpty() ? null : String.join("\n", errors);
    }
}

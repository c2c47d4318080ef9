/*
 * Shared XML and QR utilities: namespace-aware parsing, XPath with four fixed prefixes, hashing of
 * the canonical invoice, and TLV encoding and decoding of QR codes. The XPath constants here are
 * used both to strip the signature and QR code before hashing and to find them when signing or
 * validating. This is what keeps the hash written at signing equal to the one recomputed at
 * validation.
 */
package com.zatca.sdk.validation.qrcode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.DOMNamespaceContext;
import org.w3c.dom.*;

public class QrCodeValidator {
    private static final Logger log = LogManager.getLogger(QrCodeValidator.class);
    /**
     * Both parts that signing adds, which hashing leaves out.
     */
    public static final String SIGNATURE = "/*/ext:UBLExtensions | /*/cac:Signature";
    /**
     * Append BINARY to reach the Base64 payload; BINARY starts with a slash, so plain
     * concatenation forms the path.
     */
    public static final String QR = "/*/cac:AdditionalDocumentReference[cbc:ID='QR']";
    public static final String BINARY = "/cac:Attachment/cbc:EmbeddedDocumentBinaryObject";
    /**
     * Display names for tags 1 to 9, at index tag minus one. The array length is also the highest
     * tag parseTlv accepts.
     */
    private static final String[] TAGS = {"Seller name", "VAT registration number", "Time stamp", "Invoice total (with VAT)",
            "VAT total", "Invoice hash", "Signature value", "Public key", "Certificate signature"};
    private static final Map<String, String> NAMESPACES = Map.of(
            "cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2",
            "cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2",
            "ext", "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2",
            "ds", "http://www.w3.org/2000/09/xmldsig#");
    /**
     * One declaration per prefix, each starting with a space so the string can follow an element
     * name directly.
     */
    public static final String XMLNS = NAMESPACES.entrySet().stream()
            .map(e -> " xmlns:" + e.getKey() + "=\"" + e.getValue() + "\"").collect(Collectors.joining());

    // SHA-256 of the C14N 1.1 form of the invoice without its signature and QR code, in Base64.
    public static String generateHashedDocument(File invoice) throws Exception {
        Document document = parse(invoice);
        // Removing these before canonicalising makes the hash independent of whether the invoice
        // is already signed or has a QR code.
        remove(document, SIGNATURE + " | " + QR);
        // Apache Santuario must be initialised before Canonicalizer.getInstance can be used.
        Init.init();
        var canonical = new ByteArrayOutputStream();
        // Canonicalises the whole document without comments; the hash covers exactly these bytes.
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS).canonicalizeSubtree(document, canonical);
        log.debug("Canonical form of " + invoice + ": " + canonical.size() + " bytes");
        return sha256(canonical.toByteArray());
    }

    public static void logQrValues(String qr) {
        // Tags 1 to 7 are shown as UTF-8 text, tags 8 and 9 in Base64. For example, tag 8 with the
        // bytes 1 and 2 logs "Public key : AQI=". The index tag - 1 stays in range because
        // parseTlv rejects other tags.
        parseTlv(qr).forEach((tag, value) -> log.info(TAGS[tag - 1] + " : "
                + (tag < 8 ? new String(value, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(value))));
    }

    /**
     * Each record is one tag byte, one unsigned length byte and the value bytes. A repeated tag
     * keeps its first position in the map but its last value. Base64 errors are rethrown as
     * IllegalStateException, so callers catch one exception type for any unparsable QR code.
     */
    public static Map<Integer, byte[]> parseTlv(String qr) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(qr);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage());
        }
        var records = new LinkedHashMap<Integer, byte[]>();
        for (int i = 0, end; i < bytes.length; i = end) {
            // When the tag is the last byte, end is pushed past the array so the check below
            // rejects it. For example, bytes {1, 3, 65}: at i = 0, end = 0 + 2 + 3 = 5 > 3, so the
            // record is rejected.
            end = i + 2 + (i + 1 < bytes.length ? bytes[i + 1] & 0xFF : bytes.length);
            // Bytes are signed, so a tag of 0, a byte of 128 or more, or a tag above 9 all fail
            // here.
            if (bytes[i] < 1 || bytes[i] > TAGS.length || end > bytes.length) {
                throw new IllegalStateException("no complete TLV record at byte " + i);
            }
            records.put((int) bytes[i], Arrays.copyOfRange(bytes, i + 2, end));
        }
        return records;
    }

    // The TLV records of the values, from tag 1 on: byte arrays as they are, the others in UTF-8.
    public static byte[] tlv(Object... values) {
        var out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            byte[] value = values[i] instanceof byte[] ? (byte[]) values[i] : values[i].toString().getBytes(StandardCharsets.UTF_8);
            out.write(i + 1);
            // A single length byte, which parseTlv reads back unsigned as 0 to 255.
            out.write(value.length);
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    public static String sha256(byte[] data) throws Exception {
        // Base64 of the 32-byte digest, always 44 characters.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    public static Document parse(File file) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the prefixed XPath expressions and the canonicaliser see the
        // namespaces.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    public static NodeList nodes(Node node, String xpath) throws Exception {
        return (NodeList) xpath().evaluate(xpath, node, XPathConstants.NODESET);
    }

    public static String text(Node node, String xpath) throws Exception {
        // Returns the trimmed string value, or "" when nothing matches. Expressions such as
        // concat(...) also work.
        return xpath().evaluate(xpath, node).trim();
    }

    public static void remove(Node node, String xpath) throws Exception {
        NodeList found = nodes(node, xpath);
        // Each matched node is detached from its parent together with its whole subtree.
        for (int i = 0; i < found.getLength(); i++) {
            found.item(i).getParentNode().removeChild(found.item(i));
        }
    }

    private static XPath xpath() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Only the four prefixes in NAMESPACES resolve; any other prefix gets null.
        xpath.setNamespaceContext(new DOMNamespaceContext(null) {
            @Override
            public String getNamespaceURI(String prefix) {
                return NAMESPACES.get(prefix);
            }
        });
        return xpath;
    }
}

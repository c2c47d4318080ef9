/*
 * Builds an invoice's signature and QR code through a fluent chain whose steps pass state through
 * fields, so their order matters. The usual order is setInvoice, then generateInvoiceCertificate
 * to load the key pair, then the certificate hash, the signed-properties hash and the signature
 * value. generateInvoiceSignedDataDigestValue comes last and writes the signature block into the
 * file. generateQRCode reads the file back, builds the TLV QR code from invoice fields and the
 * signing results, and writes it in. The static verify needs no chain and is what validation uses.
 */
package com.zatca.sdk.invoice;

import static com.zatca.sdk.validation.qrcode.QrCodeValidator.*;

import com.zatca.configuration.enums.Configuration;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;

import lombok.Getter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.*;

// Signs an invoice with the stamp certificate (enveloped XAdES) and puts its QR code in it, in place.
public class InvoiceBuilder {
    // Java 17 cannot sign on secp256k1, the stamp certificate's curve.
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * XPath prefix to the seller's party element; callers append the child path.
     */
    private static final String SUPPLIER = "/*/cac:AccountingSupplierParty/cac:Party/";
    /**
     * Digest method element used in both signature references and in the certificate digest.
     */
    private static final String SHA256 = "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>";
    /**
     * Filled by position with signing time, digest method, certificate hash, issuer name and
     * serial number. The backslash line ends keep the block on one line with no whitespace between
     * elements, which matters because these exact bytes are hashed.
     */
    private static final String SIGNED_PROPERTIES = """
            <xades:SignedProperties Id="xadesSignedProperties"><xades:SignedSignatureProperties>\
            <xades:SigningTime>%s</xades:SigningTime><xades:SigningCertificate><xades:Cert><xades:CertDigest>\
            %s<ds:DigestValue>%s</ds:DigestValue></xades:CertDigest><xades:IssuerSerial>\
            <ds:X509IssuerName>%s</ds:X509IssuerName><ds:X509SerialNumber>%s</ds:X509SerialNumber></xades:IssuerSerial>\
            </xades:Cert></xades:SigningCertificate></xades:SignedSignatureProperties></xades:SignedProperties>""";
    /**
     * Positional arguments are the root namespaces, digest method, invoice hash, signed-properties
     * hash, signature value, Base64 certificate and signed properties. %2$s repeats the digest
     * method for the second reference without shifting the ordinary argument index, so the next %s
     * still takes the signed-properties hash.
     */
    private static final String EXTENSIONS = """
            <ext:UBLExtensions%s><ext:UBLExtension><ext:ExtensionContent><ds:Signature Id="signature"><ds:SignedInfo>\
            <ds:CanonicalizationMethod Algorithm="http://www.w3.org/2006/12/xml-c14n11"/>\
            <ds:SignatureMethod Algorithm="http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"/>\
            <ds:Reference Id="invoiceSignedData" URI="">%s<ds:DigestValue>%s</ds:DigestValue></ds:Reference>\
            <ds:Reference Type="http://www.w3.org/2000/09/xmldsig#SignatureProperties" URI="#xadesSignedProperties">\
            %2$s<ds:DigestValue>%s</ds:DigestValue></ds:Reference></ds:SignedInfo><ds:SignatureValue>%s</ds:SignatureValue>\
            <ds:KeyInfo><ds:X509Data><ds:X509Certificate>%s</ds:X509Certificate></ds:X509Data></ds:KeyInfo><ds:Object>\
            <xades:QualifyingProperties xmlns:xades="http://uri.etsi.org/01903/v1.3.2#" Target="signature">%s\
            </xades:QualifyingProperties></ds:Object></ds:Signature></ext:ExtensionContent></ext:UBLExtension></ext:UBLExtensions>""";

    private File invoice;
    @Getter
    private X509Certificate certificate;
    private PrivateKey privateKey;
    /**
     * Base64 hashes and signature, plus certificate details, set by the generate steps and read by
     * later ones. Each stays null until its step runs.
     */
    private String invoiceHash, certificateHash, signedProperties, signedPropertiesHash, signatureValue, serialNumber, issuerName;

    public InvoiceBuilder setInvoice(File invoice) {
        this.invoice = invoice;
        return this;
    }

    /**
     * Opens the keystore at the configured path with the configured password, used for both the
     * store and the key, and takes its first alias. A wrong password makes KeyStore.getInstance
     * throw before the invoice is touched. A store with no alias throws NoSuchElementException.
     */
    public InvoiceBuilder generateInvoiceCertificate() throws Exception {
        var configuration = Configuration.getInstance();
        char[] password = configuration.getStampCertificatePassword().toCharArray();
        var store = KeyStore.getInstance(new File(configuration.getStampCertificatePath()), password);
        String alias = store.aliases().nextElement();
        certificate = (X509Certificate) store.getCertificate(alias);
        privateKey = (PrivateKey) store.getKey(alias, password);
        return this;
    }

    public InvoiceBuilder generateInvoiceHashedCertificate() throws Exception {
        // Hashes the DER encoding of the certificate, so generateInvoiceCertificate must run
        // first.
        certificateHash = sha256(certificate.getEncoded());
        return this;
    }

    public InvoiceBuilder generateXadesSignedPropertiesHash() throws Exception {
        // Fills serial number and issuer name here, so callers need not call those steps
        // separately.
        generateX509SerialNumber().generateX509IssuerName();
        // The signing time is the current instant with no fraction of a second, in ISO-8601 UTC
        // form. It changes on each run, and so do the signed properties and their hash.
        signedProperties = String.format(SIGNED_PROPERTIES, Instant.now().truncatedTo(ChronoUnit.SECONDS), SHA256,
                certificateHash, issuerName, serialNumber);
        signedPropertiesHash = sha256(signedProperties.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public InvoiceBuilder generateSignatureValue() throws Exception {
        // The hash is taken from the file as it is on disk, with any signature and QR code
        // removed. Re-signing an already signed invoice therefore signs the same hash.
        invoiceHash = generateHashedDocument(invoice);
        // The signature is computed over the 32 decoded hash bytes and returned DER-encoded, in
        // Base64.
        signatureValue = Base64.getEncoder().encodeToString(ecdsa(privateKey, invoiceHash).sign());
        return this;
    }

    public InvoiceBuilder generateX509SerialNumber() {
        // Decimal form of the certificate's serial number.
        serialNumber = certificate.getSerialNumber().toString();
        return this;
    }

    public InvoiceBuilder generateX509IssuerName() {
        // Issuer name in the RFC 2253 string form returned by getName().
        issuerName = certificate.getIssuerX500Principal().getName();
        return this;
    }

    // the last signing step: the signature goes into the file
    public InvoiceBuilder generateInvoiceSignedDataDigestValue() throws Exception {
        // Any earlier UBLExtensions and cac:Signature are removed first, so signing twice still
        // leaves a single signature block.
        Document document = parse(invoice);
        remove(document, SIGNATURE);
        // The block is inserted before the root's first child node, which may be whitespace text,
        // so it comes ahead of every element. XMLNS declares the prefixes on the fragment so it
        // parses on its own.
        insert(document, "/*/node()[1]", String.format(EXTENSIONS, XMLNS, SHA256, invoiceHash, signedPropertiesHash,
                signatureValue, Base64.getEncoder().encodeToString(certificate.getEncoded()), signedProperties));
        // The invoice must have an AccountingSupplierParty; the cac:Signature element goes just
        // before it.
        insert(document, "/*/cac:AccountingSupplierParty", "<cac:Signature" + XMLNS + "><cbc:ID>urn:oasis:names:specification:ubl:signature:Invoice</cbc:ID><cbc:SignatureMethod>"
                + "urn:oasis:names:specification:ubl:dsig:enveloped:xades</cbc:SignatureMethod></cac:Signature>");
        // Overwrites the invoice file with the modified document.
        write(document);
        return this;
    }

    public InvoiceBuilder generateQRCode() throws Exception {
        // When called without the signing chain, this loads the certificate and computes the hash
        // and signature the QR code needs, leaving the file unsigned.
        if (signatureValue == null) {
            generateInvoiceCertificate().generateSignatureValue();
        }
        Document document = parse(invoice);
        // Nine records in tag order: seller name, VAT number, issue date and time joined by T,
        // total with VAT, VAT total, invoice hash, signature value, DER public key, and
        // certificate signature bytes. String values are encoded as UTF-8.
        String qr = Base64.getEncoder().encodeToString(tlv(text(document, SUPPLIER + "cac:PartyLegalEntity/cbc:RegistrationName"),
                text(document, SUPPLIER + "cac:PartyTaxScheme/cbc:CompanyID"),
                text(document, "concat(/*/cbc:IssueDate, 'T', /*/cbc:IssueTime)"),
                text(document, "/*/cac:LegalMonetaryTotal/cbc:TaxInclusiveAmount"), text(document, "/*/cac:TaxTotal/cbc:TaxAmount"),
                invoiceHash, signatureValue, certificate.getPublicKey().getEncoded(), certificate.getSignature()));
        // A QR reference is created only when missing. It goes before the first, in document
        // order, of ProjectReference, cac:Signature or AccountingSupplierParty.
        if (nodes(document, QR).getLength() == 0) {
            insert(document, "/*/cac:ProjectReference | /*/cac:Signature | /*/cac:AccountingSupplierParty",
                    "<cac:AdditionalDocumentReference" + XMLNS + "><cbc:ID>QR</cbc:ID><cac:Attachment><cbc:EmbeddedDocumentBinaryObject "
                    + "mimeCode=\"text/plain\"/></cac:Attachment></cac:AdditionalDocumentReference>");
        }
        // Setting the text of the existing or new binary object replaces any earlier QR code.
        nodes(document, QR + BINARY).item(0).setTextContent(qr);
        write(document);
        return this;
    }

    /**
     * Takes the invoice hash in Base64 and the DER signature in Base64, as produced by
     * generateSignatureValue.
     */
    public static boolean verify(PublicKey key, String invoiceHash, String signatureValue) throws Exception {
        return ecdsa(key, invoiceHash).verify(Base64.getDecoder().decode(signatureValue));
    }

    /**
     * Chooses verify or sign mode from the key type. It feeds the decoded hash bytes, not the
     * Base64 text, so signing and verifying agree only when both use this helper.
     */
    private static Signature ecdsa(Key key, String invoiceHash) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA", BC);
        if (key instanceof PublicKey) {
            signature.initVerify((PublicKey) key);
        } else {
            signature.initSign((PrivateKey) key);
        }
        signature.update(Base64.getDecoder().decode(invoiceHash));
        return signature;
    }

    /**
     * An identity transform parses the fragment straight into the DOM, placing it as the sibling
     * just before the first node the XPath matches.
     */
    private static void insert(Document document, String before, String xml) throws Exception {
        Node anchor = nodes(document, before).item(0);
        TransformerFactory.newInstance().newTransformer()
                .transform(new StreamSource(new StringReader(xml)), new DOMResult(anchor.getParentNode(), anchor));
    }

    /**
     * Serialises with the default identity-transformer settings, overwriting the invoice file.
     */
    private void write(Document document) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(invoice));
    }
}

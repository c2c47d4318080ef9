/*
 * Command-line entry point: it prints a banner, builds a Configuration from the arguments through
 * ArgumentsConfigurationLoader, and then acts on it in a fixed order. Logging is set up first;
 * then the version, help and info flags are checked, and each of them ends the run; finally one
 * command runs. Commands dispatch to SDK classes: XML validation through ValidationProcessorImpl
 * (a PDF has its embedded XML extracted first), QR decoding and hashing through QrCodeValidator,
 * and signature or QR injection through InvoiceBuilder. Problems are reported through the log, not
 * by an exit code or a thrown exception.
 */
package cli;

import cli.configuration.loader.ArgumentsConfigurationLoader;

import com.zatca.configuration.enums.Configuration;
import com.zatca.sdk.flow.ValidationProcessor;
import com.zatca.sdk.flow.ValidationProcessorImpl;
import com.zatca.sdk.invoice.InvoiceBuilder;
import com.zatca.sdk.validation.qrcode.QrCodeValidator;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class App {
    private static final Logger log = LogManager.getLogger(App.class);

    public static void main(String[] args) {
        System.out.println("********** Welcome to ZATCA E-Invoice Java SDK **"
                +"*******************\r\n"
                + "This SDK uses Java to call the SDK (jar) passing it an invoice XML file.\r\n"
                + "It can take a Standard or Simplified XML, Credit Note, or Debit Note.\r\n"
                + "It returns if the validation is successful or shows errors where the XML validation fails.\r\n" + "It checks for syntax and content as well.\r\n" + "\r\n"
                + "****************************************************************");
        ArgumentsConfigurationLoader configurationLoader = new ArgumentsConfigurationLoader();
        Configuration configuration = null;
        try {
            // Any exception from parsing ends the run here, such as a value option given as the
            // last argument, because every later step reads from configuration.
            configuration = configurationLoader.loadConfiguration(args);
            log.info("configuration: "+configuration);
        } catch (Exception e) {
            log.error("Error Happen While Reading Configuration");
            log.debug(e.getMessage());
            return;
        }
        // Sets the root logger (the empty name) to DEBUG, then calls updateLoggers so loggers
        // already created, such as the static ones in these classes, take the new level.
        if (configuration.isInVerboseMode()) {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
            final LoggerConfig loggerConfig = config.getLoggerConfig("");
            loggerConfig.setLevel(Level.DEBUG);
            ctx.updateLoggers();
        }
        // The output path is set only by the -out option; the logger setup it triggers lives in
        // Utils.
        if (configuration.getOutputPath() != null) {
            Utils.configureLogger();
        }
        // Version is checked before help and info, so arguments such as "-v -h" print only the
        // version; help likewise wins over -info and over any command.
        if (configuration.isCheckVersion()) {
            log.info("Version : " + configuration.getCliVersion());
            return;
        }
        if (configuration.isInHelpMode()) {
            System.out.println("Usage : fatoorah [ command ] [ options ]");

            System.out.print("\nfatoorah validatexml  [arguments/options]\n");
            System.out.print("\t-f\t");
            System.out.print("XML invoice file path \n");
            System.out.print("\t-s");
            System.out.print(
                    " \tstamp certificate path, if this argument not specified it will took the default path in SDK folder under Data\\Certificates\n");
            System.out.print("\t-p\t");
            System.out.print("Previous invoice hash code to be validated\n");

            System.out.print("\t>>\t");
            System.out.print(
                    "path for output file, if the not specified XML will be shown on the screen\n");

            System.out.print("fatoorah validateqr [arguments/options]\n");
            System.out.print("\t-qr\t");
            System.out.print("QR code text based in Base64 encoding\n");

            System.out.print("fatoorah generateHash [arguments/options]\n");
            System.out.print("\t-f \tPath to XML file of the invoice\n");

            System.out.print("fatoorah generate [arguments/options]\n");
            System.out.print("\t-f \t");
            System.out.print("XML invoice file path\n");
            System.out.print("\t-x \t");
            System.out.print("To generate Signature and inject it inside the passed invoice\n");
            System.out.print("\t-q \t");
            System.out.print("To generate qr code and inject it inside the passed invoice\n");

            return;

        }
        if (configuration.isInInfoMode()) {
            log.info(
                    "This tool allows users to input an XML invoice, credit or debit note and check for compliance with ZATCA"
                            + "  specifications and standards\n And the current version is: " + configuration.getCliVersion());
            return;
        }
        // Reached when the arguments held only flags or values and no command word.
        if(configuration.getCommandType() == null){
            log.error("Missing Command please Use one of the following command : [validatexml ,validateqr, generateHash, generate]");
            return ;
        }
        // The switch has no default branch, so a command value not listed here ends main without
        // output.
        switch (configuration.getCommandType()) {
            case VALIDATE_XML:
                if (configuration.getInvoicePath() == null) {
                    log.warn("-f option is mandatory with validateXml command, use -h to know how to use");
                    return;
                }
                File invoice = new File(configuration.getInvoicePath());
                String fileName = invoice.toString();
                // The extension is taken after the last dot of the whole path string; index > 0
                // leaves it empty when there is no dot or the dot comes first. Example: "inv.PDF"
                // gives index 3 and extension "PDF", which matches "pdf" ignoring case, while
                // ".pdf" gives index 0 and an empty extension.
                int index = fileName.lastIndexOf('.');
                String extension = index > 0 ? fileName.substring(index + 1) : "";
                
                if (extension.equalsIgnoreCase("pdf")) {
                   
                    try {
                        // For a PDF input, the processor below receives the XML file that Utils
                        // extracts from it; if extraction fails, the command ends.
                        invoice = Utils.extractEmbeddedXml(invoice);
                    }catch (Exception e) {
                        log.error("Error: " + e.getMessage());
                        return;
                    }
                }
                // main only starts the run and then returns; reporting is left to the processor.
                ValidationProcessor processor = new ValidationProcessorImpl();
                 processor.run(invoice);
              
                return;

            case VALIDATE_QR:
                if (configuration.getQr() == null) {
                    log.warn("-qr option is mandatory with validateQr command, use -h to know how to use");
                    return;
                }
                try {
                    // Only IllegalStateException is treated as an unparsable code; any other
                    // exception from the decoder leaves main uncaught.
                    QrCodeValidator.logQrValues(configuration.getQr());
                } catch (IllegalStateException e) {
                    log.error("The QR code provided is unparsable " + e.getMessage());
                }
                return;

            case GENERATE_HASH:
                if (configuration.getInvoicePath() == null) {
                    log.warn("-f option is mandatory with generateHash command, use -h to know how to use");
                    return;
                }
                invoice = new File(configuration.getInvoicePath());
                try {
                    // The hash produced for the file goes to the info log, which is this command's
                    // only output.
                    log.info(QrCodeValidator.generateHashedDocument(invoice));
                } catch (Exception e) {
                    log.error("Error Happen while Creating Hash " + e.getMessage());
                }
                return;

            case GENERATE:

                if (configuration.getInvoicePath() == null) {
                    log.warn("-f option is mandatory with generate command, use -h to know how to use");
                    return;
                }
                invoice = new File(configuration.getInvoicePath());
                try {

                    InvoiceBuilder builder = new InvoiceBuilder();
                    // The invoice is set on the builder before the flag check, so with neither -x
                    // nor -q the command returns without generating anything or logging success.
                    builder.setInvoice(invoice);
                    if (!configuration.isGenerateSignature() && !configuration.isGenerateQrCode()) {
                        return;
                    }

                    if (configuration.isGenerateSignature()) {
                        // Each step returns the builder, so the signature steps run in this fixed
                        // sequence on the same invoice; when -q is also given, the QR code is
                        // generated after all of them.
                        builder.generateInvoiceCertificate()
                                .generateInvoiceHashedCertificate()
                                .generateXadesSignedPropertiesHash()
                                .generateSignatureValue()
                                .generateX509SerialNumber()
                                .generateX509IssuerName()
                                .generateInvoiceSignedDataDigestValue();
                    }
                    if (configuration.isGenerateQrCode()) {
                        builder.generateQRCode();
                    }
                    log.info("Generation done successfully.");

                } catch (Exception e) {
                    // Any failure in setting the invoice or in a generation step ends up here,
                    // logged as a warning, with its stack trace printed to standard error.
                    log.warn("Error : " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                return;
        }

    }

}

/*
 * Holds the single shared, mutable set of options for a run (command, flags, paths and values),
 * read and written through Lombok accessors.
 */
package com.zatca.configuration.enums;

import lombok.Data;
import lombok.Getter;
import lombok.ToString;

@Data
public class Configuration {
    @Getter
    private static final Configuration instance = new Configuration();

    private boolean checkVersion, inVerboseMode, inHelpMode, inInfoMode, generateSignature, generateQrCode;
    private CommandEnum commandType;
    /**
     * Null when the package's manifest gives no implementation version.
     */
    private String cliVersion = Configuration.class.getPackage().getImplementationVersion();
    private String qr, invoicePath, pih, outputPath;
    private String stampCertificatePath = "Data/Certificates/stamp.p12";
    @ToString.Exclude
    private String stampCertificatePassword = "";

    private Configuration() {
    }
}

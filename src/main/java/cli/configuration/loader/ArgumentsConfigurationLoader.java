/*
 * Turns the raw argument array into a Configuration by scanning the tokens once, left to right,
 * and calling the matching setter for each. Flags such as -v or -x set a boolean, and command
 * words set the command type. Options that take a value call getOptionValue, which checks the next
 * token and throws IllegalArgumentException when that token is missing or starts with "-". The
 * value token is not skipped, so the next pass of the loop sees it again; an ordinary value then
 * falls to the default branch.
 */
package cli.configuration.loader;

import com.zatca.configuration.enums.CommandEnum;
import com.zatca.configuration.enums.Configuration;
import com.zatca.configuration.loader.ConfigurationLoader;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArgumentsConfigurationLoader implements ConfigurationLoader{
    private static final Logger log = LogManager.getLogger(ArgumentsConfigurationLoader.class);
    @Override
    public Configuration loadConfiguration() {
        return null;
    }

    @Override
    public Configuration loadConfiguration(String[] args) throws IllegalArgumentException{
        // The object comes from Configuration.getInstance() and is filled in place; the loader
        // returns that same object.
        Configuration configuration = Configuration.getInstance();
        List<String> inputs = Arrays.asList(args);
        String option;
        for (int i = 0; i < inputs.size(); i++) {
            // Tokens are lowercased before matching, so "-F", "ValidateXml" and "-CertPassword"
            // are accepted like their lowercase forms; values are read from the list as given,
            // with their case kept.
            switch (inputs.get(i).toLowerCase()) {

                case "-v":
                case "--version":
                    configuration.setCheckVersion(true);
                    break;

                case "-verbose":
                    configuration.setInVerboseMode(true);
                    break;
                // When several command words appear, setCommandType is called for each in turn, so
                // the one nearest the end is passed last.
                case "validatexml":
                  
                    configuration.setCommandType(CommandEnum.VALIDATE_XML);
                    break;
                case "validateqr":
                  
                    configuration.setCommandType(CommandEnum.VALIDATE_QR);
                    break;
                case "generatehash":
                  
                    configuration.setCommandType(CommandEnum.GENERATE_HASH);
                    break;
                case "generate":
                  
                configuration.setCommandType(CommandEnum.GENERATE);
                    break;
                case "--globalversion":
                    // The return value is not used here; the call serves only as the check, and
                    // the same next token is then read directly.
                    getOptionValue(inputs, i, " Invalid version value");
                    configuration.setCliVersion(inputs.get(i + 1));
                    break;

                case "-h":
                case "--help":
                    configuration.setInHelpMode(true);
                    break;
                case "-x":
                    configuration.setGenerateSignature(true);
                    break;
                case "-q":
                    configuration.setGenerateQrCode(true);
                    break;
                case "-info":
                    configuration.setInInfoMode(true);
                    break;
                case "-qr":
                    getOptionValue(inputs, i, " Invalid QR value");
                    configuration.setQr(inputs.get(i + 1));
                    break;
                case "-s":
                    getOptionValue(inputs, i, " Invalid Certificate stamp Path");
                    configuration.setStampCertificatePath(inputs.get(i + 1));
                    break;
                case "-f":
                    getOptionValue(inputs, i, " Invalid invoice path");
                    configuration.setInvoicePath(inputs.get(i + 1));
                    break;
                case "-p":
                    getOptionValue(inputs, i, " Invalid Pih path");
                    configuration.setPih(inputs.get(i + 1));
                    break;
                case "-certpassword":
                    option = getOptionValue(inputs, i, " Invalid Certificate Password");
                    // The password is stored only when the value is not itself a command word
                    // according to CommandEnum.asCommandEnum. So "-certpassword generate" leaves
                    // the password unset, and the next pass of the loop takes "generate" as the
                    // command.
                    if (CommandEnum.asCommandEnum(option) == null) {
                        configuration.setStampCertificatePassword(inputs.get(i + 1));
                    }
                    break;
                case "-out":
                    getOptionValue(inputs, i, " Invalid out file path");
                    configuration.setOutputPath(inputs.get(i + 1));
                    break;
                // Unknown tokens are ignored without error, including values already read by the
                // option before them.
                default:
                    break;
            }
        }

        return configuration;
    }

    /**
     * Any failure is caught, logged at info level, and rethrown as a new IllegalArgumentException
     * with the same message, whether the index + 1 lookup runs past the end or the value starts
     * with "-". Example: for the arguments "validatexml -f", index is 1 and inputs.get(2) is out
     * of range, so the caller gets " Invalid invoice path"; "-f -q" fails the same way because
     * "-q" starts with "-".
     */
    public String  getOptionValue(List<String> inputs, int index , String errorMessage) throws IllegalArgumentException {
        try {
            if (inputs.get(index + 1).startsWith("-")) {
                log.info(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }
            return inputs.get(index + 1);
        } catch (Exception e) {
            log.info(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }
}

/*
 * Pairs two argument options with their flag text, kept in a private field.
 */
package cli.configuration.enums;

public enum  ArgumentsOptionEnum {
    FILE_PATH("-f"),
    CERTIFICATE_PATH("-s");


    private String name;


    ArgumentsOptionEnum(String name) {
        this.name = name;
    }
}

package com.zatca.configuration.enums;

public enum CommandEnum {
    VALIDATE_XML("validatexml"),
    VALIDATE_QR("validateqr"),
    GENERATE_HASH("generatehash"),
    GENERATE("generate");

    private String name;

    CommandEnum(String name) {
        this.name = name;
    }

    // The constant whose command word matches text, ignoring case, else null.
    public static CommandEnum asCommandEnum(String text) {
        for (CommandEnum me : values()) {
            if (me.name.equalsIgnoreCase(text)) {
                return me;
            }
        }
        return null;
    }
}

/*
 * Lists the standalone flags with their text and looks up a constant from a string.
 */
package cli.configuration.enums;

public enum StandaloneOptionEnum {
    VERSION("-v"),
    VERSION_WORD("--version"),
    INFO("-info"),
    HELP("-h"),
    HELP_WORD("--help");

    private String name;

    StandaloneOptionEnum(String name) {
        this.name = name;
    }

    /**
     * Compares text, ignoring case, with each constant's identifier, so "help" or "HELP" yields
     * HELP; returns null when none matches.
     */
    public static StandaloneOptionEnum asStandaloneOptionEnum(String text) {
        for (StandaloneOptionEnum me : StandaloneOptionEnum.values()) {
            if (me.name().equalsIgnoreCase(text)) {
                return me;
            }
        }
        return null;
    }
}

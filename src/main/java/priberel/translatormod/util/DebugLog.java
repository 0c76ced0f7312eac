package priberel.translatormod.util;

/**
 * Minimal debug log helper.
 *
 * <p>All log output is suppressed by default. Pass
 * {@code -Dtranslatormod.debug=true} to the JVM on startup to enable output.
 */
public final class DebugLog {

    private static final boolean DEBUG_ENABLED =
            Boolean.parseBoolean(System.getProperty("translatormod.debug", "false"));

    private DebugLog() {}

    /**
     * Prints a debug message if debug mode is enabled. No-op otherwise.
     *
     * @param msg message string
     */
    public static void log(String msg) {
        if (DEBUG_ENABLED) {
            System.out.println("[TranslatorMod DEBUG] " + msg);
        }
    }

    /**
     * Prints a formatted debug message if debug mode is enabled. No-op otherwise.
     *
     * @param fmt  format string (same as {@link String#format})
     * @param args format arguments
     */
    public static void log(String fmt, Object... args) {
        if (DEBUG_ENABLED) {
            System.out.printf("[TranslatorMod DEBUG] " + fmt + "%n", args);
        }
    }

    /**
     * @return {@code true} if debug logging is currently enabled
     */
    public static boolean isEnabled() {
        return DEBUG_ENABLED;
    }
}

package hope.proto.wire.kola.poe.util;

/**
 * Name helpers for turning suite and file names into Java names.
 */
public final class NamesUtil {
    private NamesUtil() {
    }

    /** Lower-cases the first character. */
    public static String camelCase(final String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        return Character.toLowerCase(input.charAt(0)) + input.substring(1);
    }

    /** Replaces '-', '+', '.' and whitespace, which a package or method name can't hold, with '_'. */
    public static String convertIllegalPackageChars(final String input) {
        return input.replaceAll("[\\-+.\\s]", "_");
    }

    /** Replaces every character that a Java method name can't hold with '_'. */
    public static String convertIllegalMethodNameChars(final String input) {
        return input.replaceAll("[^a-zA-Z0-9_$]", "_");
    }

    /** The part before the last '.', or the whole input when it has none. */
    public static String toLastDot(final String input) {
        int i = input.lastIndexOf('.');
        return i < 0 ? input : input.substring(0, i);
    }

    /** The part after the last separator, or the whole input when it has none. */
    public static String afterLast(final String input, final String separator) {
        int i = input.lastIndexOf(separator);
        return i < 0 ? input : input.substring(i + separator.length());
    }
}

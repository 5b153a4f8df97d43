/*
 * Rename strategies as a one-method interface. UNDER_SCORE and UPPER_CASE are lambda
 * implementations of `rename`. The default helpers split names on a separator and upper-case the
 * first letter of each piece through `MethodNameStrategy.upperCaseFirst`.
 */
package hope.proto.wire.poet.strategy;

import java.util.Locale;
import java.util.regex.Pattern;

public interface NameStrategy {
    /**
     * camelCase / PascalCase to snake_case: userName -> user_name, HTTPLog -> http_log.
     */
    NameStrategy UNDER_SCORE = input -> {
        if (input == null || input.isEmpty()) {
            return input;
        }
        final StringBuilder sb = new StringBuilder(input.length() + 4);
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            // An underscore goes before an uppercase letter that follows a lowercase letter or
            // digit, so `user9Name` gives `user9_name`. It also goes at the end of an uppercase
            // run when a lowercase letter follows: in `HTTPLog`, `L` has prev `P` and next `o`,
            // giving `http_log`.
            if (i > 0 && Character.isUpperCase(c)) {
                final char prev = input.charAt(i - 1);
                final boolean nextLower = i + 1 < input.length() && Character.isLowerCase(input.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    };

    /**
     * `Locale.ROOT` keeps the result independent of the default locale, such as a Turkish one.
     */
    NameStrategy UPPER_CASE = input -> input == null ? null : input.toUpperCase(Locale.ROOT);

    String rename(String input);

    /**
     * order-center -> OrderCenter; every piece keeps its other characters, so UserDTO stays UserDTO.
     */
    default String splitByToCanonical(final String input, final String separator) {
        final StringBuilder sb = new StringBuilder();
        // `Pattern.quote` makes the separator literal, so `.` splits on dots rather than acting as
        // a regex wildcard. `split` also drops trailing empty pieces.
        for (String piece : input.split(Pattern.quote(separator))) {
            sb.append(MethodNameStrategy.upperCaseFirst(piece));
        }
        return sb.toString();
    }

    /**
     * user_name -> userName; the first piece is kept as is.
     */
    default String underScoreToCamel(final String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        final StringBuilder sb = new StringBuilder();
        // A leading underscore yields an empty first piece, and since `sb` is still empty the next
        // piece is kept as is: `_name` gives `name`, not `Name`.
        for (String piece : input.split("_")) {
            sb.append(sb.length() == 0 ? piece : MethodNameStrategy.upperCaseFirst(piece));
        }
        return sb.toString();
    }
}

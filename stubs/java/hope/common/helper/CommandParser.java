// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandParser {

    /** "-Dkey=value" gives key "-Dkey" and value "value" (split on the first '='); a bare "-Dflag" gives "true". */
    public static Map<String, String> parser(final String[] args) {
        Map<String, String> parsed = new LinkedHashMap<>();
        if (args == null) {
            return parsed;
        }
        for (String arg : args) {
            if (arg == null || arg.isBlank()) {
                continue;
            }
            int eq = arg.indexOf('=');
            if (eq < 0) {
                parsed.put(arg.trim(), "true");
            } else {
                parsed.put(arg.substring(0, eq).trim(), arg.substring(eq + 1));
            }
        }
        return parsed;
    }
}

/*
 * Builds accessor names for generated beans: "get" or "set" plus the field name with its first
 * letter upper-cased. DEFAULT_IS gives getters of Boolean or boolean type an "is" prefix instead,
 * and setters keep "set". The type argument is passed in so implementations can pick a prefix by
 * field type.
 */
package hope.proto.wire.poet.strategy;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

public interface MethodNameStrategy {
    String GET = "get";
    String SET = "set";
    String IS = "is";
    ClassName BOOLEAN = ClassName.get(Boolean.class);

    MethodNameStrategy DEFAULT = new MethodNameStrategy() {
    };

    MethodNameStrategy DEFAULT_IS = new MethodNameStrategy() {
        @Override
        public String getMethod(String input, TypeName className) {
            // Matches both the boxed and the primitive boolean, so "active" of either type becomes
            // "isActive".
            if (BOOLEAN.equals(className) || TypeName.BOOLEAN.equals(className)) {
                return IS.concat(upperCaseFirst(input));
            }

            return MethodNameStrategy.super.getMethod(input, className);
        }
    };

    static String upperCaseFirst(final String input) {
        // Only a lowercase first letter changes: "name" becomes "Name", while "_id" and "Name" are
        // returned as given.
        if (input != null && !input.isEmpty() && Character.isLowerCase(input.charAt(0))) {
            StringBuilder sb = new StringBuilder(input);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            return sb.toString();
        }

        return input;
    }

    static String lowerCaseFirst(final String input) {
        // Lowers any first character that is not lowercase, for example "Name" becomes "name".
        if (input != null && !input.isEmpty() && !Character.isLowerCase(input.charAt(0))) {
            StringBuilder sb = new StringBuilder(input);
            sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
            return sb.toString();
        }

        return input;
    }

    default String getMethod(final String input, final TypeName className) {
        // For example, field "count" gives "getCount", whatever the type.
        return GET.concat(upperCaseFirst(input));
    }

    default String setMethod(final String input, final TypeName className) {
        return SET.concat(upperCaseFirst(input));
    }

}

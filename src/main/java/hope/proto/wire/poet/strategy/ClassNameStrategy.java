/*
 * Renames class names: non-empty input goes through splitByToCanonical with a hyphen separator,
 * and null or empty input is returned unchanged.
 */
package hope.proto.wire.poet.strategy;

public interface ClassNameStrategy extends NameStrategy {
    ClassNameStrategy DEFAULT = new ClassNameStrategy() {
    };

    default String rename(final String input) {
        if (input != null && !input.isEmpty()) {
            return splitByToCanonical(input, "-");
        }

        return input;
    }
}

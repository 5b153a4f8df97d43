/*
 * Renames field names, by default through underScoreToCamel.
 */
package hope.proto.wire.poet.strategy;

public interface FieldNameStrategy extends NameStrategy {
    FieldNameStrategy DEFAULT = new FieldNameStrategy() {
    };

    default String rename(final String input) {
        return underScoreToCamel(input);
    }
}

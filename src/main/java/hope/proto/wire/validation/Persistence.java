/*
 * Groups persistence-related violation types. Two immutable records name the entity, and for
 * ViewMissed also the view name. A mutable class additionally names the view and field, and can be
 * filled either through its constructor or through chained setters.
 */
package hope.proto.wire.validation;

public class Persistence {

    public static record ViewMissed(String entity, String name) implements Violation {
    }

    public static record TableMissed(String entity) implements Violation {
    }

    /**
     * Unlike the sibling records, the fields are mutable and package-visible, so same-package code
     * can change them directly.
     */
    public static final class ViewFieldMissed implements Violation {
        String entity;
        String view;
        String field;

        /**
         * Leaves every field null, and toString then prints the text null for each one.
         */
        public ViewFieldMissed() {
        }

        public ViewFieldMissed(String entity, String view, String field) {
            this.entity = entity;
            this.view = view;
            this.field = field;
        }

        public String getEntity() {
            return entity;
        }

        /**
         * Returns this so that setters can be chained after the no-argument constructor.
         */
        public ViewFieldMissed setEntity(String entity) {
            this.entity = entity;
            return this;
        }

        public String getView() {
            return view;
        }

        public ViewFieldMissed setView(String view) {
            this.view = view;
            return this;
        }

        public String getField() {
            return field;
        }

        public ViewFieldMissed setField(String field) {
            this.field = field;
            return this;
        }

        @Override
        public String toString() {
            return "ViewFieldMissed{" +
                    "entity='" + entity + '\'' +
                    ", view='" + view + '\'' +
                    ", field='" + field + '\'' +
                    '}';
        }
    }
}

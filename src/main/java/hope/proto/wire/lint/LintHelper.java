/*
 * Turns the lint properties into a LintRules object: each recognized key is read, validated and
 * passed to a setter on the matching section. Integer settings must be positive to count, and
 * booleans accept a few affirmative words. A section is attached to the result only when at least
 * one of its settings took effect, which lets LintEngine treat a null section as switched off.
 */
package hope.proto.wire.lint;

import java.util.Properties;
import java.util.function.Consumer;

public class LintHelper {

    /**
     * Property keys as they appear in the file. Enum rules use the "eum" spelling, so a key
     * written as "enum.name.length" is not read.
     */
    static final String LINT_VIOLATION_LIMIT =
            "violation.limit";

    static final String LINT_SERVICE_NAME_LENGTH =
            "service.name.length";

    static final String LINT_SERVICE_DESC_LENGTH =
            "service.description.length";

    static final String LINT_SERVICE_API_NAME_LENGTH =
            "service.api.name.length";

    static final String LINT_SERVICE_API_DESC_LENGTH =
            "service.api.description.length";

    static final String LINT_SERVICE_API_QUESTIONS_SIZE =
            "service.api.questions.size";
    static final String LINT_SERVICE_API_QUESTION_LENGTH =
            "service.api.question.length";

    static final String LINT_MSG_NAME_LENGTH =
            "message.name.length";

    static final String LINT_MSG_DESC_LENGTH =
            "message.description.length";

    static final String LINT_MSG_FIELD_LENGTH =
            "message.field.name.length";

    static final String LINT_MSG_FIELD_DESC_LENGTH =
            "message.field.description.length";

    static final String LINT_ENTITY_NAME_LENGTH =
            "entity.name.length";

    static final String LINT_ENTITY_DESC_LENGTH =
            "entity.description.length";

    static final String LINT_ENTITY_COLUMN_LENGTH =
            "entity.column.length";

    static final String LINT_ENTITY_COLUMN_DESC_LENGTH =
            "entity.column.description.length";

    static final String LINT_ENTITY_TABLE_EXPLICIT =
            "entity.table.explicit";
    static final String LINT_ENTITY_COLUMN_EXPLICIT =
            "entity.column.explicit";

    static final String LINT_EUM_NAME_LENGTH =
            "eum.name.length";

    static final String LINT_EUM_DES_LENGTH =
            "eum.description.length";

    static final String LINT_EUM_ITEM_NAME_LENGTH =
            "eum.item.name.length";

    static final String LINT_EUM_ITEM_DESC_LENGTH =
            "eum.item.description.length";

    /**
     * Bad or out-of-range values are dropped silently rather than reported, so a misspelled number
     * just leaves that rule unset.
     */
    protected static LintRules buildFromProperties(Properties properties) {
        LintRules res = new LintRules();
        // violation.limit becomes the benchmark that LintEngine.passed compares the violation
        // count with.
        safeConsumer(properties, LINT_VIOLATION_LIMIT, res::setViolationBenchmark);
        LintRules.Message message = new LintRules.Message();
        safeConsumer(properties, LINT_MSG_NAME_LENGTH, message::setNameLength);
        safeConsumer(properties, LINT_MSG_DESC_LENGTH, message::setDescriptionLength);
        safeConsumer(properties, LINT_MSG_FIELD_LENGTH, message::setFieldNameLength);
        safeConsumer(properties, LINT_MSG_FIELD_DESC_LENGTH, message::setFieldDescriptionLength);
        if (message.hasSet()) {
            res.setMessage(message);
        }
        LintRules.Service service = new LintRules.Service();
        safeConsumer(properties, LINT_SERVICE_NAME_LENGTH, service::setNameLength);
        safeConsumer(properties, LINT_SERVICE_DESC_LENGTH, service::setDescriptionLength);
        safeConsumer(properties, LINT_SERVICE_API_NAME_LENGTH, service::setApiNameLength);
        safeConsumer(properties, LINT_SERVICE_API_DESC_LENGTH, service::setApiDescriptionLength);
        safeConsumer(properties, LINT_SERVICE_API_QUESTIONS_SIZE, service::setApiQuestionsSize);
        safeConsumer(properties, LINT_SERVICE_API_QUESTION_LENGTH, service::setApiQuestionLength);
        if (service.hasSet()) {
            res.setService(service);
        }
        LintRules.Entity entity = new LintRules.Entity();
        safeConsumer(properties, LINT_ENTITY_NAME_LENGTH, entity::setNameLength);
        safeConsumer(properties, LINT_ENTITY_DESC_LENGTH, entity::setDescriptionLength);
        safeConsumer(properties, LINT_ENTITY_COLUMN_LENGTH, entity::setColumnNameLength);
        safeConsumer(properties, LINT_ENTITY_COLUMN_DESC_LENGTH, entity::setColumnDescriptionLength);
        // The boolean settings bypass safeConsumer and go straight to the setters. This includes
        // null when the key is missing or holds an unrecognized type.
        entity.setTableNameExplicit(safePickBoolean(properties, LINT_ENTITY_TABLE_EXPLICIT));
        entity.setColumnNameExplicit(safePickBoolean(properties, LINT_ENTITY_COLUMN_EXPLICIT));
        if (entity.hasSet()) {
            res.setEntity(entity);
        }
        LintRules.Eum eum = new LintRules.Eum();
        safeConsumer(properties, LINT_EUM_NAME_LENGTH, eum::setNameLength);
        safeConsumer(properties, LINT_EUM_DES_LENGTH, eum::setDescriptionLength);
        safeConsumer(properties, LINT_EUM_ITEM_NAME_LENGTH, eum::setItemLength);
        safeConsumer(properties, LINT_EUM_ITEM_DESC_LENGTH, eum::setItemDescriptionLength);
        if (eum.hasSet()) {
            res.setEum(eum);
        }
        return res;
    }

    /**
     * Calls the setter only for a positive integer, leaving the section's default untouched
     * otherwise.
     */
    private static void safeConsumer(final Properties properties, String name, final Consumer<Integer> consumer) {
        Integer got = safePickPositiveInteger(properties, name);
        if (got != null) {
            consumer.accept(got);
        }
    }

    /**
     * Returns null instead of throwing. "10" gives 10, while "0", "-3", "abc" and " 10" give null,
     * because they are non-positive or Integer.parseInt rejects them; it does not trim.
     */
    private static Integer safePickPositiveInteger(final Properties properties, String name) {
        try {
            Object res = properties.get(name);
            if (res == null) {
                return null;
            }
            // Properties.load stores values as Strings, so this branch only applies to Number
            // values put into the Properties object directly. intValue truncates, so 2.9 gives 2
            // and 0.5 gives 0, which is then rejected.
            if (res instanceof Number) {
                int got = ((Number) res).intValue();
                if (got <= 0) {
                    return null;
                }
                return got;
            } else if (res instanceof String) {
                String str = (String) res;
                Integer parsed = Integer.parseInt(str);
                if (parsed <= 0) {
                    return null;
                }
                return parsed;
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A missing key gives null, but any present string gives a definite answer. "TRUE", "yes" and
     * "Y" give true, while "1" or "on" give false.
     */
    private static Boolean safePickBoolean(final Properties properties, String name) {
        try {
            Object res = properties.get(name);
            if (res == null) {
                return null;
            }
            if (res instanceof Boolean) {
                // Boolean values, like the Number ones above, can only come from entries put in
                // programmatically.
                return (Boolean) res;
            } else if (res instanceof String) {
                String str = (String) res;
                return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str)
                        || "y".equalsIgnoreCase(str);
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }
}

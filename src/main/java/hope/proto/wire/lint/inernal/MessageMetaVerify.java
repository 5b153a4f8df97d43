/*
 * Checks a message class's name and schema description, and each field's name and schema
 * description, against the message lint rules, and returns violations of kind Message.
 * Descriptions are read from the JSONSchema attached to the class or field; when there is no
 * schema, the description counts as unset. The field checks share one loop that runs only when at
 * least one field rule is set, and their violations target Class#field.
 */
package hope.proto.wire.lint.inernal;

import hope.proto.swagger.JSONSchema;
import hope.proto.wire.lint.LintRules;
import hope.proto.wire.lint.LintViolation;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.ProtoContext;

import java.util.ArrayList;
import java.util.List;

public class MessageMetaVerify {
    final LintRules.Message rule;
    final ProtoContext protoContext;

    public MessageMetaVerify(LintRules.Message rule, ProtoContext protoContext) {
        this.rule = rule;
        this.protoContext = protoContext;
    }

    /**
     * Creates a new list on each call; message-level violations come before any field violation.
     */
    public List<LintViolation> verify(ContextKey key, PojoContext.ClassMeta meta) {
        List<LintViolation> violations = new ArrayList<>();

        if (rule.getNameLength() != null) {
            if (meta.getName() == null || meta.getName().length() < rule.getNameLength()) {
                violations.add(new LintViolation()
                        .setKind("Message")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName())
                        .setRule("Message name too short(or not set)")
                        .setDescription("Given [" + meta.getName() + "] expect >= " + rule.getNameLength())
                );
            }
        }

        if (rule.getDescriptionLength() != null) {
            JSONSchema raw = meta.getRawSchema();

            // A missing schema and a missing description are treated the same, and both fail when
            // the rule is set.
            String desc = raw != null ? raw.getDescription() : null;
            if (desc == null || desc.length() < rule.getDescriptionLength()) {
                violations.add(new LintViolation()
                        .setKind("Message")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName())
                        .setRule("Message description too short(or not set)")
                        .setDescription("Given [" + desc + "] expect >= " + rule.getDescriptionLength())
                );
            }
        }


        // The field rules are read once, so the loop can skip checks that are off without asking
        // the rule again.
        boolean hasFieldNameLength = rule.getFieldNameLength() != null;
        boolean hasFieldDescriptionLength = rule.getFieldDescriptionLength() != null;
        if (hasFieldDescriptionLength || hasFieldNameLength) {
            for (PojoContext.ClassFieldMeta field : meta.getFields()) {
                String fieldName = field.getName();
                // The description is read from the field's schema even when only the name rule is
                // on; a field without a schema gets null.
                String fieldDescription = field.getRawSchema() != null ? field.getRawSchema().getDescription() : null;

                if (hasFieldNameLength) {
                    // For example, with a limit of 3, field id in class User gives target User#id
                    // and Given [id] expect >= 3.
                    if (fieldName.length() < rule.getFieldNameLength()) {
                        violations.add(new LintViolation()
                                .setKind("Message")
                                .setProto(protoContext.getFileName())
                                .setTarget(meta.getName() + "#" + fieldName)
                                .setRule("Message field too short(or not set)")
                                .setDescription("Given [" + fieldName + "] expect >= " + rule.getFieldNameLength())
                        );

                    }
                }

                if (hasFieldDescriptionLength) {
                    // With a limit of 5, a null description prints as Given [null] expect >= 5.
                    if (fieldDescription == null || fieldDescription.length() < rule.getFieldDescriptionLength()) {
                        violations.add(new LintViolation()
                                .setKind("Message")
                                .setProto(protoContext.getFileName())
                                .setTarget(meta.getName() + "#" + fieldName)
                                .setRule("Message field description too short(or not set)")
                                .setDescription("Given [" + fieldDescription + "] expect >= " + rule.getFieldDescriptionLength())
                        );

                    }
                }
            }
        }

        return violations;
    }
}

/*
 * Checks one entity's table metadata and each field's column metadata against the entity lint
 * rules, and returns every breach as a LintViolation of kind Entity. verify runs a check only when
 * its rule value is set: a non-null length, or a flag equal to TRUE. Table-level checks are
 * private helpers that append to the list verify creates, and verify walks the fields itself.
 * Table name and description come from the entity's Table proto, and column name and description
 * from each field's column proto; a missing proto counts as an unset value.
 */
package hope.proto.wire.lint.inernal;

import hope.proto.persistence.Table;
import hope.proto.wire.lint.LintRules;
import hope.proto.wire.lint.LintViolation;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EntityContext;
import hope.proto.wire.scanner.context.ProtoContext;

import java.util.ArrayList;
import java.util.List;

public class EntityMetaVerify {
    /**
     * Holds the thresholds and flags; a null length or a non-TRUE flag turns that check off.
     */
    final LintRules.Entity rule;
    /**
     * Only its file name is read, to stamp each violation.
     */
    final ProtoContext protoContext;

    public EntityMetaVerify(LintRules.Entity rule, ProtoContext protoContext) {
        this.rule = rule;
        this.protoContext = protoContext;
    }

    /**
     * Builds a new list on each call, so nothing carries over between entities. Violations appear
     * in check order: table name length, table description, explicit table name, then each field
     * in list order.
     */
    public List<LintViolation> verify(ContextKey key, EntityContext.EntityMeta meta) {
        List<LintViolation> violations = new ArrayList<>();
        if (rule.getNameLength() != null) {
            nameLength(meta, violations);
        }

        if (rule.getDescriptionLength() != null) {
            descriptionLength(meta, violations);
        }

        // Boolean.TRUE.equals treats a null flag as off without unboxing it.
        if (Boolean.TRUE.equals(rule.getTableNameExplicit())) {
            nameExplicit(meta, violations);
        }

        // The column rules are read once, before the field loop, so every field is judged by the
        // same settings.
        final boolean columnNameExplicit = Boolean.TRUE.equals(rule.getColumnNameExplicit());
        final boolean needLength = rule.getColumnNameLength() != null;
        final boolean needDescription = rule.getColumnDescriptionLength() != null;

        for (EntityContext.EntityFieldMeta entityFieldMeta : meta.getFieldMetaList()) {
            String colName = null;
            String colDescription = null;
            // A field without a column proto leaves both its column name and its description null.
            if (entityFieldMeta.getColumnProto() != null) {
                colName = entityFieldMeta.getColumnProto().getName();
                colDescription = entityFieldMeta.getColumnProto().getDescription();
            }

            if (colName == null || colName.isEmpty()) {
                if (columnNameExplicit) {
                    violations.add(new LintViolation()
                            .setKind("Entity")
                            .setRule("Entity column name must set explicitly")
                            .setProto(protoContext.getFileName())
                            .setTarget(meta.getName())
                            .setDescription(meta.getName() + "#" + entityFieldMeta.getName() + " column name missed")
                    );
                }

                // Falls back to the field's own name so the length check below still has a value.
                // For example, with a column name length of 3 and a field id that has no column
                // name, the explicit rule (if on) reports the name missing, and the length check
                // then reports [id] because 2 < 3.
                colName = entityFieldMeta.getName();
            }

            if (needLength) {
                if (colName == null || colName.length() < rule.getColumnNameLength()) {
                    violations.add(new LintViolation()
                            .setKind("Entity")
                            .setRule("Entity column name too short(or not set)")
                            .setProto(protoContext.getFileName())
                            .setTarget(meta.getName())
                            .setDescription(meta.getName() + "#" + entityFieldMeta.getName()
                                    + " name is [" + colName + "], expected length >= " + rule.getColumnNameLength())
                    );
                }
            }

            if (needDescription) {
                // A missing column description has no fallback, so it fails whenever this rule is
                // set.
                if (colDescription == null || colDescription.length() < rule.getColumnDescriptionLength()) {
                    violations.add(new LintViolation()
                            .setKind("Entity")
                            .setRule("Entity column description too short(or not set)")
                            .setProto(protoContext.getFileName())
                            .setTarget(meta.getName())
                            .setDescription(meta.getName() + "#" + entityFieldMeta.getName()
                                    + " description is [" + colDescription + "], expected length >= " + rule.getColumnDescriptionLength())
                    );
                }
            }
        }

        return violations;
    }

    /**
     * Reports only a missing table name; a name of any length passes here, and its length is
     * checked in nameLength.
     */
    private void nameExplicit(EntityContext.EntityMeta meta, final List<LintViolation> violations) {
        Table table = meta.getProto();
        String tableName = null;
        if (table != null) {
            tableName = table.getName();
        }

        if (tableName == null || tableName.isEmpty()) {
            violations.add(new LintViolation()
                    .setKind("Entity")
                    .setRule("Entity table name must be set explicit through meta [hope.persistence.table] information")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setDescription(meta.getName() + " miss [hope.persistence.table] definition")
            );
        }
    }

    /**
     * Compares the Table description with the rule. For example, entity Order with description
     * Orders (6 chars) and a limit of 10 gives Given [Order#Orders], expect length >= 10; with no
     * Table proto it prints Order#null.
     */
    private void descriptionLength(EntityContext.EntityMeta meta, final List<LintViolation> violations) {
        String tableDescription = null;
        Table table = meta.getProto();
        if (table != null) {
            tableDescription = table.getDescription();
        }
        if (tableDescription == null || tableDescription.length() < rule.getDescriptionLength()) {
            violations.add(new LintViolation()
                    .setKind("Entity")
                    .setRule("Entity description too short(or not set)")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setDescription("Given [" + meta.getName() + "#" + tableDescription + "], expect length >= " + rule.getDescriptionLength())
            );

        }
    }

    /**
     * Measures the Table name, falling back to the entity name, so an entity with no Table proto
     * or no table name is judged by its own name.
     */
    private void nameLength(final EntityContext.EntityMeta meta, final List<LintViolation> violations) {
        String tableName = null;
        Table table = meta.getProto();
        if (table != null) {
            tableName = table.getName();
        }

        if (tableName == null || tableName.isEmpty()) {
            tableName = meta.getName();
        }

        // The null test matters only when the entity name is also null; that case always yields a
        // violation.
        if (tableName == null || tableName.length() < rule.getNameLength()) {
            violations.add(new LintViolation()
                    .setKind("Entity")
                    .setRule("Entity name too short")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setDescription("Given [" + meta.getName() + "#" + tableName + "], expect length >= " + rule.getNameLength())
            );
        }
    }
}

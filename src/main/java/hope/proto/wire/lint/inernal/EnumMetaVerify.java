/*
 * Checks one enum's name and description, and each item's name and description, against the enum
 * lint rules, and returns the breaches as LintViolation entries of kind Enum. verify runs each
 * check only when its rule length is non-null. Private helpers append to the list verify creates.
 * A null name or description always fails a length check that is turned on, and its message prints
 * the value as null.
 */
package hope.proto.wire.lint.inernal;

import hope.proto.wire.lint.LintRules;
import hope.proto.wire.lint.LintViolation;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.ProtoContext;

import java.util.ArrayList;
import java.util.List;

public class EnumMetaVerify {
    /**
     * Holds the thresholds; a null value turns its check off.
     */
    protected final LintRules.Eum rule;
    final ProtoContext protoContext;

    public EnumMetaVerify(LintRules.Eum rule, ProtoContext protoContext) {
        this.rule = rule;
        this.protoContext = protoContext;
    }

    /**
     * Creates a new list on each call; enum-level violations come first, then item violations.
     */
    public List<LintViolation> verify(ContextKey key, EnumContext.EnumMeta meta) {
        List<LintViolation> violations = new ArrayList<>();

        if (rule.getNameLength() != null) {
            nameLength(meta, violations);
        }

        if (rule.getDescriptionLength() != null) {
            descriptionLength(meta, violations);
        }

        // The two item rules each walk the full item list, so all item-name failures come before
        // any item-description failure.
        if (rule.getItemLength() != null) {
            for (EnumContext.EnumItem item : meta.getItems()) {
                itemLength(meta, item, violations);
            }
        }

        if (rule.getItemDescriptionLength() != null) {
            for (EnumContext.EnumItem item : meta.getItems()) {
                itemDesLength(meta, item, violations);
            }
        }

        return violations;
    }

    /**
     * Adds one violation per short item. For example, with a limit of 4, item OK (2 chars) in enum
     * Color gives Given [Color#OK] expect length >= 4.
     */
    private void itemLength(final EnumContext.EnumMeta meta, final EnumContext.EnumItem item, final List<LintViolation> violations) {
        if (item.getName() == null || item.getName().length() < rule.getItemLength()) {
            violations.add(new LintViolation()
                    .setKind("Enum")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setRule("Enum item name too short(or not set)")
                    .setDescription("Given [" + meta.getName() + "#" + item.getName() + "] expect length >= " + rule.getItemLength())
            );
        }
    }

    /**
     * The message shows the item's description, not its name, after the #, so an item with no
     * description prints as [Color#null].
     */
    private void itemDesLength(final EnumContext.EnumMeta meta, final EnumContext.EnumItem item, final List<LintViolation> violations) {
        if (item.getDescription() == null || item.getDescription().length() < rule.getItemDescriptionLength()) {
            violations.add(new LintViolation()
                    .setKind("Enum")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setRule("Enum item description too short(or not set)")
                    .setDescription("Given [" + meta.getName() + "#" + item.getDescription() + "] expect length >= " + rule.getItemDescriptionLength())
            );
        }
    }

    /**
     * The target and the message both use meta.getName(), so a null name appears as null in both.
     */
    private void nameLength(EnumContext.EnumMeta meta, List<LintViolation> violations) {
        if (meta.getName() == null || meta.getName().length() < rule.getNameLength()) {
            violations.add(new LintViolation()
                    .setKind("Enum")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setRule("Enum name too short(or not set)")
                    .setDescription("Given [" + meta.getName() + "] expect >= " + rule.getNameLength())
            );
        }
    }

    /**
     * The message shows only the description, without the enum name; the target field identifies
     * the enum.
     */
    private void descriptionLength(EnumContext.EnumMeta meta, List<LintViolation> violations) {
        if (meta.getDescription() == null || meta.getDescription().length() < rule.getDescriptionLength()) {
            violations.add(new LintViolation()
                    .setKind("Enum")
                    .setProto(protoContext.getFileName())
                    .setTarget(meta.getName())
                    .setRule("Enum description too short(or not set)")
                    .setDescription("Given [" + meta.getDescription() + "] expect length >= " + rule.getDescriptionLength())
            );
        }
    }
}

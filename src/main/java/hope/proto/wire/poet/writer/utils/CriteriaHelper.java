/*
 * Converts a protobuf view definition into the runtime criteria View by copying its name,
 * description and view text, then its column lists, aggregated fields and reference joins. A view
 * must carry at least one include or exclude column, and the two lists may not share a column;
 * either failure throws WireException. Aggregated fields pass their referenced columns through
 * processReferField. Proto enum values are mapped onto the runtime enums by constant name. The
 * enum keeps no mutable state between calls, so INSTANCE can be reused for any number of views.
 */
package hope.proto.wire.poet.writer.utils;

import hope.common.persistence.criteria.AggregatedField;
import hope.common.persistence.criteria.AggregatedType;
import hope.common.persistence.criteria.EntityField;
import hope.common.persistence.criteria.JoinType;
import hope.common.persistence.criteria.ReferenceView;
import hope.common.persistence.criteria.View;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CriteriaHelper implements Constant, PersistenceConstant {
    INSTANCE;
    private final static Set<String> SUPPORT_AGG_FUN = Set.of("COUNT", "SUM", "AVG", "MIN", "MAX", "COUNT_DISTINCT");
    private final static Set<String> SUPPORT_AGG_OPS = Set.of("EQUALS", "NOT_EQUALS", "GREATER_THAN", "GREATER_THAN_OR_EQUALS", "LESS_THAN", "LESS_THAN_OR_EQUALS", "BETWEEN", "NOT_BETWEEN");
    final static Logger logger = LoggerFactory.getLogger(CriteriaHelper.class);

    /**
     * Builds a new runtime View on every call. The only normal return is inside the column branch,
     * so a view with neither includes nor excludes always ends at the throw at the bottom.
     */
    public View doProcessView(final hope.proto.persistence.View view) {
        View runtimeView = new View();
        runtimeView.setName(view.getName()).setDescription(view.getDescription()).setView(view.getView());
        boolean hasColumns = false;
        if (view.getIncludesCount() > 0) {
            // Stream.toList gives an unmodifiable list, so later changes to either list of the
            // View must replace it rather than mutate it.
            runtimeView.setIncludes(view.getIncludesList().stream().toList());
            hasColumns = true;
        }
        if (view.getExcludesCount() > 0) {
            runtimeView.setExcludes(view.getExcludesList().stream().toList());
            hasColumns = true;
        }
        if (hasColumns) {
            // The overlap check runs only when both lists were set, because a column in both would
            // be kept and dropped at once. Example: includes [id, name] with excludes [name] stops
            // at name and throws.
            if (runtimeView.getExcludes() != null && runtimeView.getIncludes() != null) {
                boolean duplicated = false;
                for (String include : runtimeView.getIncludes()) {
                    if (runtimeView.getExcludes().contains(include)) {
                        duplicated = true;
                        break;
                    }
                }
                if (duplicated) {
                    throw new WireException("View " + view.getName() + " has duplicated columns [includes|excludes] this will lead to ambiguity includes: " + runtimeView.getIncludes() + " exclude " + runtimeView.getExcludes());
                }
            }
            if (view.getAggregatedFieldsCount() > 0) {
                List<AggregatedField> afs = new ArrayList<>();
                for (hope.proto.persistence.AggregatedField aggregatedField : view.getAggregatedFieldsList()) {
                    // An entry whose type matched no known proto constant is logged and left out
                    // instead of failing the whole view.
                    if (hope.proto.persistence.AggregatedField.AggregatedType.UNRECOGNIZED == aggregatedField.getType()) {
                        logger.error("view aggregate field with no aggregate type {}, {}", view.getName(), view);
                        continue;
                    }
                    AggregatedField af = new AggregatedField();
                    if (aggregatedField.getFieldsCount() > 0) {
                        af.setFields(processReferField(aggregatedField.getFieldsList(), " view: " + view.getName()));
                    }
                    if (notEmpty(aggregatedField.getAlias())) {
                        af.setAlias(aggregatedField.getAlias());
                    }
                    // valueOf maps by constant name, so the runtime AggregatedType must declare
                    // every name the proto enum uses, otherwise IllegalArgumentException is
                    // thrown.
                    af.setType(AggregatedType.valueOf(aggregatedField.getType().name()));
                    afs.add(af);
                }
                // If every entry was skipped, aggregatedFields stays unset rather than holding an
                // empty list.
                if (!afs.isEmpty()) {
                    runtimeView.setAggregatedFields(afs);
                }
            }
            if (!view.getReferencesList().isEmpty()) {
                List<ReferenceView> runTimeRvs = new ArrayList<>();
                for (hope.proto.persistence.View.ReferenceView rv : view.getReferencesList()) {
                    ReferenceView runtimeRv = new ReferenceView();
                    runtimeRv.setEntity(rv.getEntity()).setView(rv.getView());
                    runtimeRv.setLeftField(rv.getLeftField());
                    runtimeRv.setRightField(rv.getRightField());
                    // An unrecognized join type falls back to INNER. Every other proto name must
                    // exist in the runtime JoinType for valueOf to succeed.
                    String name = rv.getJoinType().name();
                    if (rv.getJoinType() == hope.proto.persistence.View.ReferenceView.JoinType.UNRECOGNIZED) {
                        name = "INNER";
                    }
                    runtimeRv.setJoinType(JoinType.valueOf(name));
                    // Per-reference column lists are optional and, unlike the view's own lists,
                    // are not checked for overlap.
                    if (rv.getIncludesCount() > 0) {
                        runtimeRv.setIncludes(rv.getIncludesList().stream().toList());
                    }
                    if (rv.getExcludesCount() > 0) {
                        runtimeRv.setExcludes(rv.getExcludesList().stream().toList());
                    }
                    runTimeRvs.add(runtimeRv);
                }
                runtimeView.setReferences(runTimeRvs);
            }
            return runtimeView;
        }
        // Reached only when both the include and exclude counts were zero.
        throw new WireException("view " + view.getName() + " has no columns [includes|excludes]");
    }

    /**
     * Turns each Refer into an EntityField and keeps the input order. The entity is optional and
     * left unset when empty. A missing field name aborts with a RuntimeException whose message
     * carries the job text, which doProcessView builds from the view name.
     */
    private List<EntityField> processReferField(final List<hope.proto.persistence.AggregatedField.Refer> refers, final String job) {
        List<EntityField> processed = new ArrayList<>(refers.size());
        for (hope.proto.persistence.AggregatedField.Refer it : refers) {
            EntityField ef = new EntityField();
            if (notEmpty(it.getEntity())) {
                ef.setEntity(it.getEntity());
            }
            if (isEmpty(it.getField())) {
                throw new RuntimeException("aggregate field, field  can not be empty, while process " + job);
            }
            ef.setField(it.getField());
            processed.add(ef);
        }
        return processed;
    }

}

/*
 * Turns each entity message collected from a proto file into a runtime Table description and
 * gathers the tables into one PersistenceContext that is handed back to the collector. process
 * walks the entity metas and passes each ENTITY kind to processTable. processTable resolves the
 * table name and wires, then adds the columns, and only after that the views, indexes, unique
 * constraints and Liquibase changesets, because index and constraint columns are looked up against
 * the columns already added. getTableColumn also resolves implicit audit, soft-delete, version, id
 * and tenant columns, but only when the table's wires allow them. Index and unique-constraint
 * names are tracked on the writer instance, so they must be unique across every table this
 * instance processes.
 */
package hope.proto.wire.poet.writer;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectPersistence;
import hope.common.persistence.Column;
import hope.common.persistence.Table;
import hope.common.persistence.Types;
import hope.common.persistence.Wire;
import hope.common.persistence.liquibase.DBMS;
import hope.common.persistence.liquibase.LiquibaseCustomizer;
import hope.common.service.persistence.PersistenceContext;
import hope.proto.persistence.Index;
import hope.proto.persistence.Liquibase;
import hope.proto.persistence.UniqueConstraint;
import hope.proto.persistence.View;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.strategy.CompositeNameStrategy;
import hope.proto.wire.poet.writer.utils.CriteriaHelper;
import hope.proto.wire.poet.writer.utils.PersistenceConstant;
import hope.proto.wire.poet.writer.utils.PersistenceHelper;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EntityContext;
import hope.proto.wire.utils.Helper;
import hope.proto.wire.validation.Violation;
import hope.proto.wire.validation.ViolationSupplier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityWriter extends AbstractWriter implements PersistenceConstant, ViolationSupplier {

    protected static final Logger logger = LoggerFactory.getLogger(EntityWriter.class);

    /**
     * Accumulates tables across every call to process on this instance, and the same object is
     * handed to each collector, so tables from earlier proto files stay in it.
     */
    final PersistenceContext persistenceContext = new PersistenceContext();

    /**
     * Returned as the live list by violations(), so callers see any later additions.
     */
    final List<Violation> violations = new ArrayList<>();


    /**
     * Holds every index name created by this instance; a repeat, even on a different table, makes
     * processIndex throw.
     */
    final Set<String> indices = new HashSet<>();

    /**
     * Kept apart from indices, so an index and a unique constraint may share a name, but two
     * unique constraints may not.
     */
    final Set<String> uniques = new HashSet<>();


    /**
     * A column declared on the table always wins, matched on the name exactly as given. Only when
     * none matches is the name trimmed and upper-cased and checked against the implicit columns,
     * in both joined and underscored spellings. For example, " created_at " becomes "CREATED_AT"
     * and resolves to the created-at column only if the table carries AUDITABLE or ALL. Any other
     * case returns null, and so does a failed type lookup in processColumn.
     */
    public static Column getTableColumn(final Table table, final String name,
                                        final ProjectPersistence.Type identifyPersistenceType,
                                        final ProjectPersistence.Type tenantPersistenceType) {
        Column column = table.getColumn(name);
        if (column == null) {
            // The five flags are built from the table's own wires; ALL turns all of them on, while
            // NONE, or a table with no wires, leaves every one false.
            boolean versionable = false;
            boolean auditable = false;
            boolean tenantable = false;
            boolean deletable = false;
            boolean identifiable = false;

            if (table.getWires() != null) {
                for (final Wire wire : table.getWires()) {
                    switch (wire) {
                        case VERSIONABLE:
                            versionable = true;
                            break;
                        case TENANTABLE:
                            tenantable = true;
                            break;
                        case DELETABLE:
                            deletable = true;
                            break;
                        case AUDITABLE:
                            auditable = true;
                            break;
                        case IDENTIFIABLE:
                            identifiable = true;
                            break;
                        case ALL:
                            versionable = true;
                            tenantable = true;
                            deletable = true;
                            auditable = true;
                            identifiable = true;
                            break;
                        default:
                    }
                }
            }


            switch (name.trim().toUpperCase()) {
                case "CREATEDAT":
                case "CREATED_AT":
                    if (auditable) {
                        column = Common.createdAt;
                    }
                    break;
                case "CREATEDBY":
                case "CREATED_BY":
                    if (auditable) {
                        // processColumn changes the passed column object in place, so the type set
                        // here is what every later lookup of the same column sees.
                        column = processColumn(Common.createdBy, identifyPersistenceType);
                    }
                    break;
                case "UPDATEDAT":
                case "UPDATED_AT":
                    if (auditable) {
                        column = Common.updatedAt;
                    }
                    break;
                case "UPDATEDBY":
                case "UPDATED_BY":
                    if (auditable) {
                        column = processColumn(Common.updatedBy, identifyPersistenceType);
                    }
                    break;
                case "DELETED":
                    if (deletable) {
                        column = Common.deleted;
                    }
                    break;
                case "DELETEDAT":
                case "DELETED_AT":
                    if (deletable) {
                        column = Common.deletedAt;
                    }
                    break;
                case "DELETEDBY":
                case "DELETED_BY":
                    if (deletable) {
                        column = processColumn(Common.deletedBy, identifyPersistenceType);
                    }
                    break;
                case "VERSION":
                    if (versionable) {
                        column = Common.version;
                    }
                    break;
                case "ID":
                    if (identifiable) {
                        column = Common.id;
                    }
                    break;
                case "TENANTID":
                case "TENANT_ID":
                    if (tenantable) {
                        // The tenant column takes its type from the tenant persistence type, while
                        // the created, updated and deleted "by" columns use the identify type.
                        column = processColumn(Common.tenantId, tenantPersistenceType);
                    }
                    break;
                default:
                    break;
            }
        }
        return column;
    }

    /**
     * Copies the Java class and JDBC type of the project persistence type onto the column and
     * returns the same object. A null type is logged and turned into null, which getTableColumn
     * passes on to its caller.
     */
    public static Column processColumn(final Column column, ProjectPersistence.Type type) {
        if (type == null) {
            logger.error("PROJECT_CONTEXT_PERSISTENT_TYPE_IS_NULL");
            return null;
        }
        column.setClz(type.clz());
        column.setType(Types.valueOf(type.jdbcType()));
        return column;
    }

    @Override
    public void process(Collector collector) {
        EntityContext entityContext = collector.getEntityContext();
        // An empty entity context returns before setPersistenceContext, so the collector keeps
        // whatever context it already had.
        if (entityContext.empty()) {
            if (Helper.isDebugEnable(logger)) {
                logger.debug("PROTO_EMPTY_OF_ENTITY {}", collector.getProtoContext().getFileName());
            }
            return;
        }

        if (Helper.isDebugEnable(logger)) {
            logger.debug("PROTO_ENTITY_OF {},{}", collector.getProtoContext().getFileName(), entityContext.allClz().size());
        }

        Map<ContextKey, EntityContext.EntityMeta> entityMetas = entityContext.allClz();
        entityMetas.forEach((key, meta) -> {
            // Keys of any other meta kind are logged and skipped, and only ENTITY entries become
            // tables.
            if (MetaType.ENTITY != key.getType()) {
                logger.warn("NOT_ENTITY_KIND_PROTO {},{}", key.getType(), key.getName());
                return;
            }
            processTable(meta, collector);

        });
        // Set only after every entity of this collector has been added.
        collector.setPersistenceContext(persistenceContext);
    }


    private void processTable(final EntityContext.EntityMeta meta, final Collector collector) {

        // The project's strict flag is passed to judgeMetaType when each field's Java type is
        // worked out.
        boolean restrict = Project.getInstance().getWire().isStrict();

        String beanPkg = Helper.judgePkg(meta.getJavaPkg());

        String clzName = classNameStrategy.rename(meta.getName());


        hope.proto.persistence.Table table = meta.getProto();

        String tableName = table.getName();

        // With no explicit table name, the name is derived from the renamed class name, and
        // setManually records whether the name came from the proto.
        if (isEmpty(tableName)) {
            tableName = CompositeNameStrategy.DEFAULT_STRATEGY.rename(clzName);
        }

        Table runTimeTable = new Table();
        runTimeTable.setClz(beanPkg + "." + clzName)
                .setName(tableName)
                .setManually(notEmpty(table.getName()))

                .setDescription(table.getDescription())
                .setCatalog(table.getCatalog())
                .setSchema(table.getSchema())
                .setProtoFrom(collector.getProtoContext().getFileName())
                .setProtoEntity(meta.getName())
                .setDeprecated(meta.isDeprecated());

        // Wires are normalised: duplicates collapse while keeping first-seen order, NONE overrides
        // everything, and ALL, whether given or implied, replaces the list. With no wires in the
        // proto, setWires is never called.
        if (table.getWiresCount() > 0) {
            boolean all = false;
            boolean none = false;

            Set<hope.proto.persistence.Table.Wire> distinctWires = new LinkedHashSet<>(table.getWiresList());

            // Holds every concrete wire, that is each enum constant except the ALL, NONE and
            // UNRECOGNIZED markers, so the set can be compared in size with what the proto listed.
            Set<hope.proto.persistence.Table.Wire> all_candidates = new HashSet<>();
            Collections.addAll(all_candidates, hope.proto.persistence.Table.Wire.values());
            all_candidates.remove(hope.proto.persistence.Table.Wire.ALL);
            all_candidates.remove(hope.proto.persistence.Table.Wire.NONE);
            all_candidates.remove(hope.proto.persistence.Table.Wire.UNRECOGNIZED);

            // iterate over a copy so ALL / NONE can be removed from the set
            for (final hope.proto.persistence.Table.Wire wire : new ArrayList<>(distinctWires)) {
                switch (wire) {

                    case ALL:
                        all = true;
                        distinctWires.remove(hope.proto.persistence.Table.Wire.ALL);
                        break;
                    case NONE:
                        none = true;
                        distinctWires.remove(hope.proto.persistence.Table.Wire.NONE);
                        break;
                    default:
                }
            }

            if (!all) {
                // Listing every concrete wire one by one counts as ALL, because after ALL and NONE
                // are removed the distinct set has the same size as the candidates.
                all = distinctWires.size() == all_candidates.size();
            }

            if (none) {
                runTimeTable.setWires(List.of(Wire.NONE));
            } else if (all) {
                runTimeTable.setWires(List.of(Wire.ALL));
            } else {
                List<Wire> wires = new ArrayList<>();
                // Maps by constant name, so each proto wire name must also exist in the runtime
                // Wire enum, or valueOf throws.
                distinctWires.stream().map(it -> Wire.valueOf(it.name())).forEach(wires::add);
                runTimeTable.setWires(wires);
            }
        }

        for (final EntityContext.EntityFieldMeta cfm : meta.getFieldMetaList()) {
            hope.proto.persistence.Column columnProto = cfm.getColumnProto();
            String fieldName = fieldNameStrategy.rename(cfm.getName());

            // The Java type comes from the proto field first. An explicit column type of DATE,
            // TIME, TIMESTAMP, BIGINT or DECIMAL then overrides it, so an int64 field marked
            // TIMESTAMP becomes LocalDateTime, while every other column type keeps the
            // proto-derived type.
            TypeName rawType = judgeMetaType(cfm.getRawProto(), null, restrict);

            hope.proto.persistence.Column.Type type = columnProto.getType();

            if (hope.proto.persistence.Column.Type.UNRECOGNIZED != type) {
                rawType = switch (type) {
                    case DATE -> ClassName.get(LocalDate.class);
                    case TIME -> ClassName.get(LocalTime.class);
                    case TIMESTAMP -> ClassName.get(LocalDateTime.class);
                    case BIGINT -> ClassName.get(Long.class);
                    case DECIMAL -> ClassName.get(BigDecimal.class);
                    default -> rawType;
                };
            }

            // box() turns a primitive such as int into its wrapper Integer before the column is
            // registered on the runtime table.
            PersistenceHelper.INSTANCE.processColumn(fieldName,
                    CompositeNameStrategy.DEFAULT_STRATEGY,
                    cfm,
                    rawType.box(),
                    runTimeTable);

        }

        // Views, indexes, unique constraints and Liquibase run after the column loop, because
        // indexes and constraints resolve their names against the columns it added.
        if (table.getViewsCount() > 0) {
            processViews(table.getViewsList(), runTimeTable);
        }

        if (table.getIndexesCount() > 0) {
            processIndex(table, runTimeTable, tableName);
        }

        if (table.getUniqueConstraintsCount() > 0) {
            processUniqueConstraint(table, runTimeTable, tableName);
        }

        if (table.getLiquibaseCount() > 0) {
            processLiquibase(table, runTimeTable, tableName);
        }

        // Added only once the table is complete, so a throw in any of the earlier steps leaves the
        // table out of the context.
        persistenceContext.addTable(runTimeTable);

    }

    private void processLiquibase(final hope.proto.persistence.Table table, final Table runTimeTable, final String tableName) {
        List<LiquibaseCustomizer> customizers = new ArrayList<>();

        // -1 marks that no version has been read yet, so the first entry only records its version.
        int previousVersion = -1;

        for (final Liquibase liquibase : table.getLiquibaseList()) {

            if (previousVersion < 0) {
                previousVersion = liquibase.getVersion();
                continue;
            }

            // Versions must not decrease, while equal neighbours pass. For example, versions 1,3,2
            // throw on the third entry, and the message lists "1,3,2".
            if (previousVersion > liquibase.getVersion()) {
                throw new WireException("Liquibase version must be in order :" + tableName + " current orders " + table.getLiquibaseList().stream().map(it -> String.valueOf(it.getVersion())).collect(Collectors.joining(",")));
            }
            previousVersion = liquibase.getVersion();

        }

        for (final Liquibase liquibase : table.getLiquibaseList()) {
            LiquibaseCustomizer customizer = new LiquibaseCustomizer();
            customizer.setVersion(liquibase.getVersion());
            if (notEmpty(liquibase.getComment())) {
                customizer.setComment(liquibase.getComment());
            }

            customizer.setNegative(liquibase.getNegative());

            // UNRECOGNIZED DBMS values are dropped, and the list is left unset when the proto
            // names none.
            if (liquibase.getDbmsCount() > 0) {
                List<DBMS> dbmsList = new ArrayList<>();
                for (hope.proto.persistence.DBMS dbms : liquibase.getDbmsList()) {
                    if (dbms != hope.proto.persistence.DBMS.UNRECOGNIZED) {
                        dbmsList.add(DBMS.valueOf(dbms.name()));
                    }
                }
                customizer.setDbms(dbmsList);
            }

            // An entry with no sql strings at all throws. An entry whose strings are all empty
            // still passes, with an empty sql list.
            if (liquibase.getSqlCount() > 0) {
                List<String> sqlList = new ArrayList<>();
                for (final String sql : liquibase.getSqlList()) {
                    if (notEmpty(sql)) {
                        sqlList.add(sql);
                    }
                }

                customizer.setSql(sqlList);
                customizers.add(customizer);
            } else {
                throw new WireException("Liquibase sql is empty, either defined in proto or remove it:  " + tableName);
            }
        }
        // Customizers keep proto order, which the check above has made non-decreasing by version.
        runTimeTable.setLiquibase(customizers);
    }

    private void processViews(final List<View> views, final Table runTimeTable) {
        for (final View view : views) {
            // Each proto view is converted by CriteriaHelper and attached in proto order.
            var runtimeView = CriteriaHelper.INSTANCE.doProcessView(view);
            runTimeTable.addView(runtimeView);
        }
    }

    private void processIndex(final hope.proto.persistence.Table table, final Table runTimeTable, final String tableName) {
        for (final Index idx : table.getIndexesList()) {
            // An index with no columns is skipped without any error.
            if (idx.getColumnListCount() <= 0) {
                continue;
            }

            hope.common.persistence.Index runTimeIndex = new hope.common.persistence.Index();
            runTimeIndex.setName(idx.getName()).setTable(idx.getTable());

            UnwrapHelper.unWrapperBoolean(idx.getUnique(), runTimeIndex::setUnique);


            List<String> converterColumnList = new ArrayList<>();

            // Each name goes through getTableColumn so that implicit wired columns can be indexed.
            // The stored value is the resolved column's own name, which may be spelled differently
            // from the name given. An unknown name throws, and the message lists the columns the
            // table has.
            for (final String given : idx.getColumnListList()) {
                var rc = getTableColumn(runTimeTable, given,
                        Project.getInstance().getPersistence().getIdentifyType(),
                        Project.getInstance().getPersistence().getTenantType());
                if (rc == null) {
                    throw new IllegalStateException("Index Column [" + given + "] not found in table [" + tableName + "]  current has : " + runTimeTable.getColumns().keySet());
                }
                converterColumnList.add(rc.getName());
            }


            runTimeIndex.setColumnList(converterColumnList);


            String indexName = idx.getName();

            // A generated name joins the table and the resolved columns. For example, table
            // ORDER_ITEM with columns ORDER_ID and SKU gives IDX_ORDER_ITEM_ORDER_ID_SKU.
            if (isEmpty(indexName)) {
                String columnPart = String.join("_", converterColumnList);
                indexName = "IDX_" + tableName + "_" + columnPart;
            }
            runTimeIndex.setName(indexName);

            if (notEmpty(idx.getTable())) {
                runTimeIndex.setTable(idx.getTable());
            }

            // Set.add returns false for a name already seen, so a duplicate throws before the
            // index is attached.
            if (!indices.add(indexName)) {
                throw new IllegalStateException("Index Name duplicated  " + indexName + "  current table " + tableName);
            }

            runTimeTable.addIndex(runTimeIndex);
        }
    }

    private void processUniqueConstraint(final hope.proto.persistence.Table table, final Table runTimeTable, final String tableName) {
        for (final UniqueConstraint uc : table.getUniqueConstraintsList()) {
            // Follows the same steps as processIndex, with constraints that list no columns
            // skipped.
            if (uc.getColumnListCount() <= 0) {
                continue;
            }

            hope.common.persistence.UniqueConstraint runTimeUniqueConstraint = new hope.common.persistence.UniqueConstraint();
            runTimeUniqueConstraint.setName(uc.getName()).setTable(uc.getTable());

            List<String> converterColumnList = new ArrayList<>();

            // Column names resolve as for indexes, including implicit wired columns, and any
            // unresolved name throws.
            for (final String given : uc.getColumnListList()) {
                var rc = getTableColumn(runTimeTable, given,
                        Project.getInstance().getPersistence().getIdentifyType(),
                        Project.getInstance().getPersistence().getTenantType());
                if (rc == null) {
                    throw new IllegalStateException("UniqueConstraint Column [" + given + "] not found in table [" + tableName + "] current has : " + runTimeTable.getColumns().keySet());
                }
                converterColumnList.add(rc.getName());
            }

            runTimeUniqueConstraint.setColumnList(converterColumnList);


            String uniqueConstraintName = uc.getName();

            // A generated name uses the UK_ prefix. For example, table USER with column EMAIL
            // gives UK_USER_EMAIL.
            if (isEmpty(uniqueConstraintName)) {
                String columnPart = String.join("_", converterColumnList);
                uniqueConstraintName = "UK_" + tableName + "_" + columnPart;
            }
            runTimeUniqueConstraint.setName(uniqueConstraintName);

            if (notEmpty(uc.getTable())) {
                runTimeUniqueConstraint.setTable(uc.getTable());
            }

            // Checked against the separate uniques set, which spans every table this instance has
            // processed.
            if (!uniques.add(uniqueConstraintName)) {
                throw new IllegalStateException("UniqueConstraint Name duplicated  " + uniqueConstraintName + "  current table " + tableName);
            }

            runTimeTable.addUniqueConstraint(runTimeUniqueConstraint);
        }
    }

    @Override
    public List<Violation> violations() {
        return violations;
    }
}

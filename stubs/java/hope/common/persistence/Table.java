// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

import hope.common.persistence.criteria.View;
import hope.common.persistence.liquibase.LiquibaseCustomizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A table of an entity; columns are kept by column name, in the order they were added. */
public class Table {
    private String clz;
    private String name;
    private boolean manually;
    private String description;
    private String catalog;
    private String schema;
    private String protoFrom;
    private String protoEntity;
    private boolean deprecated;
    private List<Wire> wires;
    private Map<String, Column> columns = new LinkedHashMap<>();
    private List<View> views;
    private List<Index> indexes;
    private List<UniqueConstraint> uniqueConstraints;
    private List<LiquibaseCustomizer> liquibase;

    public String getClz() {
        return clz;
    }

    public Table setClz(String clz) {
        this.clz = clz;
        return this;
    }

    public String getName() {
        return name;
    }

    public Table setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isManually() {
        return manually;
    }

    public Table setManually(boolean manually) {
        this.manually = manually;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Table setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCatalog() {
        return catalog;
    }

    public Table setCatalog(String catalog) {
        this.catalog = catalog;
        return this;
    }

    public String getSchema() {
        return schema;
    }

    public Table setSchema(String schema) {
        this.schema = schema;
        return this;
    }

    public String getProtoFrom() {
        return protoFrom;
    }

    public Table setProtoFrom(String protoFrom) {
        this.protoFrom = protoFrom;
        return this;
    }

    public String getProtoEntity() {
        return protoEntity;
    }

    public Table setProtoEntity(String protoEntity) {
        this.protoEntity = protoEntity;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public Table setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public List<Wire> getWires() {
        return wires;
    }

    public void setWires(List<Wire> wires) {
        this.wires = wires;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.put(column.getName(), column);
    }

    /** The column whose column name or field name equals the given name, ignoring case; null if none. */
    public Column getColumn(String name) {
        for (Column column : columns.values()) {
            if (name.equalsIgnoreCase(column.getName()) || name.equalsIgnoreCase(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }

    public List<View> getViews() {
        return views;
    }

    public void addView(View view) {
        if (views == null) {
            views = new ArrayList<>();
        }
        views.add(view);
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void addIndex(Index index) {
        if (indexes == null) {
            indexes = new ArrayList<>();
        }
        indexes.add(index);
    }

    public List<UniqueConstraint> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public void addUniqueConstraint(UniqueConstraint uniqueConstraint) {
        if (uniqueConstraints == null) {
            uniqueConstraints = new ArrayList<>();
        }
        uniqueConstraints.add(uniqueConstraint);
    }

    public List<LiquibaseCustomizer> getLiquibase() {
        return liquibase;
    }

    public void setLiquibase(List<LiquibaseCustomizer> liquibase) {
        this.liquibase = liquibase;
    }
}

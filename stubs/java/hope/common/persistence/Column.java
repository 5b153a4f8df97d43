// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

/** A column of a table; nullable, insertable and updatable default to true. */
public class Column {
    private String clz;
    private String name;
    private String fieldName;
    private String description;
    private boolean manually;
    private boolean deprecated;
    private boolean plural;
    private boolean enumColumn;
    private EnumType enumType;
    private boolean id;
    private GeneratedValue generatedValue;
    private boolean nullable = true;
    private boolean unique;
    private boolean insertable = true;
    private boolean updatable = true;
    private boolean searchable;
    private boolean sortable;
    private boolean transientColumn;
    private String columnDefinition;
    private Integer length;
    private Integer precision;
    private Integer scale;
    private String defaultValue;
    private Types type;

    public String getClz() {
        return clz;
    }

    public Column setClz(String clz) {
        this.clz = clz;
        return this;
    }

    public String getName() {
        return name;
    }

    public Column setName(String name) {
        this.name = name;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Column setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Column setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isManually() {
        return manually;
    }

    public Column setManually(boolean manually) {
        this.manually = manually;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public Column setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public boolean isPlural() {
        return plural;
    }

    public Column setPlural(boolean plural) {
        this.plural = plural;
        return this;
    }

    public boolean isEnumColumn() {
        return enumColumn;
    }

    public Column setEnumColumn(boolean enumColumn) {
        this.enumColumn = enumColumn;
        return this;
    }

    public EnumType getEnumType() {
        return enumType;
    }

    public Column setEnumType(EnumType enumType) {
        this.enumType = enumType;
        return this;
    }

    public boolean isId() {
        return id;
    }

    public Column setId(boolean id) {
        this.id = id;
        return this;
    }

    public GeneratedValue getGeneratedValue() {
        return generatedValue;
    }

    public Column setGeneratedValue(GeneratedValue generatedValue) {
        this.generatedValue = generatedValue;
        return this;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Column setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public Column setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public boolean isInsertable() {
        return insertable;
    }

    public Column setInsertable(boolean insertable) {
        this.insertable = insertable;
        return this;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public Column setUpdatable(boolean updatable) {
        this.updatable = updatable;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public Column setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public boolean isSortable() {
        return sortable;
    }

    public Column setSortable(boolean sortable) {
        this.sortable = sortable;
        return this;
    }

    public boolean isTransient() {
        return transientColumn;
    }

    public Column setTransient(boolean transientColumn) {
        this.transientColumn = transientColumn;
        return this;
    }

    public String getColumnDefinition() {
        return columnDefinition;
    }

    public Column setColumnDefinition(String columnDefinition) {
        this.columnDefinition = columnDefinition;
        return this;
    }

    public Integer getLength() {
        return length;
    }

    public Column setLength(Integer length) {
        this.length = length;
        return this;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Column setPrecision(Integer precision) {
        this.precision = precision;
        return this;
    }

    public Integer getScale() {
        return scale;
    }

    public Column setScale(Integer scale) {
        this.scale = scale;
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Column setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Types getType() {
        return type;
    }

    public Column setType(Types type) {
        this.type = type;
        return this;
    }
}

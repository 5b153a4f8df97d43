// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.project;

public class ProjectPersistence {

    /** Used when neither input names a persistence: ids and tenant ids are longs. */
    public static final ProjectPersistence DEFAULT = new ProjectPersistence();

    static {
        DEFAULT.setIdentifyType(Type.LONG);
        DEFAULT.setTenantType(Type.LONG);
    }

    /** Java type and JDBC type (a hope.common.persistence.Types name) of an id column. */
    public enum Type {
        LONG("java.lang.Long", "BIGINT"),
        INTEGER("java.lang.Integer", "INTEGER"),
        STRING("java.lang.String", "VARCHAR");

        private final String clz;
        private final String jdbcType;

        Type(String clz, String jdbcType) {
            this.clz = clz;
            this.jdbcType = jdbcType;
        }

        public String clz() {
            return clz;
        }

        public String jdbcType() {
            return jdbcType;
        }
    }

    public enum Format {
        SNAKE_CASE,
        CAMEL_CASE
    }

    public enum Upper {
        UPPER,
        LOWER
    }

    private Type identifyType;
    private Type tenantType;
    private Format format;
    private Upper upper;

    public Type getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(Type identifyType) {
        this.identifyType = identifyType;
    }

    public Type getTenantType() {
        return tenantType;
    }

    public void setTenantType(Type tenantType) {
        this.tenantType = tenantType;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public Upper getUpper() {
        return upper;
    }

    public void setUpper(Upper upper) {
        this.upper = upper;
    }
}

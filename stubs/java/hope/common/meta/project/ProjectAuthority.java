// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.project;

public class ProjectAuthority {
    private String enumClass;
    private long codePrefix;

    public String getEnumClass() {
        return enumClass;
    }

    public void setEnumClass(String enumClass) {
        this.enumClass = enumClass;
    }

    public long getCodePrefix() {
        return codePrefix;
    }

    public void setCodePrefix(long codePrefix) {
        this.codePrefix = codePrefix;
    }
}

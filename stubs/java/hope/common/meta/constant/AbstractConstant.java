// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant;

/** What a dictionary, an error set and the authority set have in common; each subclass sets these fluently. */
public abstract class AbstractConstant {
    protected String name;
    protected String javaClass;
    protected String description;
    protected boolean deprecated;

    public String getName() {
        return name;
    }

    public String getJavaClass() {
        return javaClass;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDeprecated() {
        return deprecated;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.authority;

public class Item {
    private String name;
    private String expression;
    private boolean deprecated;
    private int code;
    private String description;

    public String getName() {
        return name;
    }

    public Item setName(String name) {
        this.name = name;
        return this;
    }

    public String getExpression() {
        return expression;
    }

    public Item setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public Item setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public int getCode() {
        return code;
    }

    public Item setCode(int code) {
        this.code = code;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Item setDescription(String description) {
        this.description = description;
        return this;
    }
}

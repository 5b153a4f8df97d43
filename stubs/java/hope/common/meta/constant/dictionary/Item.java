// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.dictionary;

public class Item {
    private String title;
    private int code;
    private String description;
    private String description2;
    private boolean deprecated;

    public String getTitle() {
        return title;
    }

    public Item setTitle(String title) {
        this.title = title;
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

    public String getDescription2() {
        return description2;
    }

    public Item setDescription2(String description2) {
        this.description2 = description2;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public Item setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }
}

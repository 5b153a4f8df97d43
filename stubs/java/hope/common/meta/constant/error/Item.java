// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.error;

public class Item {
    private int code;
    private String title;
    private String description;
    private String description2;
    private boolean deprecated;
    private String phase;
    private String severity;
    private String tips;
    private String httpStatus;

    public int getCode() {
        return code;
    }

    public Item setCode(int code) {
        this.code = code;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Item setTitle(String title) {
        this.title = title;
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

    public String getPhase() {
        return phase;
    }

    public Item setPhase(String phase) {
        this.phase = phase;
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public Item setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public String getTips() {
        return tips;
    }

    public Item setTips(String tips) {
        this.tips = tips;
        return this;
    }

    public String getHttpStatus() {
        return httpStatus;
    }

    public Item setHttpStatus(String httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    @Override
    public String toString() {
        return "Item{code=" + code + ", title=" + title + ", description=" + description + "}";
    }
}

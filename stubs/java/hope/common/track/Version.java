// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.track;

public class Version {
    private String version;
    private String createdTimestamp;
    private String updateTimestamp;

    public String getVersion() {
        return version;
    }

    public Version setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public Version setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
        return this;
    }

    public String getUpdateTimestamp() {
        return updateTimestamp;
    }

    public Version setUpdateTimestamp(String updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
        return this;
    }
}

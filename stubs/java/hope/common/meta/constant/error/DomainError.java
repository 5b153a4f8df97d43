// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.error;

import java.util.ArrayList;
import java.util.List;

/** All error sets of a domain, written to hope-domain-errors.json. */
public class DomainError {
    private String domain;
    private String version;
    private String lastBuildTime;
    private List<Error> errors = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public DomainError setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DomainError setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getLastBuildTime() {
        return lastBuildTime;
    }

    public DomainError setLastBuildTime(String lastBuildTime) {
        this.lastBuildTime = lastBuildTime;
        return this;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public DomainError addError(Error error) {
        errors.add(error);
        return this;
    }
}

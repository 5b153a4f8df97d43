// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.dictionary;

import java.util.ArrayList;
import java.util.List;

/** All dictionaries (enums) of a domain, written to hope-domain-dictionaries.json. */
public class DomainDictionary {
    private String domain;
    private String version;
    private String lastBuildTime;
    private List<Dictionary> dictionaries = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public DomainDictionary setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DomainDictionary setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getLastBuildTime() {
        return lastBuildTime;
    }

    public DomainDictionary setLastBuildTime(String lastBuildTime) {
        this.lastBuildTime = lastBuildTime;
        return this;
    }

    public List<Dictionary> getDictionaries() {
        return dictionaries;
    }

    public DomainDictionary addDictionary(Dictionary dictionary) {
        dictionaries.add(dictionary);
        return this;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.authority;

import hope.common.meta.constant.AbstractConstant;

import java.util.ArrayList;
import java.util.List;

/** The authority enum of a domain, written to hope-domain-authorities.json. */
public class DomainAuthority extends AbstractConstant {
    private String domain;
    private String version;
    private String lastBuildTime;
    private long codeOffset;
    private List<Item> items = new ArrayList<>();

    public DomainAuthority setName(String name) {
        this.name = name;
        return this;
    }

    public DomainAuthority setJavaClass(String javaClass) {
        this.javaClass = javaClass;
        return this;
    }

    public DomainAuthority setDescription(String description) {
        this.description = description;
        return this;
    }

    public DomainAuthority setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public DomainAuthority setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DomainAuthority setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getLastBuildTime() {
        return lastBuildTime;
    }

    public DomainAuthority setLastBuildTime(String lastBuildTime) {
        this.lastBuildTime = lastBuildTime;
        return this;
    }

    public long getCodeOffset() {
        return codeOffset;
    }

    public DomainAuthority setCodeOffset(long codeOffset) {
        this.codeOffset = codeOffset;
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    public DomainAuthority addItem(Item item) {
        items.add(item);
        return this;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.error;

import hope.common.meta.constant.AbstractConstant;

import java.util.ArrayList;
import java.util.List;

public class Error extends AbstractConstant {
    private String domain;
    private List<Item> items = new ArrayList<>();

    public Error setName(String name) {
        this.name = name;
        return this;
    }

    public Error setJavaClass(String javaClass) {
        this.javaClass = javaClass;
        return this;
    }

    public Error setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public Error setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Error setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    public Error addItem(Item item) {
        items.add(item);
        return this;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.constant.dictionary;

import hope.common.meta.constant.AbstractConstant;

import java.util.ArrayList;
import java.util.List;

public class Dictionary extends AbstractConstant {
    private List<Item> items = new ArrayList<>();

    public Dictionary setName(String name) {
        this.name = name;
        return this;
    }

    public Dictionary setJavaClass(String javaClass) {
        this.javaClass = javaClass;
        return this;
    }

    public Dictionary setDescription(String description) {
        this.description = description;
        return this;
    }

    public Dictionary setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    public Dictionary addItem(Item item) {
        items.add(item);
        return this;
    }
}

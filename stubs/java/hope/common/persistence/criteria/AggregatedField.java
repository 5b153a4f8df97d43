// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.criteria;

import java.util.List;

public class AggregatedField {
    private List<EntityField> fields;
    private String alias;
    private AggregatedType type;

    public List<EntityField> getFields() {
        return fields;
    }

    public void setFields(List<EntityField> fields) {
        this.fields = fields;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public AggregatedType getType() {
        return type;
    }

    public void setType(AggregatedType type) {
        this.type = type;
    }
}

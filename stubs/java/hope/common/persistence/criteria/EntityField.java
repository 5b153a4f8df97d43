// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.criteria;

/** A field of an entity; no entity means the view's own entity. */
public class EntityField {
    private String entity;
    private String field;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}

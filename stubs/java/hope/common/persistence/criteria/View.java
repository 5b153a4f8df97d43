// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.criteria;

import java.util.List;

/** A named selection of an entity's columns. */
public class View {
    private String name;
    private String description;
    private String view;
    private List<String> includes;
    private List<String> excludes;
    private List<AggregatedField> aggregatedFields;
    private List<ReferenceView> references;

    public String getName() {
        return name;
    }

    public View setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public View setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getView() {
        return view;
    }

    public View setView(String view) {
        this.view = view;
        return this;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    public List<AggregatedField> getAggregatedFields() {
        return aggregatedFields;
    }

    public void setAggregatedFields(List<AggregatedField> aggregatedFields) {
        this.aggregatedFields = aggregatedFields;
    }

    public List<ReferenceView> getReferences() {
        return references;
    }

    public void setReferences(List<ReferenceView> references) {
        this.references = references;
    }
}

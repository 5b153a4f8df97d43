// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.criteria;

import java.util.List;

/** A view of another entity joined into a view. */
public class ReferenceView {
    private String entity;
    private String view;
    private String leftField;
    private String rightField;
    private JoinType joinType;
    private List<String> includes;
    private List<String> excludes;

    public String getEntity() {
        return entity;
    }

    public ReferenceView setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public String getView() {
        return view;
    }

    public ReferenceView setView(String view) {
        this.view = view;
        return this;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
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
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

import java.util.List;

public class Index {
    private String name;
    private String table;
    private Boolean unique;
    private List<String> columnList;

    public String getName() {
        return name;
    }

    public Index setName(String name) {
        this.name = name;
        return this;
    }

    public String getTable() {
        return table;
    }

    public Index setTable(String table) {
        this.table = table;
        return this;
    }

    public Boolean getUnique() {
        return unique;
    }

    public Index setUnique(Boolean unique) {
        this.unique = unique;
        return this;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public Index setColumnList(List<String> columnList) {
        this.columnList = columnList;
        return this;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

import java.util.List;

public class UniqueConstraint {
    private String name;
    private String table;
    private List<String> columnList;

    public String getName() {
        return name;
    }

    public UniqueConstraint setName(String name) {
        this.name = name;
        return this;
    }

    public String getTable() {
        return table;
    }

    public UniqueConstraint setTable(String table) {
        this.table = table;
        return this;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public UniqueConstraint setColumnList(List<String> columnList) {
        this.columnList = columnList;
        return this;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.service.persistence;

import hope.common.persistence.Table;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tables of a domain, by table name. */
public class PersistenceContext {
    private Map<String, Table> tables = new LinkedHashMap<>();

    public Map<String, Table> getTables() {
        return tables;
    }

    public void setTables(Map<String, Table> tables) {
        this.tables = tables;
    }

    public void addTable(Table table) {
        tables.put(table.getName(), table);
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.liquibase;

import java.util.List;

/** A hand-written liquibase change set of a table. */
public class LiquibaseCustomizer {
    private int version;
    private String comment;
    private boolean negative;
    private List<DBMS> dbms;
    private List<String> sql;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public List<DBMS> getDbms() {
        return dbms;
    }

    public void setDbms(List<DBMS> dbms) {
        this.dbms = dbms;
    }

    public List<String> getSql() {
        return sql;
    }

    public void setSql(List<String> sql) {
        this.sql = sql;
    }
}

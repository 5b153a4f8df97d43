// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence.liquibase;

/** Databases a liquibase change set can be limited to. */
public enum DBMS {
    MYSQL,
    MARIADB,
    POSTGRESQL,
    ORACLE,
    MSSQL,
    H2
}

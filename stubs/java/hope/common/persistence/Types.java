// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

/** SQL column types. */
public enum Types {
    TINYINT,
    SMALLINT,
    INTEGER,
    BIGINT,
    FLOAT,
    DOUBLE,
    DECIMAL,
    VARCHAR,
    DATE,
    TIME,
    TIMESTAMP
}

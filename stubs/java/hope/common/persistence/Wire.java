// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.persistence;

/** The standard column groups a table is wired with. */
public enum Wire {
    NONE,
    ALL,
    VERSIONABLE,
    TENANTABLE,
    DELETABLE,
    AUDITABLE,
    IDENTIFIABLE
}

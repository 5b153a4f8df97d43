package hope.proto.wire.scanner;

/**
 * Kinds a proto file can be tagged with; NA is the value a collector starts with.
 */
public enum MetaType {

    NA,
    FILE,
    ENUM,
    ERROR,
    API,
    BEAN,
    ENTITY,
    VIEW
    ;


}

package hope.proto.wire.validation;

public class Package {

    public static Wrapper protoPkgIllegal(final String file, final String comment) {
        return new Wrapper("PROTO_PKG_ILLEGAL", "proto: " + file + ", tips: " + comment);
    }

    public static Wrapper pkgNameFileNameNotMatch(final String file, final String comment) {
        return new Wrapper("PROTO_PKG_FILE_NAME_SHOULD_MATCH", "proto: " + file + ", tips: " + comment);
    }

    public static Wrapper protoFileLocationIllegal(final String file, final String comment) {
        return new Wrapper("PROTO_FILE_LOCATION_ILLEGAL", "proto: " + file + ", tips: " + comment);
    }

    /**
     * Renders as "[tag] message"; for example, protoPkgIllegal("a.proto", "x") prints
     * "[PROTO_PKG_ILLEGAL] proto: a.proto, tips: x".
     */
    public static record Wrapper(String tag, String message) implements Violation {

        @Override
        public String toString() {
            return "[" + tag + "] " + message;
        }
    }
}

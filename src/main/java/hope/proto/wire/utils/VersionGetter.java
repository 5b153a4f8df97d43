package hope.proto.wire.utils;

public enum VersionGetter {
    INSTANCE;

    private final String version;

    VersionGetter() {
        // Implementation-Version of the generator jar's manifest; "NA" when run outside a packaged jar.
        final Package pkg = VersionGetter.class.getPackage();
        final String found = pkg == null ? null : pkg.getImplementationVersion();
        this.version = found == null || found.isBlank() ? "NA" : found;
    }

    public String getVersion() {
        return version;
    }
}

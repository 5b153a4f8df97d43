/*
 * Contract for objects carrying a list of versions, with setters returning T for chaining.
 */
package hope.proto.wire.scanner.context;

import hope.proto.version.Version;

import java.util.List;

public interface VersionAware<T extends VersionAware> {

    List<Version> getVersions();

    T setVersions(final List<Version> versions);

    T addVersion(final Version version);
}

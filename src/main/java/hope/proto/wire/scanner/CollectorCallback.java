/*
 * Hook called with a collector and the violations gathered for it.
 */
package hope.proto.wire.scanner;

import hope.proto.wire.validation.Violation;

import java.util.List;

public interface CollectorCallback {

    void callback(final Collector collector, List<Violation> violationList);
}

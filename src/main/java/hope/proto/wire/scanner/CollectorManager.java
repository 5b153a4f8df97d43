/*
 * Process-wide registry that keeps one Collector per proto file name, in the order they were
 * created.
 */
package hope.proto.wire.scanner;

import hope.proto.wire.scanner.context.ProtoContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manage the collector,
 * create, assign, etc
 */
public enum CollectorManager {

    INSTANCE;

    private final Map<String, Collector> collectors = new LinkedHashMap<>();

    public Collector get(final String protoFile, final String protoPkg, final String javaPkg, final long lastModifiedTime) {
        // The first call for a file builds its ProtoContext. Later calls return that same
        // collector and ignore the package and timestamp arguments.
        return collectors.computeIfAbsent(protoFile, (s) -> {
            ProtoContext pc = new ProtoContext().setJavaPkg(javaPkg).setProtoPkg(protoPkg).setFileName(protoFile);
            pc.setSourceModifiedTimestamp(lastModifiedTime);
            return Collector.collector(pc);
        });
    }

    public Map<String, Collector> collectors() {
        // Read-only view; callers cannot add or remove collectors through it.
        return Collections.unmodifiableMap(collectors);
    }
}

/*
 * Describes one service: its class name, base path, description, source proto and its endpoints,
 * kept by path in insertion order. PathInfo entries are created on demand by getOrCreate and found
 * by path or by method name.
 */
package hope.proto.wire.kola.context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ServiceInfo {
    protected String clz;
    protected String basePath;
    protected String description;
    protected Map<String, PathInfo> allPaths = new LinkedHashMap<>();
    private String protoFrom;

    public String getDescription() {
        return description;
    }

    public ServiceInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean hasPath() {
        return !allPaths.isEmpty();
    }

    /**
     * Scans endpoints in insertion order and returns the first whose method matches, ignoring
     * case; every PathInfo needs a non-null method.
     */
    public Optional<PathInfo> getPathByMethod(final String method) {
        return allPaths.values().stream().filter(it -> it.getMethod().equalsIgnoreCase(method)).findFirst();
    }

    public Optional<PathInfo> getPathByPath(final String path) {
        return Optional.ofNullable(allPaths.get(path));
    }


    /**
     * Returns the existing entry for a path, so calling twice with "/a" yields the same PathInfo.
     */
    public PathInfo getOrCreate(final String path) {
        return allPaths.computeIfAbsent(path, s -> new PathInfo().setPath(s));
    }

    public String getClz() {
        return clz;
    }

    public ServiceInfo setClz(String clz) {
        this.clz = clz;
        return this;
    }

    public String getBasePath() {
        return basePath;
    }

    public ServiceInfo setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Returns the live map, so changes made by callers show up in later lookups.
     */
    public Map<String, PathInfo> getAllPaths() {
        return allPaths;
    }

    public ServiceInfo setAllPaths(Map<String, PathInfo> allPaths) {
        this.allPaths = allPaths;
        return this;
    }

    public String getProtoFrom() {
        return protoFrom;
    }

    public void setProtoFrom(String protoFrom) {
        this.protoFrom = protoFrom;
    }
}

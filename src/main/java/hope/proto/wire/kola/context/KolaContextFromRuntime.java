/*
 * Shared registry of ServiceInfo keyed by class name, filled by getOrCreate and read by service.
 */
package hope.proto.wire.kola.context;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum KolaContextFromRuntime {
    INSTANCE;
    /**
     * Orders longer class names first, so the most specific suffix match wins.
     */
    public static Comparator<ServiceInfo> sort = (o1, o2) -> o2.getClz().length() - o1.getClz().length();

    private final Map<String, ServiceInfo> serviceInfoMap = new HashMap<>();


    public ServiceInfo getOrCreate(final String clz) {
        return serviceInfoMap.computeIfAbsent(clz, s -> new ServiceInfo().setClz(s));
    }

    /**
     * Tries an exact key first, then any class name ending with "." + name. For example, "UserService"
     * with "a.UserService" and "a.b.UserService" yields "a.b.UserService", and never "a.AdminUserService".
     * No match returns null.
     */
    public ServiceInfo service(final String name) {
        ServiceInfo serviceInfo = serviceInfoMap.get(name);
        if (serviceInfo == null) {
            List<ServiceInfo> candidate = serviceInfoMap.values().stream().filter(it -> it.getClz().endsWith("." + name))
                    .collect(Collectors.toList());
            if (candidate == null || candidate.isEmpty()) {

            } else {
                if (candidate.size() != 1) {
                    candidate.sort(sort);
                }
                serviceInfo = candidate.get(0);
            }
        }
        return serviceInfo;
    }
}

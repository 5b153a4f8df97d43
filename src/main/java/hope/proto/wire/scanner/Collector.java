/*
 * Holds everything gathered for one proto file while code is generated: enum, pojo, RPC and entity
 * contexts, the annotation processors that fill them, JavaPoet builders for beans and enums,
 * callbacks, the file's meta type and an optional persistence context. Instances come only from
 * the collector factory, usually through CollectorManager, which keeps one per proto file. The
 * static lookup searches these contexts, and optionally the other registered collectors, to turn a
 * short or dotted type name into a JavaPoet TypeName.
 */
package hope.proto.wire.scanner;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.service.persistence.PersistenceContext;
import hope.proto.wire.poet.api.ApiCollectorBuilder;
import hope.proto.wire.poet.writer.AbstractWriter;
import hope.proto.wire.scanner.annotation.EnumAnnotationProcessor;
import hope.proto.wire.scanner.annotation.PojoAnnotationProcessor;
import hope.proto.wire.scanner.annotation.RPCAnnotationProcessor;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EntityContext;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.JavaPkgAndNameAware;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.ProtoContext;
import hope.proto.wire.scanner.context.RpcContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Collector {


    /**
     * Callbacks receive the collector and a violation list; this class only stores them, in the
     * order they were registered.
     */
    protected final List<CollectorCallback> collectorCallbackList = new ArrayList<>();

    final EnumContext enumContext = new EnumContext();
    /**
     * Each processor gets this collector while it is still being constructed. Field initializers
     * run in textual order, so the matching context above already exists at that point.
     */
    final EnumAnnotationProcessor enumAnnotationProcessor = new EnumAnnotationProcessor(this);

    final PojoContext pojoContext = new PojoContext();
    final PojoAnnotationProcessor pojoAnnotationProcessor = new PojoAnnotationProcessor(this);


    final RpcContext rpcContext = new RpcContext();
    final RPCAnnotationProcessor rpcAnnotationProcessor = new RPCAnnotationProcessor(this);


    final EntityContext entityContext = new EntityContext();


    /**
     * Stays NA until setFileMetaType is called.
     */
    protected MetaType fileMetaType = MetaType.NA;

    /**
     * {@link ApiCollectorBuilder}
     */
    protected ApiCollectorBuilder builder = null;
    /**
     * persistence context, only available on persistence proto
     */
    protected PersistenceContext persistenceContext = null;

    protected Map<ClassName, TypeSpec.Builder> beanBuilderMap = new HashMap<>();

    protected Map<ClassName, TypeSpec.Builder> enumBuilderMap = new HashMap<>();

    protected ProtoContext protoContext;


    /**
     * Private, so instances are made only through collector(ProtoContext), which attaches the
     * proto context.
     */
    private Collector() {
    }

    /**
     * search in runtime
     */
    public static TypeName matchClassOrEnumOfRuntime(String fuzzyName, Collector primaryCollector) {
        return matchClassOrEnumOfRuntime(fuzzyName, primaryCollector, false);
    }

    /**
     * Matches a class or enum by simple or package-qualified name, optionally
     * falling back to the other collectors.
     */
    public static TypeName matchClassOrEnumOfRuntime(String fuzzyName, Collector primaryCollector, boolean checkOthers) {
        // Example: "a.b.Foo" gives lastDotIndex 3, simple name "Foo" and package hint "a.b". A
        // plain "Foo" gives -1 and is used whole.
        int lastDotIndex = fuzzyName.lastIndexOf('.');
        String possibleName = lastDotIndex >= 0 ?
                fuzzyName.substring(lastDotIndex + 1) :
                fuzzyName;

        Map<ContextKey, PojoContext.ClassMeta> allClz = primaryCollector.pojoContext.getClzMap();
        List<JavaPkgAndNameAware> allCandidates = new ArrayList<>();

        if (allClz != null) {
            allClz.forEach((k, v) -> {
                if (v.getName().equals(possibleName)) {
                    allCandidates.add(v);
                }
            });
        }

        // Enums are searched only when no pojo class matched the simple name, so a class hides an
        // enum of the same name.
        if (allCandidates.isEmpty()) {
            Map<ContextKey, EnumContext.EnumMeta> allEnums = primaryCollector.enumContext.getAllEnums();
            allEnums.forEach((k, v) -> {
                if (v.getName().equals(possibleName))
                    allCandidates.add(v);
            });
        }

        JavaPkgAndNameAware one = null;
        if (allCandidates.size() == 1) {
            one = allCandidates.get(0);
        } else if (allCandidates.size() > 1) {
            // With several candidates and a dotted name, the first candidate whose Java package
            // ends with the hint wins; for example, hint "b" matches "x.a.b". If no package ends
            // with the hint, one stays null.
            if (lastDotIndex > 0) {
                String possiblePkg = fuzzyName.substring(0, lastDotIndex);
                for (JavaPkgAndNameAware each : allCandidates) {
                    String pkg = each.getJavaPkg();
                    if (pkg.endsWith(possiblePkg)) {
                        one = each;
                        break;
                    }
                }
            } else {
                // Otherwise, including names whose dot sits at index 0, the first candidate in map
                // iteration order is taken.
                one = allCandidates.get(0);
            }

        }

        if (one != null) {
            return AbstractWriter.standardWay(one.getJavaPkg() + "." + one.getName());
        }

        if (checkOthers) {
            // The other collectors are searched with checkOthers false, so the search goes at most
            // one level deep and never comes back here. The first non-null match in registry order
            // is returned.
            for (Collector collector : CollectorManager.INSTANCE.collectors().values()) {
                if (collector != primaryCollector) {
                    TypeName typeName = matchClassOrEnumOfRuntime(fuzzyName, collector, false);
                    if (typeName != null) {
                        return typeName;

                    }
                }
            }
        }

        // Null means no searched collector knew the name, and callers must handle that.
        return null;
    }

    /**
     * The proto context is the only state set here beyond the field defaults.
     */
    public static final Collector collector(ProtoContext protoCtx) {
        Collector collector = new Collector();
        collector.protoContext = protoCtx;
        return collector;
    }

    public List<CollectorCallback> getCollectorCallbackList() {
        return collectorCallbackList;
    }

    public void addCollectorCallback(CollectorCallback callback) {
        collectorCallbackList.add(callback);
    }

    /**
     * A later builder for the same ClassName replaces the earlier one.
     */
    public Collector addBeanBuilder(ClassName clz, TypeSpec.Builder builder) {
        beanBuilderMap.put(clz, builder);
        return this;
    }

    public Collector addEnumBuilder(ClassName clz, TypeSpec.Builder builder) {
        enumBuilderMap.put(clz, builder);
        return this;
    }

    public Collector addErrorBuilder(ClassName clz, TypeSpec.Builder builder) {
        enumBuilderMap.put(clz, builder);
        return this;
    }


    public Map<ClassName, TypeSpec.Builder> getBeanBuilderMap() {
        return beanBuilderMap;
    }

    public Map<ClassName, TypeSpec.Builder> getEnumBuilderMap() {
        return enumBuilderMap;
    }

    public ApiCollectorBuilder getBuilder() {
        // Fetched lazily from ApiCollectorBuilder.getInstance() on first access, so the field
        // stays null until then.
        if (builder == null) {
            builder = ApiCollectorBuilder.getInstance();
        }
        return builder;
    }

    public ProtoContext getProtoContext() {
        return protoContext;
    }

    public Collector setProtoContext(ProtoContext protoContext) {
        this.protoContext = protoContext;
        return this;
    }

    public EnumContext getEnumContext() {
        return enumContext;
    }

    public EnumAnnotationProcessor getEnumAnnotationProcessor() {
        return enumAnnotationProcessor;
    }

    public PojoContext getPojoContext() {
        return pojoContext;
    }

    public PojoAnnotationProcessor getPojoAnnotationProcessor() {
        return pojoAnnotationProcessor;
    }

    public RpcContext getRpcContext() {
        return rpcContext;
    }

    public RPCAnnotationProcessor getRpcAnnotationProcessor() {
        return rpcAnnotationProcessor;
    }

    public MetaType getFileMetaType() {
        return fileMetaType;
    }

    public Collector setFileMetaType(MetaType fileMetaType) {
        this.fileMetaType = fileMetaType;
        return this;
    }

    public EntityContext getEntityContext() {
        return entityContext;
    }

    public PersistenceContext getPersistenceContext() {
        return persistenceContext;
    }

    public Collector setPersistenceContext(PersistenceContext persistenceContext) {
        this.persistenceContext = persistenceContext;
        return this;
    }
}

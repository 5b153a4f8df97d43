/*
 * Registers each API service described in the collector's rpc context with the api collector
 * builder, and generates no type here itself. The context's tags are pushed to the builder first.
 * Services are handled in name order. Non-API entries and services with no operations are skipped.
 * Each service passes its meta, simple class name, package, strict flag and proto file name to
 * registerServiceInfo.
 */
package hope.proto.wire.poet.writer;

import com.squareup.javapoet.ClassName;

import hope.common.meta.project.Project;
import hope.proto.wire.poet.api.ApiCollectorBuilder;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.ProtoContext;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ServiceWriter extends AbstractWriter {
    @Override
    public void process(Collector collector) {
        final Project project = Project.getInstance();
        final RpcContext rpcContext = collector.getRpcContext();
        final boolean restrict = project.getWire().isStrict();
        final ProtoContext context=collector.getProtoContext();
        // A proto without services returns before any tags are pushed.
        if (rpcContext.empty()) {
            if (Helper.isDebugEnable(logger)) {
                logger.warn("PROTO_EMPTY_OF_RPC {}", collector.getProtoContext().getFileName());
            }
            return;
        } else if (Helper.isDebugEnable(logger)) {
            logger.warn("RPC_PROTO_HAS_SERVICE {} - {}", collector.getProtoContext().getFileName(), rpcContext.getRpcMap().keySet());
        }

        final ApiCollectorBuilder builder = collector.getBuilder();
        final Map<ContextKey, RpcContext.Rpc> rpcMap = rpcContext.getRpcMap();
        final List<Tag> tags = rpcContext.getTags();
        //push to Api Collector builder
        if (notEmpty(tags)) {
            builder.addTags(tags);
        }

        List<Map.Entry<ContextKey, RpcContext.Rpc>> entries = new ArrayList<>(rpcMap.entrySet());
        try {
            // Sorting gives a stable registration order; if it fails, the failure is logged and
            // map order is used.
            entries.sort(Comparator.comparing(entry -> entry.getKey().getName()));
        } catch (Throwable th) {
            logger.warn("FAIL_SORT_SVC", th);
        }


        entries.forEach(row -> {
            final ContextKey key = row.getKey();
            final RpcContext.Rpc meta = row.getValue();
            if (MetaType.API != key.getType()) {
                logger.warn("NOT_API_PROTO {} this API proto {}", key.getType(), key.getName());
                return;
            }
            // A service with no operations is logged as an error and skipped, and the remaining
            // services still register.
            if (meta.empty()) {
                logger.error("NO_OPERATION_ITEMS proto: {}  service: {}", context.getFileName(), key.getName());
                return;
            }
            // The class name uses the same naming strategy as the beans, but only its simple name
            // and package are passed on.
            final ClassName beanType = Helper.giveMeClassName(meta.getJavaPkg(), meta.getName(), classNameStrategy);
            builder.registerServiceInfo(meta, beanType.simpleName(), beanType.packageName(), restrict, collector.getProtoContext().getFileName());
        });
    }
}

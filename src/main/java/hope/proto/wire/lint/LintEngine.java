/*
 * Runs configured naming and description lint rules over scanned proto metadata and keeps the
 * violations found. The single INSTANCE reads .apihuglint.properties from the project builder
 * directory once, when the enum is initialized, and fixes which of the message, entity, enum and
 * service checks are active. lint then hands each active category's scanned map to its verifier,
 * together with the shared ProtoContext, and appends the results to one list. passed compares the
 * total with the configured limit.
 */
package hope.proto.wire.lint;

import hope.common.meta.project.Project;
import hope.proto.wire.lint.inernal.EntityMetaVerify;
import hope.proto.wire.lint.inernal.EnumMetaVerify;
import hope.proto.wire.lint.inernal.MessageMetaVerify;
import hope.proto.wire.lint.inernal.ServiceMetaVerify;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.context.EntityContext;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.ProtoContext;
import hope.proto.wire.scanner.context.RpcContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public enum LintEngine {
    INSTANCE;

    /**
     * Fixed at construction. If the file is missing or unreadable, or loading it throws an
     * IOException, every flag stays false and lint does nothing.
     */
    private final boolean hasSet;
    private final boolean hasMsg;
    private final boolean hasEntity;
    private final boolean hasService;
    private final boolean hasEum;
    /**
     * Nothing in this enum clears the list, so repeated lint calls add to earlier results.
     * getViolations returns this same mutable list.
     */
    private final List<LintViolation> violations = new ArrayList<>();
    LintRules rules;

    LintEngine() {
        Path lintConfig = Paths.get(
                Project.getInstance().getBuilder().getDir(),
                ".apihuglint.properties"
        );
        File file = lintConfig.toFile();
        // Locals gather the flags because final fields must be definitely assigned exactly once,
        // which the try/catch below would not allow. They are copied to the fields at the end.
        boolean _hasSet = false;
        boolean _hasMsg = false;
        boolean _hasEntity = false;
        boolean _hasService = false;
        boolean _hasEum = false;
        if (file.exists() && file.canRead()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader);
                rules = LintHelper.buildFromProperties(properties);
                _hasSet = rules.hasSet();
                _hasMsg = rules.message != null && rules.message.hasSet();
                _hasEntity = rules.entity != null && rules.entity.hasSet();
                _hasService = rules.service != null && rules.service.hasSet();
                _hasEum = rules.eum != null && rules.eum.hasSet();
            } catch (IOException e) {
                LoggerFactory.getLogger(LintEngine.class).warn("fail parse {}", file.getAbsoluteFile(), e);
            }
        } else {
            LoggerFactory.getLogger(LintEngine.class).warn("no api lint {}", file.getAbsoluteFile());
        }
        hasSet = _hasSet;
        hasEntity = _hasEntity;
        hasMsg = _hasMsg;
        hasEum = _hasEum;
        hasService = _hasService;
    }

    public void lint(final Collector collector) {
        // Any Throwable from a verifier is logged and ends the run. Later categories are then
        // skipped, while violations already added remain.
        try {
            if (!hasSet) {
                return;
            }
            // Categories run in a fixed order: message, entity, enum, service.
            if (hasMsg) {
                verifyMessage(collector.getPojoContext(), collector.getProtoContext());
            }
            if (hasEntity) {
                verifyEntity(collector.getEntityContext(), collector.getProtoContext());
            }
            if (hasEum) {
                verifyEum(collector.getEnumContext(), collector.getProtoContext());
            }
            if (hasService) {
                verifyService(collector.getRpcContext(), collector.getProtoContext());
            }
        } catch (Throwable throwable) {
            LoggerFactory.getLogger(LintEngine.class).warn("fail lint", throwable);
        }
    }

    private void verifyEum(EnumContext context, final ProtoContext protoContext) {
        // rules is non-null here, since hasEum can only be true after rules was built.
        EnumMetaVerify verify = new EnumMetaVerify(rules.getEum(), protoContext);
        context.getAllEnums().forEach((key, ctx) -> {
            violations.addAll(verify.verify(key, ctx));
        });
    }

    private void verifyEntity(EntityContext context, final ProtoContext protoContext) {
        EntityMetaVerify verify = new EntityMetaVerify(rules.getEntity(), protoContext);
        context.getClzMap().forEach((key, ctx) -> {
            violations.addAll(verify.verify(key, ctx));
        });
    }

    private void verifyMessage(PojoContext context, final ProtoContext protoContext) {
        MessageMetaVerify verify = new MessageMetaVerify(rules.getMessage(), protoContext);
        context.getClzMap().forEach((key, ctx) -> {
            violations.addAll(verify.verify(key, ctx));
        });
    }

    private void verifyService(RpcContext context, final ProtoContext protoContext) {
        ServiceMetaVerify verify = new ServiceMetaVerify(rules.getService(), protoContext);
        context.getRpcMap().forEach((key, ctx) -> {
            violations.addAll(verify.verify(key, ctx));
        });
    }

    public List<LintViolation> getViolations() {
        return violations;
    }

    /**
     * Example: with violation.limit 5, five violations pass and six fail. Without a usable limit,
     * or with no rules file, it always passes.
     */
    public boolean passed() {
        /// benchmark
        if (rules != null && rules.violationBenchmark != null) {
            return violations.size() <= rules.violationBenchmark;
        }
        return true;
    }

}

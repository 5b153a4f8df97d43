/*
 * Checks an RPC service, and each of its operations, against the service lint rules, and returns
 * violations of kind Service. verify checks the service name and description, then passes every
 * operation to processApis, which appends to the same list. An operation's description and
 * questions come from the swagger Operation attached to it; when there is none, the description
 * counts as unset and the question count as zero. Operation violations target Service#method.
 */
package hope.proto.wire.lint.inernal;

import com.google.protobuf.ByteString;

import hope.proto.swagger.Operation;
import hope.proto.wire.lint.LintRules;
import hope.proto.wire.lint.LintViolation;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.ProtoContext;
import hope.proto.wire.scanner.context.RpcContext;

import java.util.ArrayList;
import java.util.List;

public class ServiceMetaVerify {
    final LintRules.Service rule;
    final ProtoContext protoContext;

    public ServiceMetaVerify(LintRules.Service rule, ProtoContext protoContext) {
        this.rule = rule;
        this.protoContext = protoContext;
    }

    /**
     * Creates a new list on each call; service-level violations come first, then each operation's
     * violations in operation order.
     */
    public List<LintViolation> verify(ContextKey key, RpcContext.Rpc meta) {
        List<LintViolation> violations = new ArrayList<>();

        if (rule.getNameLength() != null) {
            if (meta.getName() == null || meta.getName().length() < rule.getNameLength()) {
                violations.add(new LintViolation()
                        .setKind("Service")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName())
                        .setRule("Service name too short")
                        .setDescription("Given [" + meta.getName() + "] expect >= " + rule.getNameLength())
                );
            }
        }

        if (rule.getDescriptionLength() != null) {
            if (meta.getDescription() == null || meta.getDescription().length() < rule.getDescriptionLength()) {
                violations.add(new LintViolation()
                        .setKind("Service")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName())
                        .setRule("Service description too short(or not set)")
                        .setDescription("Given [" + meta.getDescription() + "] expect >= " + rule.getDescriptionLength())
                );
            }
        }

        // Every operation is visited, because each per-operation rule is gated inside processApis.
        for (RpcContext.OperationMeta api : meta.getOperations()) {
            processApis(meta, api, violations);
        }

        return violations;
    }

    private void processApis(final RpcContext.Rpc meta,
                             final RpcContext.OperationMeta api,
                             final List<LintViolation> violations) {
        // A null method name fails whenever this rule is set, and it prints as null in the target
        // and the message.
        if (rule.getApiNameLength() != null) {
            if (api.getMethodName() == null || api.getMethodName().length() < rule.getApiNameLength()) {
                violations.add(new LintViolation()
                        .setKind("Service")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName() + "#" + api.getMethodName())
                        .setRule("Service method name too short")
                        .setDescription("Given [" + api.getMethodName() + "] expect >= " + rule.getApiNameLength())
                );
            }
        }

        // Read once and shared by the description check and both question checks.
        Operation rawOperation = api.getRawOperation();
        if (rule.getApiDescriptionLength() != null) {
            String apiDescription = rawOperation != null ? rawOperation.getDescription() : null;
            if (apiDescription == null || apiDescription.length() < rule.getApiDescriptionLength()) {
                violations.add(new LintViolation()
                        .setKind("Service")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName() + "#" + api.getMethodName())
                        .setRule("Service method description too short")
                        .setDescription("Given [" + apiDescription + "] expect >= " + rule.getApiDescriptionLength())
                );
            }
        }

        if (rule.getApiQuestionsSize() != null) {
            // A missing Operation counts as zero questions. For example, with a rule of 2, one
            // question gives Given [1], and no Operation gives Given [0].
            if (rawOperation == null || rawOperation.getQuestionsCount() < rule.getApiQuestionsSize()) {
                violations.add(new LintViolation()
                        .setKind("Service")
                        .setProto(protoContext.getFileName())
                        .setTarget(meta.getName() + "#" + api.getMethodName())
                        .setRule("Service questions size too small")
                        .setDescription("Given [" + (rawOperation == null ? 0 : rawOperation.getQuestionsCount()) + "] expect >= " + rule.getApiQuestionsSize())
                );
            }
        }

        if (rule.getApiQuestionLength() != null) {
            // Runs only when there is at least one question, so an operation with none passes this
            // rule; only the size rule can catch it.
            if (rawOperation != null && rawOperation.getQuestionsCount() > 0) {
                List<String> failQuestions = new ArrayList<>();
                // Each question is taken as bytes and decoded as UTF-8, and its length is the char
                // count of the decoded string.
                for (ByteString bs : rawOperation.getQuestionsList().asByteStringList()) {
                    String question = bs.toStringUtf8();
                    if (question.length() < rule.getApiQuestionLength()) {
                        failQuestions.add(question);
                    }
                }

                // All short questions of one operation go into a single violation, printed with
                // the list's toString. For example, with a limit of 10, questions Why? and How
                // does it fail? give Those questions [Why?].
                if (!failQuestions.isEmpty()) {
                    violations.add(new LintViolation()
                            .setKind("Service")
                            .setProto(protoContext.getFileName())
                            .setTarget(meta.getName() + "#" + api.getMethodName())
                            .setRule("Service questions length too small")
                            .setDescription("Those questions " + failQuestions + " length too small,  expect >= " + rule.getApiQuestionLength())
                    );

                }
            }
        }
    }
}

/*
 * Collects scanned service definitions for later generation: an insertion-ordered map from
 * ContextKey to Rpc, plus a list of OpenAPI tags for the whole document. Each Rpc describes one
 * protobuf service and owns a list of OperationMeta, one per method. Each OperationMeta carries
 * the HTTP action, path, flags, the built OpenAPI Operation, request and response references and a
 * list of AdvParameter. Adding an operation through Rpc.addOperation links it back to its service,
 * so code holding only an OperationMeta can reach the owning Rpc. Deprecation is not stored but
 * derived on each call from the protobuf descriptor options, and for operations also from the raw
 * swagger operation.
 */
package hope.proto.wire.scanner.context;

import com.google.protobuf.DescriptorProtos;
import com.squareup.javapoet.ClassName;

import hope.proto.swagger.JSONSchema;
import hope.proto.swagger.Priority;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"Java8ReplaceMapGet", "unchecked", "rawtypes"})
public class RpcContext {
    // LinkedHashMap keeps services in the order they were first put, so allRpc, getRpcMap and
    // toString iterate in registration order; putting an existing key again replaces its Rpc but
    // keeps its original position.
    protected final Map<ContextKey, Rpc> rpcMap = new LinkedHashMap<>();
    // Document-level tags; setTags swaps the list reference, so later calls to tag append to
    // whatever list was passed in, and getTags hands out that same live list.
    protected List<Tag> tags = new ArrayList<>();

    // Returns this so several services can be registered in one chained expression; a second put
    // with an equal key overwrites the earlier Rpc.
    public RpcContext put(ContextKey key, Rpc value) {
        rpcMap.put(key, value);
        return this;
    }

    // Returns null both for an unknown key and for a key mapped to null; use existRpc to tell the
    // two apart.
    public Rpc get(ContextKey key) {
        return rpcMap.get(key);
    }

    // Read-only view backed by the live map: later puts show through it, but any write through the
    // view throws UnsupportedOperationException.
    public Map<ContextKey, Rpc> allRpc() {
        return Collections.unmodifiableMap(rpcMap);
    }

    public boolean existRpc(final ContextKey key) {
        return rpcMap.containsKey(key);
    }

    public RpcContext tag(final Tag tag) {
        tags.add(tag);
        return this;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public RpcContext setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    // True only when no service is registered; a registered Rpc with no operations still makes the
    // context non-empty.
    public boolean empty() {
        return rpcMap == null || rpcMap.isEmpty();
    }

    // Unlike allRpc, this hands out the mutable map itself, so callers can add or remove services
    // directly.
    public Map<ContextKey, Rpc> getRpcMap() {
        return rpcMap;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RpcContext{ " +
                "tags=" + tags +
                ", rpcMap=" + rpcMap +
                '}');
        return sb.toString();
    }

    // HTTP verbs an operation can be mapped to; stored per operation in OperationMeta.action.
    public enum Action {
        GET, POST, DELETE, PATCH, PUT
    }

    // One protobuf service with its metadata and operations; passes its own type to
    // AbsDeprecatedAndVersionAware.
    public final static class Rpc extends AbsDeprecatedAndVersionAware<Rpc> {
        private String name;
        private String javaPkg;
        private String description;
        /**
         * Tag names for this service; null until setTags or the first addTag.
         */
        private List<String> tags;
        private List<String> externalDocs;
        private String basePath;
        /**
         * Starts as an empty list; setOperations may replace it with any list, including null,
         * which empty and addOperation both handle.
         */
        private List<OperationMeta> operations = new ArrayList<>();
        /**
         * Descriptor of the scanned service; in this class it is read only to decide deprecation.
         */
        private DescriptorProtos.ServiceDescriptorProto proto;


        public Rpc() {
        }

        public String getName() {
            return name;
        }

        public Rpc setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public boolean isDeprecated() {
            // False when no descriptor is set; otherwise follows the deprecated flag in the
            // service options.
            return proto != null && proto.getOptions() != null && proto.getOptions().getDeprecated();
        }

        public String getJavaPkg() {
            return javaPkg;
        }

        public Rpc setJavaPkg(String javaPkg) {
            this.javaPkg = javaPkg;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Rpc setDescription(String description) {
            this.description = description;
            return this;
        }

        public List<String> getTags() {
            return tags;
        }

        public Rpc setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        /**
         * Creates the list on first use; duplicate names are not filtered, so adding "a" twice
         * stores it twice.
         */
        public Rpc addTag(String tag) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            tags.add(tag);
            return this;
        }

        /**
         * True for a null or empty operations list, so a service with nothing to expose can be
         * skipped.
         */
        public boolean empty() {
            return operations == null || operations.isEmpty();
        }

        public List<String> getExternalDocs() {
            return externalDocs;
        }

        public Rpc setExternalDocs(List<String> externalDocs) {
            this.externalDocs = externalDocs;
            return this;
        }

        public List<OperationMeta> getOperations() {
            return operations;
        }

        /**
         * Number of operations currently held in the list.
         */
        public int size() {
            return this.operations.size();
        }

        public Rpc setOperations(List<OperationMeta> operations) {
            this.operations = operations;
            return this;
        }

        /**
         * Sets the back-reference before appending; adding the same OperationMeta to two services
         * leaves it pointing at the last one, and a null argument throws NullPointerException
         * before anything is added.
         */
        public Rpc addOperation(final OperationMeta operationMeta) {
            if (this.operations == null) {
                this.operations = new ArrayList<>();
            }
            operationMeta.setService(this);
            this.operations.add(operationMeta);
            return this;
        }

        public String getBasePath() {
            return basePath;
        }

        public Rpc setBasePath(String basePath) {
            this.basePath = basePath;
            return this;
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Rpc{");
            sb.append("name='").append(name).append('\'');
            sb.append(", javaPkg='").append(javaPkg).append('\'');
            sb.append(", descriptions='").append(description).append('\'');
            sb.append(", tags=").append(tags);
            sb.append(", externalDocs=").append(externalDocs);
            sb.append(", basePath='").append(basePath).append('\'');
            sb.append(", operations=").append(operations);
            sb.append('}');
            return sb.toString();
        }

        public DescriptorProtos.ServiceDescriptorProto getProto() {
            return proto;
        }

        public Rpc setProto(DescriptorProtos.ServiceDescriptorProto proto) {
            this.proto = proto;
            return this;
        }
    }

    // One RPC method mapped to an HTTP operation, with the flags and references the writers need.
    public final static class OperationMeta extends AbsDeprecatedAndVersionAware<OperationMeta> {
        private Action action;
        private String path;
        private String methodName;
        /**
         * Defaults to true, while every other boolean flag in this class starts false.
         */
        private boolean wrapper = true;
        private boolean pageable = false;
        private boolean request = false;
        private boolean response = false;
        private boolean session = false;

        /**
         * Whether the input and the output are treated as collections; both start false and are
         * set only through their setters.
         */
        private boolean inputPlural = false;
        private boolean outputPlural = false;
        /**
         * OpenAPI model built for this operation, separate from rawOperation, which holds the
         * project's own swagger option and feeds deprecation, priority and the request name.
         */
        private Operation operation;

        private hope.proto.swagger.Operation rawOperation;

        private List<AdvParameter> parameters;
        private String requestRef;
        private String responseRef;

        private JSONSchema rawSchema;
        private DescriptorProtos.MethodDescriptorProto proto;
        /**
         * Owning service, set by Rpc.addOperation.
         */
        private Rpc service;


        public OperationMeta() {
        }

        public OperationMeta setService(Rpc service) {
            this.service = service;
            return this;
        }

        public Rpc getService() {
            return service;
        }

        @Override
        public boolean isDeprecated() {
            // A deprecated raw operation decides first; only otherwise does the method
            // descriptor's deprecated option count.
            if (rawOperation != null && rawOperation.getDeprecated()) return true;
            return proto != null && proto.getOptions() != null && proto.getOptions().getDeprecated();
        }

        public String getPath() {
            return path;
        }

        public OperationMeta setPath(String path) {
            this.path = path;
            return this;
        }

        public String getMethodName() {
            return methodName;
        }

        public OperationMeta setMethodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public boolean isWrapper() {
            return wrapper;
        }

        public OperationMeta setWrapper(boolean wrapper) {
            this.wrapper = wrapper;
            return this;
        }

        public boolean isPageable() {
            return pageable;
        }

        public OperationMeta setPageable(boolean pageable) {
            this.pageable = pageable;
            return this;
        }


        public hope.proto.swagger.Operation getRawOperation() {
            return rawOperation;
        }

        public OperationMeta setRawOperation(hope.proto.swagger.Operation rawOperation) {
            this.rawOperation = rawOperation;
            return this;
        }

        /**
         * Gives the enum constant's name, or "NA" when there is no raw operation, its priority is
         * null, or it is UNRECOGNIZED (a number outside the enum).
         */
        public String getPriority() {
            if (rawOperation != null) {
                Priority priority = rawOperation.getPriority();
                if (priority != null && priority != Priority.UNRECOGNIZED) {
                    return priority.name();
                }
            }
            return "NA";
        }

        /**
         * Null when no raw operation is attached; otherwise whatever the raw operation reports, so
         * callers must handle both.
         */
        public String getRequestName() {
            if (rawOperation != null) {
                return rawOperation.getRequestName();
            }
            return null;
        }

        public boolean isRequest() {
            return request;
        }

        public OperationMeta setRequest(boolean request) {
            this.request = request;
            return this;
        }

        public boolean isResponse() {
            return response;
        }

        public OperationMeta setResponse(boolean response) {
            this.response = response;
            return this;
        }

        public boolean isSession() {
            return session;
        }

        public OperationMeta setSession(boolean session) {
            this.session = session;
            return this;
        }

        public Operation getOperation() {
            return operation;
        }

        public OperationMeta setOperation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Action getAction() {
            return action;
        }

        public OperationMeta setAction(Action action) {
            this.action = action;
            return this;
        }

        public String getRequestRef() {
            return requestRef;
        }

        public OperationMeta setRequestRef(String requestRef) {
            this.requestRef = requestRef;
            return this;
        }

        public String getResponseRef() {
            return responseRef;
        }

        public OperationMeta setResponseRef(String responseRef) {
            this.responseRef = responseRef;
            return this;
        }

        public List<AdvParameter> getParameters() {
            return parameters;
        }

        public OperationMeta setParameters(List<AdvParameter> parameters) {
            this.parameters = parameters;
            return this;
        }


        public JSONSchema getRawSchema() {
            return rawSchema;
        }

        public OperationMeta setRawSchema(JSONSchema rawSchema) {
            this.rawSchema = rawSchema;
            return this;
        }

        public boolean isInputPlural() {
            return inputPlural;
        }

        public OperationMeta setInputPlural(boolean inputPlural) {
            this.inputPlural = inputPlural;
            return this;
        }

        public boolean isOutputPlural() {
            return outputPlural;
        }

        public OperationMeta setOutputPlural(boolean outputPlural) {
            this.outputPlural = outputPlural;
            return this;
        }


        /**
         * Leaves out service, proto, rawOperation, rawSchema and the plural flags; printing
         * service would recurse back through Rpc.toString, which prints its operations.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OperationMeta{");
            sb.append("action=").append(action);
            sb.append(", path='").append(path).append('\'');
            sb.append(", methodName='").append(methodName).append('\'');
            sb.append(", wrapper=").append(wrapper);
            sb.append(", pageable=").append(pageable);
            sb.append(", request=").append(request);
            sb.append(", response=").append(response);
            sb.append(", session=").append(session);
            sb.append(", operation=").append(operation);
            sb.append(", parameters=").append(parameters);
            sb.append(", requestRef='").append(requestRef).append('\'');
            sb.append(", responseRef='").append(responseRef).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public DescriptorProtos.MethodDescriptorProto getProto() {
            return proto;
        }

        public OperationMeta setProto(DescriptorProtos.MethodDescriptorProto proto) {
            this.proto = proto;
            return this;
        }
    }

    // Wraps an OpenAPI Parameter with its name, raw schema, plural flag, JavaPoet class and
    // location; setRawSchema, setPlural and setClz return void, so a chain of setters must stop at
    // them.
    public static class AdvParameter {
        protected Parameter parameter;
        protected String name;
        protected JSONSchema rawSchema;
        private boolean plural;
        private ClassName clz;

        /**
         * Where the parameter is carried, taken from the project's swagger Parameter.IN enum.
         */
        private hope.proto.swagger.Parameter.IN in;

        public Parameter getParameter() {
            return parameter;
        }

        public AdvParameter setParameter(Parameter parameter) {
            this.parameter = parameter;
            return this;
        }

        public String getName() {
            return name;
        }

        public AdvParameter setName(String name) {
            this.name = name;
            return this;
        }

        public JSONSchema getRawSchema() {
            return rawSchema;
        }

        public void setRawSchema(JSONSchema rawSchema) {
            this.rawSchema = rawSchema;
        }

        public boolean isPlural() {
            return plural;
        }

        public void setPlural(boolean plural) {
            this.plural = plural;
        }

        public ClassName getClz() {
            return clz;
        }

        public void setClz(ClassName clz) {
            this.clz = clz;
        }


        public hope.proto.swagger.Parameter.IN getIn() {
            return in;
        }

        public AdvParameter setIn(hope.proto.swagger.Parameter.IN in) {
            this.in = in;
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AdvParameter{");
            sb.append("parameter=").append(parameter);
            sb.append(", name='").append(name).append('\'');
            sb.append(", rawSchema=").append(rawSchema);
            sb.append(", plural=").append(plural);
            sb.append(", clz=").append(clz);
            sb.append(", in=").append(in);
            sb.append('}');
            return sb.toString();
        }
    }
}

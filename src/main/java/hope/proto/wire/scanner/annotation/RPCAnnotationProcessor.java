/*
 * Registers every service of a proto file as an Rpc under an API ContextKey in the collector's
 * RpcContext, then adds one OperationMeta for each method. Service options set the base path,
 * description, tags and versions, and tags are also recorded on the shared RpcContext. A method's
 * operation option supplies the HTTP action and path, execution flags, a swagger Operation and
 * converted parameters. It fails fast on a missing pattern, an empty path, or a GET whose input is
 * a non-empty google type. Parameter refs get a deferred collector callback that compares the
 * guessed class with the type resolved later and reports mismatches as ScannerViolation entries.
 */
package hope.proto.wire.scanner.annotation;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodOptions;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.proto.swagger.JSONSchema;
import hope.proto.swagger.Parameter;
import hope.proto.swagger.Parameters;
import hope.proto.swagger.ServiceSchema;
import hope.proto.swagger.Tag;
import hope.proto.version.Version;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.writer.AbstractWriter;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.annotation.ScannerViolation.ParameterReferMatchFail;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.scanner.context.RpcContext.AdvParameter;
import hope.proto.wire.scanner.context.RpcContext.Rpc;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.parameters.CookieParameter;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h>Process the RPC annotation wire </h>
 */
public class RPCAnnotationProcessor extends AbstractProcessor {
    final static Logger logger = LoggerFactory.getLogger(RPCAnnotationProcessor.class);

    public RPCAnnotationProcessor(Collector collector) {
        super(collector);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(FileDescriptorProto fileDescriptorProto) {

        String protoPkg = fileDescriptorProto.getPackage();
        String javaPkg = protoPkg;
        final int service_cnt = fileDescriptorProto.getServiceCount();
        for (int i=0;i<service_cnt;i++){
            final ServiceDescriptorProto serviceDescriptorProto = fileDescriptorProto.getService(i);
            final String serviceName = serviceDescriptorProto.getName();
            // The Rpc is put into the context right after its key is built; options and methods
            // below change this same instance.
            final Rpc rpc = new Rpc();
            rpc.setJavaPkg(javaPkg).setName(serviceName);
            rpc.setProto(serviceDescriptorProto);
            final RpcContext rpcContext = collector.getRpcContext();
            final ContextKey ck = new ContextKey();//here we only take care the java_pkg + service_name
            ck.setName(serviceName).setJavaPkg(javaPkg).setType(MetaType.API).setProfileName(protoPkg);

            rpcContext.put(ck, rpc);

            //process the options
            serviceDescriptorProto.getOptions().getAllFields().forEach((field, value) -> {
                if (Helper.isDebugEnable(logger)){
                    logger.debug("SERVICE_KEY {}, {}, {}",field.getFullName(), field, value.getClass());
                }
                String key = field.getFullName();
                switch (key) {
                    case "hope.swagger.svc":
                        // Path and description are copied only when non-empty, so empty values do
                        // not clear a value already set. The tag is skipped when it is the default
                        // instance, meaning no tag was filled in.
                        if (value instanceof ServiceSchema) {
                            ServiceSchema schema = (ServiceSchema) value;
                            if (notEmpty(schema.getPath())) {
                                rpc.setBasePath(schema.getPath());
                            }
                            if (notEmpty(schema.getDescription())) {
                                rpc.setDescription(schema.getDescription());
                            }
                            final Tag schemaTag = schema.getTag();
                            if (schemaTag != null && schemaTag != Tag.getDefaultInstance()) {
                                io.swagger.v3.oas.models.tags.Tag _tag = new io.swagger.v3.oas.models.tags.Tag();
                                _tag.setDescription(schemaTag.getDescription());
                                _tag.setName(schemaTag.getName());
                                ExternalDocumentation _ex = _external(schemaTag.getExternalDocs());
                                _tag.setExternalDocs(_ex);
                                // The tag is registered on the shared RpcContext, so several
                                // services can refer to it, while the service itself only keeps
                                // the tag name.
                                rpcContext.tag(_tag);
                                rpc.addTag(_tag.getName());
                            }
                        }
                        break;
                    case "hope.swagger.base_path":
                        if (value!=null){
                            rpc.setBasePath(value.toString());
                        }
                        break;
                    // The standalone tag option is always registered, even when its fields are
                    // empty, unlike the tag nested in the svc schema.
                    case "hope.swagger.tag":
                        Tag tag = (Tag) value;
                        io.swagger.v3.oas.models.tags.Tag _tag = new io.swagger.v3.oas.models.tags.Tag();
                        _tag.setDescription(tag.getDescription());
                        _tag.setName(tag.getName());
                        ExternalDocumentation _ex = _external(tag.getExternalDocs());
                        _tag.setExternalDocs(_ex);
                        rpcContext.tag(_tag);
                        rpc.addTag(_tag.getName());
                        break;
                    case "hope.version.svc":
                        List<Version> vs = (List<Version>) value;
                        rpc.setVersions(vs);
                        break;
                    default:
                        logger.warn("SERVICE_OPTION_WE_NOT_CARE {}  {}",field.getFullName(), value.getClass());
                }

            });

            //PROCESS METHODS
            final int methodCnt = serviceDescriptorProto.getMethodCount();
            for (int mIdx=0;mIdx<methodCnt;mIdx++){
                final MethodDescriptorProto mp = serviceDescriptorProto.getMethod(mIdx);
                //each method process
                final String methodName = mp.getName();
                final MethodOptions methodOptions = mp.getOptions();
                boolean clientStream = mp.getClientStreaming();
                boolean serverStream = mp.getServerStreaming();
                // Streaming methods are only warned about; they still go on to be registered like
                // unary methods.
                if (clientStream || serverStream){
                    logger.warn("Service {} method  {}  SET the flag of the stream: client {}, server {}, bad we not support yet!",
                            serviceName, methodName, clientStream, serverStream);
                }

                final RpcContext.OperationMeta operationMeta = new RpcContext.OperationMeta();
                operationMeta.setMethodName(methodName);
                // The OperationMeta is attached to the Rpc before it is filled. Request and
                // response refs are the descriptor's type names as written there, resolved
                // elsewhere.
                rpc.addOperation(operationMeta);
                operationMeta.setRequestRef(mp.getInputType());
                operationMeta.setResponseRef(mp.getOutputType());
                operationMeta.setProto(mp);

                methodOptions.getAllFields().forEach((field, value) -> {
                    if (Helper.isDebugEnable(logger)){
                        logger.debug("METHOD_OPTION {} {}",field,value.getClass());
                    }
                    String fullName = field.getFullName();
                    // A fresh swagger Operation is created for every option entry, but only the
                    // operation option fills it in and attaches it.
                    Operation _operation = new Operation();
                    switch (fullName) {
                        case "hope.swagger.operation" :
                            hope.proto.swagger.Operation operation = (hope.proto.swagger.Operation) value;
                            //prepare some rpc_execution_flag
                            operationMeta.setPageable(operation.getPageable())
                                    .setRequest(operation.getRequest())
                                    .setResponse(operation.getResponse())
                                    .setWrapper(!operation.getRaw())   //here wrapper is by default true
                                    .setSession(operation.getSession())
                                    .setInputPlural(operation.getInputPlural())
                                    .setOutputPlural(operation.getOutPlural())
                            ;
                            // GET is the default action because the GET branch below sets only the
                            // path. A missing pattern is rejected before the switch, so the switch
                            // always sees one of the five verbs.
                            RpcContext.Action action = RpcContext.Action.GET;
                            if (hope.proto.swagger.Operation.PatternCase.PATTERN_NOT_SET == operation.getPatternCase()) {
                                logger.error("PATTERN_NOT_SET {},{}", serviceName, methodName);
                                throw new RuntimeException(
                                        "current we only support get/post/delete/path action, while this is wrong:  " + serviceName + "#" + methodName);
                            }
                            String path = null;
                            switch (operation.getPatternCase()) {
                                case DELETE:
                                    path = operation.getDelete();
                                    action = RpcContext.Action.DELETE;
                                    break;
                                case GET:
                                    path = operation.getGet();
                                    break;
                                case PATCH:
                                    path = operation.getPatch();
                                    action = RpcContext.Action.PATCH;
                                    break;
                                case POST:
                                    path = operation.getPost();
                                    action = RpcContext.Action.POST;
                                    break;
                                case PUT:
                                    path = operation.getPut();
                                    action = RpcContext.Action.PUT;
                                    break;
                            }
                            operationMeta.setAction(action).setPath(path);
                            // A pattern that is set but has an empty string, for example get: "",
                            // fails here with a WireException.
                            if (_empty(operationMeta.getPath())) {
                                logger.error("NO_PATH_SET_FOR_SERVICE2 {},{}", serviceName, methodName);
                                throw new WireException(
                                        "current we only support get/post/delete/path action, while this is wrong:  " + serviceName + "#" + methodName);
                            }
                            // A GET may not take a google type as input unless EMPTY_PROTO_TYPES
                            // lists it. For example, an input of .google.protobuf.StringValue is
                            // rejected, and such values must be declared as parameters instead.
                            // Both the dotted and undotted spellings are checked.
                            if (RpcContext.Action.GET == action &&
                                    (mp.getInputType().startsWith("google.") || mp.getInputType().startsWith(".google."))
                                    && !EMPTY_PROTO_TYPES.contains(mp.getInputType())
                            ) {
                                StringBuilder error = new StringBuilder();
                                error.append("proto illegal define @" + fileDescriptorProto.getName())
                                        .append("  ")
                                        .append(serviceName)
                                        .append("#")
                                        .append(methodName);
                                error.append(", It is a GET action, ")
                                        .append("only support [google.protobuf.Empty] input or an reference Object")
                                        .append(" while we got: ")
                                        .append(mp.getInputType())
                                        .append(" all primitive types(int,long,date etc) please define in the [parameters] part, otherwise may mess the parameter judge!")
                                ;
                                throw new WireException(error.toString());
                            }
                            // Parameters are converted only when the message is present, is not
                            // the default instance, and has a non-empty list; otherwise the
                            // OperationMeta keeps no parameters.
                            if (operation.hasParameters() && operation.getParameters() != Parameters.getDefaultInstance()) {
                                Parameters parameters = operation.getParameters();
                                if (notEmpty(parameters.getParameterList())) {
                                    operationMeta.setParameters(populateParameters(parameters.getParameterList()));
                                }
                            }

                            _operation.setDescription(operation.getDescription());
                            _operation.setOperationId(operation.getOperationId());
                            _operation.setTags(operation.getTagsList());
                            _operation.setSummary(operation.getSummary());
                            //TODO CALLBACKS currently not support
                            _operation.setDeprecated(operation.getDeprecated());
                            // Security requirements and external docs go through the shared
                            // helpers of AbstractProcessor, like the service tag docs above.
                            _operation.setSecurity(_securities(operation.getSecurityList()));
                            ExternalDocumentation _ex = _external(operation.getExternalDocs());
                            _operation.setExternalDocs(_ex);
                            operationMeta.setOperation(_operation);
                            operationMeta.setRawOperation(operation);
                            //Currently we not deal with Responses

                            Map<String, Object> filtered = _mapExtensionMap(operation.getExtensionsMap());
                            if (!filtered.isEmpty()){
                                _operation.setExtensions(filtered);
                            }
                            break;
                        case "hope.version.method":
                            List<Version> vs = (List<Version>) value;
                            operationMeta.setVersions(vs);
                            break;
                        default :
                            logger.warn("METHOD_OPTION_WE_NOT_CARE {} {}", fullName, value.getClass());
                    }
                });

                if (Helper.isDebugEnable(logger)){
                    logger.debug("PROCESS_METHOD {}, {},{}",methodName, mp.getInputType(), mp.getOutputType());
                }
            }
        }
    }

    /**
     * Converts proto parameters, in input order, into AdvParameters that each wrap a swagger
     * parameter of the matching kind along with the location, name, resolved class, plural flag
     * and raw schema. An empty input gives an empty list.
     */
    private List<AdvParameter> populateParameters(List<Parameter> parameters) {
        //to chain all parameter we should handle properly for each parameter type
        List<AdvParameter> res = new ArrayList<>();
        for (Parameter parameter : parameters) {
            io.swagger.v3.oas.models.parameters.Parameter swaggerParameter;
            //we will process each parameter type
            switch (parameter.getIn()) {
                case QUERY:
                    swaggerParameter = new QueryParameter();
                    break;
                case PATH:
                    swaggerParameter = new PathParameter();
                    break;
                case HEADER:
                    swaggerParameter = new HeaderParameter();
                    break;
                // Swagger has no session location, so a plain Parameter is used with "session" as
                // its in value.
                case SESSION:
                    swaggerParameter = new io.swagger.v3.oas.models.parameters.Parameter();
                    swaggerParameter.setIn("session");
                    break;
                case COOKIE:
                    swaggerParameter = new CookieParameter();
                    break;
                default:
                    // Any location outside the five handled ones stops the whole scan instead of
                    // skipping the parameter.
                    throw new WireException("Parameter type we not support: " + parameter.getIn() + " for parameter " + parameter);
            }
            hope.proto.swagger.JSONSchema js = parameter.getSchema();
            swaggerParameter.setSchema(toSchema(js));
            // Description, example and name are copied only when non-empty, leaving the swagger
            // defaults otherwise.
            if (notEmpty(js.getDescription())) {
                swaggerParameter.setDescription(js.getDescription());
            }
            if (notEmpty(js.getExample())) {
                swaggerParameter.setExample(js.getExample());
            }
            if (notEmpty(parameter.getName())) {
                swaggerParameter.setName(parameter.getName());
            }
            // The empty flag is applied through a callback on the wrapped boolean: if parameter
            // may be empty, it is not required and allows empty values.
            UnwrapHelper.unWrapperBoolean(js.getEmpty(), canEmpty -> {
                swaggerParameter.setRequired(!canEmpty);
                swaggerParameter.setAllowEmptyValue(canEmpty);
            });
            // The blank flag is applied after the empty flag, so when both are set the blank
            // result decides required and allowEmptyValue. For example, empty=true with
            // blank=false ends up required with the blank extension set to false.
            UnwrapHelper.unWrapperBoolean(js.getBlank(), canBlank -> {
                if (!canBlank){
                    //blank is not empty, so it goes into the extensions (not the swagger recommended way)
                    swaggerParameter.addExtension("x-hope-validation-blank", false);
                }
                swaggerParameter.setRequired(!canBlank);
                swaggerParameter.setAllowEmptyValue(canBlank);
            });
            RpcContext.AdvParameter ap = new RpcContext.AdvParameter();
            ap.setIn(parameter.getIn());
            ap.setName(swaggerParameter.getName());
            // The ref is turned into a guessed class name right away, and box() gives the wrapper
            // class for primitive guesses. ap keeps this guessed class even when a predefined type
            // only triggers a warning.
            if (notEmpty(js.getRef())) {
                TypeName clzName = AbstractWriter.guessMessageClz(js.getRef(),false);
                ClassName guessedClz =(ClassName) clzName.box();
                //need add some check for the TypeName
                if (AbstractWriter.isPredefinedTypeName(clzName)){
                    logger.warn("Primitive Type parameter should not use ref(may lead to broken in future): {}", parameter);
                }else {
                    // The check is deferred to a collector callback. There the runtime lookup
                    // finds the referenced class or enum, boxes it, and compares it with the
                    // guess. A mismatch or a failed lookup is recorded as a
                    // ParameterReferMatchFail instead of being thrown.
                    this.collector.addCollectorCallback((collector, violationCollector)->{
                        TypeName matched = Collector.matchClassOrEnumOfRuntime(js.getRef(),collector,true);
                        if (matched!=null){
                            matched = matched.box();
                            if (!matched.equals(guessedClz)){
                                violationCollector.add(new ParameterReferMatchFail(matched + "  broken, not same with the guessed:  " + guessedClz, js.toString()));
                            }
                        }else {
                            violationCollector.add(new ParameterReferMatchFail(js.getRef() + "  missed, guess class may missed:  " + guessedClz, js.toString()));
                        }
                    });
                }
                ap.setClz(guessedClz);
            }
            // plural is set only when the wrapped flag is true; false or an absent value leaves
            // the AdvParameter default.
            UnwrapHelper.unWrapperBoolean(parameter.getPlural(),action->{
                if (action){
                    ap.setPlural(true);
                }
            });
            ap.setParameter(swaggerParameter);
            ap.setRawSchema(js);
            res.add(ap);
        }

        return res;
    }
}

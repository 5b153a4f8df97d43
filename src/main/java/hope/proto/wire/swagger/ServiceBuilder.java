/*
 * Turns one RPC operation's scanned metadata into an OpenAPI path entry and stores it in the
 * runtime's shared path map. addOperation fills the operation with an id, an "x-hope-operation"
 * extension map (flags, group, security from buildAuthorization2Security, questions), parameters
 * converted by copy2Parameter, then a query parameter or request body and a 200 response. Plural,
 * pageable and wrapper flags add suffixes to object schema references and register those variants
 * with the runtime, while non-object types are wrapped in arrays or passed to
 * consolidateBuildInType. Because the path map is shared across calls, each full path can be added
 * once, and a repeat throws WireException.
 */
package hope.proto.wire.swagger;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.common.adaptor.Empty;
import hope.proto.swagger.Authorization;
import hope.proto.swagger.RBAC;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.strategy.ClassNameStrategy;
import hope.proto.wire.poet.strategy.MethodNameStrategy;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the runtime and target class name shared by every addOperation call on this builder.
 */
public class ServiceBuilder implements Extension {
	final static Logger logger = LoggerFactory.getLogger(ServiceBuilder.class);

	/**
	 * Compared against the request type so that an Empty adaptor request counts as having no
	 * input.
	 */
	final static ClassName EMPTY_CLZ = ClassName.get(Empty.class);

	final protected SwaggerRunTime runTime;

	final protected ClassName className;

	/**
	 * Canonical class name, used only in WireException messages.
	 */
	final protected String fullClazzName;

	public ServiceBuilder(SwaggerRunTime runTime, ClassName className) {
		this.runTime = runTime;
		this.className = className;
		this.fullClazzName = className.canonicalName();
	}

	/**
	 * True for a missing or Empty request type; addOperation then adds neither a query parameter
	 * nor a request body.
	 */
	private boolean _empty(final TypeName requestClz) {
		return requestClz == null || EMPTY_CLZ.equals(requestClz);
	}

	/**
	 * Stores a "security" map in meta only if at least one entry was produced, so a null
	 * authorization or KIND_NOT_SET leaves meta untouched. Example: RBAC with roles [admin],
	 * authorities ["read"] and a recognized combinator gives roles, authorities ["READ"] and the
	 * combinator's name.
	 */
	public void buildAuthorization2Security(final Authorization authorization, final Map<String, Object> meta) {
		Map<String, Object> security = new LinkedHashMap<>();
		if (authorization != null) {
			Authorization.KindCase kind = authorization.getKindCase();

			// The loop body runs exactly once: the early break skips an unset kind, and the
			// trailing break always exits.
			do {
				if (Authorization.KindCase.KIND_NOT_SET == kind) {
					break;
				}

				switch (kind) {
				case LOW_LIMIT_RISKY_MODE:
					Authorization.LowLimitRiskyMode mode = authorization.getLowLimitRiskyMode();
					// Only these three modes are recorded; any other mode value adds nothing.
					switch (mode) {
					case ANONYMOUS:
					case LOGIN:
					case ACTIVE:
						security.put("lowLimitRiskyMode", mode.name());
						break;
					default:
						break;
					}
					break;
				case EXPRESSION:
					security.put("expression", authorization.getExpression());
					break;
				case RBAC: {
					RBAC rbac = authorization.getRbac();
					RBAC.RoleCase roleCase = rbac.getRoleCase();

					// role
					switch (roleCase) {
					case ROLES:
						// An empty role list is omitted rather than written as an empty array.
						if (rbac.getRoles().getRolesCount() > 0) {
							security.put("roles", new ArrayList<String>(rbac.getRoles().getRolesList()));
						}
						break;
					case PREDEFINED_ROLE_CHECKER:
						// predefined role checker
						switch (rbac.getPredefinedRoleChecker()) {
						case PLATFORM:
						case PLATFORM_OWNER:
						case PLATFORM_MANAGER:
						case TENANT:
						case TENANT_MANAGER:
						case TENANT_OWNER:
							security.put("predefinedRoleChecker", rbac.getPredefinedRoleChecker().name());
							break;
						default:
							// An unknown checker is logged but adds no entry, so security may stay
							// empty.
							logger.error("unknown predefined role checker: {}", rbac.getPredefinedRoleChecker());
						}
						break;
					default:
						break;
					}

					// authority
					if (rbac.getAuthoritiesCount() > 0) {
						// Authorities are upper-cased, so "user:read" is stored as "USER:READ".
						security.put("authorities",
								rbac.getAuthoritiesList().stream().map(it -> it.toUpperCase()).collect(Collectors.toList()));
					}

					// combinator
					if (rbac.getCombinator() != null && RBAC.Combinator.UNRECOGNIZED != rbac.getCombinator()) {
						// Any recognized combinator is written, including the enum's first value.
						security.put("combinator", rbac.getCombinator().name());
					}
				}
					break;
				default:
					logger.error("unknown authorization kind: {}", kind);
				}

				break;
			} while (true);
			// An empty map is not added, so operations with no effective rules carry no "security"
			// key.
			if (security.isEmpty() == false) {
				meta.put("security", security);
			}
		}
	}

	/**
	 * The raw operation is read without a null check for the empty flag and authorization, so it
	 * must be present.
	 */
	public void addOperation(final RpcContext.OperationMeta om, final String fullPath, final TypeName requestClz,
			final TypeName responseClz, final String protoFrom) {
		// 1. path
		PathItem pathItem = new PathItem();

		// The Operation held by om is mutated in place and later becomes the path item's
		// operation.
		Operation operation = om.getOperation();
		// 4. set operationid
		String operationId = className.simpleName().concat("#").concat(om.getMethodName());
		// The id is the simple class name, '#', then the method name, e.g. "UserService#find".
		operation.setOperationId(operationId);

		// 3. extension
		Map<String, Object> meta = new LinkedHashMap<>();
		// These flags are reused below to shape the request and response schemas.
		boolean wrapper = om.isWrapper();
		boolean inputPlural = om.isInputPlural();
		boolean outputPlural = om.isOutputPlural();
		String priority = om.getPriority();

		meta.put("deprecated", om.isDeprecated());
		meta.put("wrapper", wrapper);
		meta.put("inputPlural", inputPlural);
		meta.put("outputPlural", outputPlural);
		meta.put("pageable", om.isPageable());
		meta.put("protoFrom", protoFrom);
		meta.put("empty", om.getRawOperation().getBodyEmpty());
		if (om.getService() != null) {
			// The service class name is derived from the service's Java package and name with the
			// default naming strategy.
			ClassName beanType = Helper.giveMeClassName(om.getService().getJavaPkg(), om.getService().getName(),
					ClassNameStrategy.DEFAULT);
			meta.put("serviceClz", beanType.canonicalName());
		}

		if (runTime.notEmpty(priority)) {
			meta.put("priority", priority);
		}

		// Falls back to "CUSTOMER" when there is no raw operation or its group is UNRECOGNIZED;
		// otherwise the group enum's name is used.
		String group = "CUSTOMER";
		if (om.getRawOperation() != null
				&& hope.proto.swagger.Operation.Group.UNRECOGNIZED != om.getRawOperation().getGroup()) {
			group = om.getRawOperation().getGroup().name();
		}
		meta.put("group", group);

		// security
		Authorization authorization = om.getRawOperation().getAuthorization();
		buildAuthorization2Security(authorization, meta);

		if (om.getRawOperation().getQuestionsCount() > 0) {
			try {
				// Questions are decoded as UTF-8 from their byte strings; any exception leaves the
				// "questions" key out.
				List<String> questions = om.getRawOperation().getQuestionsList().asByteStringList().stream()
						.map(it -> it.toStringUtf8()).collect(Collectors.toList());
				meta.put("questions", questions);
			} catch (Throwable e) {
			}
		}

		operation.addExtension("x-hope-operation", meta);

		// 2. parameters
		List<RpcContext.AdvParameter> parameters = om.getParameters();

		// 2.1 copy
		List<Parameter> convertedParameters = new ArrayList<>();
		// The list is attached before it is filled, so the operation always has a parameter list,
		// empty if nothing is added.
		operation.setParameters(convertedParameters);

		if (runTime.notEmpty(parameters)) {
			for (RpcContext.AdvParameter ap : parameters) {
				Parameter pt = new Parameter();

				copy2Parameter(pt, ap);

				convertedParameters.add(pt);
			}
		}

		// 2.2 @pageable
		if (om.isPageable()) {
			// The runtime's shared page parameter is appended after the declared parameters.
			convertedParameters.add(runTime.pageParameter);
		}

		// 2.3 @body
		boolean empty = _empty(requestClz);
		if (empty == false) {
			// request body
			if (RpcContext.Action.GET == om.getAction()) {
				// For GET the whole request type becomes a single query parameter instead of a
				// body.
				final Schema single = Extension.mapFieldType2Schema(requestClz);
				Schema build = single;
				String name = null;

				// convert through variant list
				if (inputPlural) {
					// A plural object reference R is replaced by R + "List", and that variant is
					// registered with the runtime; other types become an array of the single
					// schema.
					if (build instanceof ObjectSchema) {
						Schema schema = new Schema();
						runTime.registerVariant(build.get$ref(), build.get$ref() + "List");

						schema.set$ref(build.get$ref() + "List");
						build = schema;
					} else {
						ArraySchema arraySchema = new ArraySchema();
						arraySchema.setItems(build);
						build = arraySchema;
					}
				}

				// parameter
				Parameter parameter = new Parameter();
				// For java.* boxed types such as String or Long, the raw operation's request name
				// is used when it is not empty.
				if (requestClz.box() instanceof ClassName) {
					ClassName clz = (ClassName) requestClz.box();
					if (clz.packageName().startsWith("java.") && runTime.notEmpty(om.getRawOperation().getRequestName())) {
						name = om.getRawOperation().getRequestName();
					}
				}

				parameter.setIn("query");
				// The fresh parameter has no name here, so for object schemas the name comes from
				// the reference: "#/components/schemas/UserQuery" gives "userQuery", or
				// "userQueryList" when plural.
				if (parameter.getName() == null) {
					if (single instanceof ObjectSchema) {
						name = single.get$ref();
						if (name != null) {
							if (name.startsWith("#/components/schemas/")) {
								name = name.substring(name.lastIndexOf('/') + 1);
							}

							if (inputPlural) {
								name = MethodNameStrategy.lowerCaseFirst(name).concat("List");
							} else {
								name = MethodNameStrategy.lowerCaseFirst(name);
							}
						}
					}
				}
				parameter.setName(name);
				parameter.setSchema(build);

				convertedParameters.add(parameter);
			} else {
				// Non-GET actions carry the request as a body, with the same plural handling as
				// the query case.
				RequestBody requestBody = new RequestBody();
				operation.setRequestBody(requestBody);

				Schema got = Extension.mapFieldType2Schema(requestClz);
				// convert through variant list
				if (inputPlural) {
					if (got instanceof ObjectSchema) {
						Schema schema = new Schema();
						runTime.registerVariant(got.get$ref(), got.get$ref() + "List");

						schema.set$ref(got.get$ref() + "List");
						got = schema;
					} else {
						ArraySchema array = new ArraySchema();
						array.setItems(got);
						got = array;
					}
				}

				Content content = new Content();
				MediaType mediaType = new MediaType();
				mediaType.setSchema(got);

				// Multipart is chosen only when the first consumes entry equals
				// "multipart/form-data" ignoring case; otherwise the body is JSON.
				boolean multiple = (om.getRawOperation() != null && om.getRawOperation().getConsumesCount() > 0
						&& "multipart/form-data".equalsIgnoreCase(om.getRawOperation().getConsumes(0)));

				if (multiple) {
					content.put("multipart/form-data", mediaType);
				} else {
					content.put("application/json", mediaType);
				}

				requestBody.setContent(content);
			}
		}

		// 3.1 responses
		ApiResponse apiResponse = new ApiResponse();
		// Without a response type the operation gets no responses at all.
		if (responseClz != null) {
			Content content = new Content();
			MediaType mediaType = new MediaType();

			Schema got = Extension.mapFieldType2Schema(responseClz);
			// wrapper/list/pageable
			boolean isWrapper = om.isWrapper();
			boolean isPageable = om.isPageable();

			// Pageable takes precedence over List, and Result is appended for wrappers: reference
			// R that is pageable and wrapped becomes R + "PageableResult", and plural only becomes
			// R + "List".
			if (isWrapper || isPageable || outputPlural) {
				boolean clz = got instanceof ObjectSchema;

				if (clz) {
					String name = got.get$ref();

					if (isPageable) {
						name = name.concat("Pageable");
					} else if (outputPlural) {
						name = name.concat("List");
					}

					if (isWrapper) {
						name = name.concat("Result");
					}
					runTime.registerVariant(got.get$ref(), name);

					got = new Schema();
					got.set$ref(name);
				} else {
					// Built-in types cannot be renamed, so they go to consolidateBuildInType with
					// the same three flags.
					got = consolidateBuildInType(isWrapper, isPageable, outputPlural, got);
				}
			}

			mediaType.setSchema(got);
			content.put("application/json", mediaType);

			apiResponse.setContent(content);

			ApiResponses apiResponses = new ApiResponses();
			// The response description copies the operation's description, falling back to a fixed
			// text.
			if (runTime.notEmpty(operation.getDescription())) {
				apiResponse.setDescription(operation.getDescription());
			} else {
				apiResponse.setDescription("Successful operation");
			}
			apiResponses.addApiResponse("200", apiResponse);
			operation.setResponses(apiResponses);
		}

		// The HTTP action picks the PathItem slot; any other action aborts the build.
		switch (om.getAction()) {
		case GET:
			pathItem.setGet(operation);
			break;
		case POST:
			pathItem.setPost(operation);
			break;
		case PUT:
			pathItem.setPut(operation);
			break;
		case PATCH:
			pathItem.setPatch(operation);
			break;
		case DELETE:
			pathItem.setDelete(operation);
			break;
		default:
			throw new WireException(
					"un-support action kind " + om.getAction() + " from class " + fullClazzName + "#" + om.getMethodName());
		}

		// The duplicate check runs before the put, so the first registration of a path is kept and
		// the later one fails.
		if (runTime.paths.get(fullPath) != null) {
			throw new WireException(
					"path duplicated: " + fullPath + " from class " + fullClazzName + "#" + om.getMethodName());
		}
		runTime.paths.put(fullPath, pathItem);
	}

	/**
	 * Copies location, description and name, plus required and allowEmptyValue when set, from the
	 * scanned parameter. When the parameter has a class, the schema is rebuilt from it and
	 * attributes from the old schema are layered on top; otherwise the old schema is reused as is.
	 */
	protected Parameter copy2Parameter(final Parameter parameter, final RpcContext.AdvParameter adv) {
		parameter.setIn(dynamicType2In(adv.getIn()));

		Parameter _oldParameter = adv.getParameter();
		Schema _oldSchema = _oldParameter.getSchema();

		parameter.setDescription(_oldParameter.getDescription());
		parameter.setName(_oldParameter.getName());
		if (_oldParameter.getRequired() != null) {
			parameter.setRequired(_oldParameter.getRequired());
		}
		if (_oldParameter.getAllowEmptyValue() != null) {
			parameter.setAllowEmptyValue(_oldParameter.getAllowEmptyValue());
		}

		Schema build = null;
		if (adv.getClz() != null) {
			build = Extension.mapFieldType2Schema(adv.getClz());
		}

		if (build != null) {
			if (_oldSchema.getDeprecated() != null && _oldSchema.getDeprecated()) {
				build.setDeprecated(true);
			}

			// Description and title only fill gaps in the built schema, while maximum and minimum
			// always override it.
			if (runTime.isEmpty(build.getDescription()) && runTime.notEmpty(_oldSchema.getDescription())) {
				build.setDescription(_oldSchema.getDescription());
			}

			if (runTime.isEmpty(build.getTitle()) && runTime.notEmpty(_oldSchema.getTitle())) {
				build.setTitle(_oldSchema.getTitle());
			}

			if (_oldSchema.getMaximum() != null) {
				build.setMaximum(_oldSchema.getMaximum());
			}
			if (_oldSchema.getMinimum() != null) {
				build.setMinimum(_oldSchema.getMinimum());
			}

			parameter.setSchema(build);
		} else {
			parameter.setSchema(_oldSchema);
		}

		// Plural wrapping happens after merging, so the array items keep the merged attributes.
		if (adv.isPlural()) {
			ArraySchema arraySchema = new ArraySchema();
			arraySchema.setItems(parameter.getSchema());
			parameter.setSchema(arraySchema);
		}

		// drop the types set when a single type is already given
		if (parameter.getSchema() != null && runTime.notEmpty(parameter.getSchema().getType())
				&& parameter.getSchema().getTypes() != null && parameter.getSchema().getTypes().isEmpty() == false) {
			// When both a single type and a non-empty types set are present, the set is cleared
			// and only the single type remains.
			parameter.getSchema().setTypes(null);
		}

		return parameter;
	}
}

/*
 * Generates, through JavaPoet, the source of three classes for the current project: an API module
 * implementing Module, an API collector implementing Collector over the OpenAPI model types, and a
 * Jupiter tester for the module. One shared instance builds the fixed skeleton in its constructor.
 * Callers then add tags, services and merged OpenAPI info, which append statements to the
 * collector's private _init method or to new private methods that _init calls. Component methods
 * are different: they write into a method builder the caller supplies. The generated collector
 * constructor wires its maps into a fresh OpenAPI object and then calls _init, which
 * getFullApiCollectorBuilder closes exactly once; after that, addTags and registerServiceInfo
 * refuse further work.
 */
package hope.proto.wire.poet.api;

import static com.squareup.javapoet.TypeSpec.anonymousClassBuilder;
import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PROTECTED;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.Builder;
import hope.common.meta.artifact.Artifact;
import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectAuthority;
import hope.common.meta.project.ProjectIdentify;
import hope.common.meta.project.ProjectPersistence;
import hope.common.meta.project.ProjectStatus;
import hope.common.meta.version.Version;
import hope.common.service.Collector;
import hope.proto.mock.Mock;
import hope.proto.swagger.Authorization;
import hope.proto.swagger.JSONSchema;
import hope.proto.version.VersionTypeEnum;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.kola.context.KolaContextFromRuntime;
import hope.proto.wire.kola.context.PathInfo;
import hope.proto.wire.kola.context.ServiceInfo;
import hope.proto.wire.poet.writer.AbstractWriter;
import hope.proto.wire.poet.writer.utils.RuntimePoetWriter;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.swagger.ServiceBuilder;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.links.Link;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Extends AbstractWriter, from which it takes the type constants, naming strategies, helpers such
 * as notEmpty and normalize, the logger and swaggerRunTime used below.
 */
public class ApiCollectorBuilder extends AbstractWriter {

  /**
   * Shared writer whose builders produce the anonymous-class expressions that this class embeds
   * with "$L.build()" in the generated code.
   */
  static final RuntimePoetWriter runtimePoetWriter = RuntimePoetWriter.INSTANCE;

  /**
   * JavaPoet names of the runtime metadata types; using them with $T makes the generated code
   * import and reference those classes.
   */
  static final ClassName MODULE = ClassName.get(hope.common.service.Module.class);
  static final ClassName PROJECT = ClassName.get(Project.class);
  static final ClassName ARTIFACT = ClassName.get(Artifact.class);
  static final ClassName PROJECT_AUTHORITY = ClassName.get(ProjectAuthority.class);
  static final ClassName PROJECT_PERSISTENCE = ClassName.get(ProjectPersistence.class);
  static final ClassName PROJECT_PERSISTENCE_TYPE = ClassName.get(ProjectPersistence.Type.class);
  static final ClassName PROJECT_PERSISTENCE_FORMAT = ClassName.get(ProjectPersistence.Format.class);
  static final ClassName PROJECT_PERSISTENCE_UPPER = ClassName.get(ProjectPersistence.Upper.class);

  static final ClassName PROJECT_STATUS = ClassName.get(ProjectStatus.class);
  static final ClassName PROJECT_IDENTIFY = ClassName.get(ProjectIdentify.class);
  /**
   * Lazily created singleton, so every caller of getInstance shares the same builders and all
   * registrations land in one generated module and one collector.
   */
  protected static ApiCollectorBuilder API_BUILDER = null;

  /**
   * Project metadata read once in the constructor; its values are copied into the generated module
   * constructor as literals.
   */
  protected final Project project;

  protected final ClassName moduleCN;
  /**
   * Generated module class, which receives its constructor and the project, service and version
   * accessors in initModule.
   */
  protected final TypeSpec.Builder apiModuleBuilder;

  protected final ClassName collectorCN;
  /**
   * Generated collector class; it gains fields and getters in initCollector, one private method
   * per registered service, the optional _merger_api method, and finally _init.
   */
  protected final TypeSpec.Builder apiCollectorBuilder;
  /**
   * Body of the generated private _init method that the collector constructor calls. It is added
   * to the collector only by getFullApiCollectorBuilder, so statements appended after that are
   * never emitted.
   */
  protected final MethodSpec.Builder apiCollectorInitBuilder;

  protected final ClassName moduleTestCN;
  /**
   * Generated tester class, holding the single Jupiter test method built in initModule.
   */
  protected final TypeSpec.Builder apiModuleTestBuilder;
  /**
   * Tag names already emitted by addTags, so a name repeated in the same call or a later one is
   * written only once.
   */
  final Set<String> _tags = new HashSet<>();
  /**
   * Numbers the generated tag locals _tag_1, _tag_2 and so on, which all live in the one _init
   * method and so need distinct names.
   */
  final AtomicInteger _tagId = new AtomicInteger(0);
  final AtomicInteger _svId = new AtomicInteger(0);
  final AtomicInteger _opsId = new AtomicInteger(0);
  /**
   * Becomes true the first time getFullApiCollectorBuilder runs; _safe_check reads it to block
   * later tag and service registrations.
   */
  private final AtomicBoolean _built =
      new AtomicBoolean();
  protected String beanPkg;

  /**
   * Creates the shared instance on the first call. The constructor reads the project at that
   * moment, so later changes to project values are not reflected in the skeleton literals.
   */
  public static ApiCollectorBuilder getInstance() {
    if (API_BUILDER == null) {
      API_BUILDER = new ApiCollectorBuilder();
    }
    return API_BUILDER;
  }

  /**
   * Lowercases the package, turns dots and dollar signs into underscores and leaves the class name
   * as is. For example, pkg "com.demo.Api" and clz "User" give "com_demo_api_User", which serves
   * as an identifier suffix for generated method names.
   */
  public static String normalizeClassName(final String pkg, final String clz) {
    return pkg.toLowerCase().replace('.', '_').replace('$', '_') + "_" + clz;
  }

  /**
   * Name of the generated method that builds a component. For com.demo.Order this is
   * "_build_component_com_demo_Order"; only the simple name is appended, so a nested class
   * contributes its innermost name.
   */
  public static String componentName(final ClassName componentType) {
    return "_build_component_"
        .concat(ApiCollectorBuilder.normalizeClassName(componentType.packageName(),
            componentType.simpleName()));
  }

  /**
   * Name of the generated per-service method. For example, pkg "com.demo" and clz "UserService"
   * give "_build_service_com_demo_UserService"; registerServiceInfo both declares this method on
   * the collector and calls it from _init.
   */
  public static String serviceName(final String pkg, final String clz) {
    return "_build_service_".concat(ApiCollectorBuilder.normalizeClassName(pkg, clz));
  }

  /**
   * Builds the skeleton in a fixed order: names first, then type and method builders, then
   * initModule and initCollector, which both need the ClassNames and builders already assigned.
   */
  private ApiCollectorBuilder() {
    project = Project.getInstance();

    // All three generated classes share this package, formed by appending ".wire.api" to the
    // project package.
    beanPkg = project.getPackageName() + ".wire.api";

    // The renamed domain prefixes all three class names; for a prefix "Shop" they become
    // ShopApiModule, ShopApiCollector and ShopApiModuleTester.
    String prefix = classNameStrategy.rename(project.getDomain());
    String moduleClz = prefix + "ApiModule";
    String collectorClz = prefix + "ApiCollector";

    moduleCN = ClassName.get(beanPkg, moduleClz);
    collectorCN = ClassName.get(beanPkg, collectorClz);
    moduleTestCN = ClassName.get(beanPkg, moduleClz + "Tester");

    apiModuleBuilder = TypeSpec.classBuilder(moduleCN.simpleName());
    // The module implements Module parameterized with the concrete collector type, which lets its
    // service() accessor return that collector.
    apiModuleBuilder.addSuperinterface(ParameterizedTypeName.get(MODULE, collectorCN));
    apiModuleBuilder.addModifiers(PUBLIC);

    apiCollectorBuilder = TypeSpec.classBuilder(collectorCN.simpleName());
    apiCollectorBuilder.addModifiers(PUBLIC, FINAL);
    // Only the method header is set here. Statements accumulate as services, tags and merged info
    // are registered, and the method itself is built in getFullApiCollectorBuilder.
    apiCollectorInitBuilder = MethodSpec.methodBuilder("_init").addModifiers(PRIVATE);

    apiModuleTestBuilder = TypeSpec.classBuilder(moduleTestCN.simpleName());
    apiModuleTestBuilder.addModifiers(PUBLIC);

    initModule();
    initCollector();
  }

  public String getBeanPkg() {
    return beanPkg;
  }

  public ClassName getModuleCN() {
    return moduleCN;
  }

  public ClassName getCollectorCN() {
    return collectorCN;
  }

  /**
   * Fills the generated module with the project and api fields, a constructor that rebuilds the
   * project metadata, the three overriding accessors, and the tester method.
   */
  private void initModule() {
    // Project init
    apiModuleBuilder
        .addField(FieldSpec.builder(PROJECT, "project")
            .addModifiers(PROTECTED, FINAL)
            .build());

    // api
    apiModuleBuilder
        .addField(FieldSpec.builder(collectorCN, "api")
            .addModifiers(PROTECTED, FINAL)
            .build());

    // The generated module constructor creates a new Project and then copies each non-empty value
    // as a string literal, so the module carries a snapshot of the metadata present when this
    // builder was created.
    MethodSpec.Builder constructor = MethodSpec.constructorBuilder()
        .addStatement("project =  new $T()", PROJECT)
        .addModifiers(PUBLIC);

    // Generated Jupiter test whose local project is a ProjectIdentify built from the domain and
    // identifier literals; the common checks added by testBuilder use it for the locator lookup.
    MethodSpec.Builder _testBuilder = MethodSpec
        .methodBuilder("_test_" + moduleCN.simpleName())
        .addStatement("$T project =  new $T($S, $S)", PROJECT_IDENTIFY, PROJECT_IDENTIFY,
            project.getDomain(), project.getIdentifier())
        .addModifiers(PUBLIC)
        .addComment("This test work as Guardian of the consistent of the wire framework")
        .addComment("generated very first time, force all developers follow the rules")
        .addComment("if not check will broken")
        .addAnnotation(JUPITER_TEST);

    // The collector is created inside the module constructor, so constructing the module also runs
    // the collector constructor and its _init.
    constructor.addStatement("api =  new $T()", collectorCN);

    // A null or empty value emits no setter, leaving the generated Project with its own default
    // for that property.
    if (notEmpty(project.getName())) {
      constructor.addStatement("project.setName($S)", project.getName());
    }

    if (notEmpty(project.getDescription())) {
      constructor.addStatement("project.setDescription($S)", project.getDescription());
    }

    if (notEmpty(project.getDomain())) {
      constructor.addStatement("project.setDomain($S)", project.getDomain());
    }

    if (notEmpty(project.getPackageName())) {
      constructor.addStatement("project.setPackageName($S)", project.getPackageName());
    }

    if (notEmpty(project.getApplication())) {
      constructor.addStatement("project.setApplication($S)", project.getApplication());
    }

    if (notEmpty(project.getIdentifier())) {
      constructor.addStatement("project.setIdentifier($S)", project.getIdentifier());
    }

    if (notEmpty(project.getApiRoot())) {
      constructor.addStatement("project.setApiRoot($S)", project.getApiRoot());
    }

    // The nested Artifact is emitted only when present, with one setter statement for each of its
    // non-empty string fields.
    if (project.getArtifact() != null) {
      Artifact artifact = project.getArtifact();
      constructor.addStatement("$T artifact = new $T()", ARTIFACT, ARTIFACT);
      constructor.addStatement("project.setArtifact(artifact)");
      if (notEmpty(artifact.getArtifactId())) {
        constructor.addStatement("artifact.setArtifactId($S)", artifact.getArtifactId());
      }

      if (notEmpty(artifact.getGroupId())) {
        constructor.addStatement("artifact.setGroupId($S)", artifact.getGroupId());
      }

      if (notEmpty(artifact.getVersion())) {
        constructor.addStatement("artifact.setVersion($S)", artifact.getVersion());
      }
    }

    if (project.getStatus() != null) {
      ProjectStatus status = project.getStatus();
      constructor.addStatement("$T status = new $T()", PROJECT_STATUS, PROJECT_STATUS);
      constructor.addStatement("project.setStatus(status)");

      // A deprecated project sets the status flag and also marks the generated module class itself
      // with @Deprecated.
      if (status.isDeprecated()) {
        constructor.addStatement("status.setDeprecated(true)");
        apiModuleBuilder.addAnnotation(Deprecated.class);
      }

      if (notEmpty(status.getDeprecatedBy())) {
        constructor.addStatement("status.setDeprecatedBy($S)", status.getDeprecatedBy());
      }

      if (notEmpty(status.getDeprecatedReason())) {
        constructor.addStatement("status.setDeprecatedReason($S)", status.getDeprecatedReason());
      }

      if (notEmpty(status.getDeprecatedSince())) {
        constructor.addStatement("status.setDeprecatedSince($S)", status.getDeprecatedSince());
      }

      if (notEmpty(status.getCreatedTimestamp())) {
        constructor.addStatement("status.setCreatedTimestamp($S)", status.getCreatedTimestamp());
      }

      if (notEmpty(status.getUpdatedBy())) {
        constructor.addStatement("status.setUpdatedBy($S)", status.getUpdatedBy());
      }

      if (notEmpty(status.getCreatedBy())) {
        constructor.addStatement("status.setCreatedBy($S)", status.getCreatedBy());
      }

      if (notEmpty(status.getDeprecatedUpdatedTimestamp())) {
        constructor.addStatement("status.setDeprecatedUpdatedTimestamp($S)",
            status.getDeprecatedUpdatedTimestamp());
      }

    }

    ProjectAuthority authority = project.getAuthority();
    if (authority != null) {
      constructor.addStatement("$T authority = new $T()", PROJECT_AUTHORITY, PROJECT_AUTHORITY);
      constructor.addStatement("project.setAuthority(authority)");

      if (authority.getEnumClass() != null) {
        constructor.addStatement("authority.setEnumClass($S)", authority.getEnumClass());
      }

      // The $L argument is followed by a literal L, so a code prefix of 1000 is emitted as
      // setCodePrefix(1000L), a long literal.
      constructor.addStatement("authority.setCodePrefix($LL)", authority.getCodePrefix());
    }

    ProjectPersistence persistence = project.getPersistence();
    if (persistence != null) {
      constructor.addStatement("$T persistence = new $T()", PROJECT_PERSISTENCE,
          PROJECT_PERSISTENCE);
      constructor.addStatement("project.setPersistence(persistence)");
      // Persistence enums are written as constant references by name, such as
      // ProjectPersistence.Type followed by the constant name, so the generated code must compile
      // against the same enum constants.
      if (persistence.getIdentifyType() != null) {
        constructor.addStatement("persistence.setIdentifyType($T.$L)", PROJECT_PERSISTENCE_TYPE,
            persistence.getIdentifyType().name());
      }
      if (persistence.getTenantType() != null) {
        constructor.addStatement("persistence.setTenantType($T.$L)", PROJECT_PERSISTENCE_TYPE,
            persistence.getTenantType().name());
      }

      if (persistence.getFormat() != null) {
        constructor.addStatement("persistence.setFormat($T.$L)", PROJECT_PERSISTENCE_FORMAT,
            persistence.getFormat().name());

      }
      if (persistence.getUpper() != null) {
        constructor.addStatement("persistence.setUpper($T.$L)", PROJECT_PERSISTENCE_UPPER,
            persistence.getUpper().name());
      }
    }

    // The constructor is built only after every conditional statement above has been added to it.
    apiModuleBuilder.addMethod(constructor.build());

    // implement interface methods
    MethodSpec projectMethod = MethodSpec.methodBuilder("project")
        .addModifiers(PUBLIC)
        .returns(PROJECT)
        .addStatement("return project")
        .addAnnotation(Override.class)
        .build();
    apiModuleBuilder.addMethod(projectMethod);

    MethodSpec apiMethod = MethodSpec.methodBuilder("service")
        .returns(collectorCN)
        .addModifiers(PUBLIC)
        .addStatement("return api")
        .addAnnotation(Override.class)
        .build();
    apiModuleBuilder.addMethod(apiMethod);

    // The version is baked in as a string literal taken from the artifact at generation time.
    MethodSpec version = MethodSpec.methodBuilder("version")
        .returns(String.class)
        .addModifiers(PUBLIC)
        .addStatement("return $S", project.getArtifact().getVersion())
        .addAnnotation(Override.class)
        .build();
    apiModuleBuilder.addMethod(version);

    // for test
    testBuilder(_testBuilder);
    // The common checks are appended before the test method is built and added to the tester
    // class.
    apiModuleTestBuilder.addMethod(_testBuilder.build());
  }
  
  public TypeSpec.Builder getApiModuleTestBuilder() {
    return apiModuleTestBuilder;
  }
  /**
   * Appends the shared test body. It asserts that the service locator reports at least one
   * available project, and that looking up the module by the test's local project identify returns
   * a non-null result.
   */
  protected void testBuilder(MethodSpec.Builder _testBuilder) {
    _testBuilder
        .addComment("Common test");
    _testBuilder.addStatement("$T<$T> projects  =  $T.INSTANCE.availableProject()", HashSet.class,
        PROJECT_IDENTIFY, HOPE_WIRE_SERVICE_LOCATOR);
    _testBuilder.addStatement("$T.assertNotNull(projects)", JUPITER_ASSERTIONS);
    _testBuilder.addStatement("$T.assertTrue(projects.size() > 0)", JUPITER_ASSERTIONS);
    _testBuilder
        .addComment("Search by project identify");
    _testBuilder.addStatement("$T module1 = $T.INSTANCE.get(project) ", HOPE_WIRE_MODULE,
        HOPE_WIRE_SERVICE_LOCATOR);
    _testBuilder.addStatement("$L.assertNotNull(module1)", JUPITER_ASSERTIONS);
  }

  /**
   * Generates the collector skeleton. It declares the Collector interface over the swagger model
   * types, adds one protected final map field with an overriding getter for each component kind
   * and context, and adds a constructor that wires those maps into an OpenAPI object, plus the
   * registerPathClz helper.
   */
  private void initCollector() {
    // implements  interface
    ParameterizedTypeName collectorType =
        ParameterizedTypeName.get(Collector.class,
            OpenAPI.class,
            Schema.class,
            ApiResponse.class,
            Parameter.class,
            Example.class,
            RequestBody.class,
            Header.class,
            SecurityScheme.class,
            Link.class,
            Callback.class,
            Tag.class);
    // The type arguments bind the Collector interface's type parameters, so their order must match
    // that interface's declaration.
    apiCollectorBuilder.addSuperinterface(collectorType);

    // OpenAPI model exposed by the collector; the generated constructor creates it before _init
    // runs.
    apiCollectorBuilder
        .addField(FieldSpec.builder(A3_MODEL_OPENAPI, "api")
            .addModifiers(PROTECTED, FINAL)
            .build());

    apiCollectorBuilder.addMethod(
        MethodSpec.methodBuilder("getApi")
            .addAnnotation(Override.class)
            .addModifiers(PUBLIC)
            .returns(A3_MODEL_OPENAPI)
            .addStatement("return api")
            .build()
    );

    {
      // Maps a service's full name to its property map, filled by the generated _build_service_
      // methods; LinkedHashMap keeps services in registration order.
      final String fieldName = "servicesContext";
      FieldSpec.Builder fieldBuilder =
          FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP), fieldName)
              .initializer("new $T()", LinkedHashMap.class)
              .addModifiers(PROTECTED, FINAL);
      apiCollectorBuilder.addField(fieldBuilder.build());
      apiCollectorBuilder
          .addMethod(
              MethodSpec
                  .methodBuilder("getServicesContext")
                  .addAnnotation(Override.class)
                  .addModifiers(PUBLIC)
                  .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP))
                  .addStatement("return servicesContext")
                  .build());
    }

    {
      // Maps a normalized path to its property map. Services that produce the same path share one
      // entry through computeIfAbsent.
      final String fieldName = "pathsContext";
      FieldSpec.Builder fieldBuilder =
          FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP), fieldName)
              .initializer("new $T()", LinkedHashMap.class)
              .addModifiers(PROTECTED, FINAL);
      apiCollectorBuilder.addField(fieldBuilder.build());
      apiCollectorBuilder
          .addMethod(
              MethodSpec
                  .methodBuilder("getPathsContext")
                  .addAnnotation(Override.class)
                  .addModifiers(PUBLIC)
                  .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP))
                  .addStatement("return pathsContext")
                  .build());
    }

    // schemas
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_SCHEMA),
            "schemas").initializer("new $T()", LinkedHashMap.class).addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getSchemas").
        addAnnotation(Override.class).
        addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_SCHEMA))
        .addStatement("return schemas")
        .build());

    // responses
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_APIRESPONSE),
            "responses").initializer("new $T()", LinkedHashMap.class).addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getResponses").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
                STRING,
                A3_MODEL_APIRESPONSE))
            .addStatement("return responses").build());

    // parameters
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_PARAMETER),
            "parameters").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getParameters").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
                STRING,
                A3_MODEL_PARAMETER))
            .addStatement("return parameters").build());

    // examples
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_EXAMPLE),
            "examples").initializer("new $T()", LinkedHashMap.class).addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getExamples").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_EXAMPLE))
            .addStatement("return examples").build());

    // requestBodies
    apiCollectorBuilder.addField(
        FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_REQUESTBODY),
            "requestBodies").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getRequestBodies").addAnnotation(Override.class)
        .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
            STRING,
            A3_MODEL_REQUESTBODY))
        .addStatement("return requestBodies").build());

    // headers
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_HEADER),
            "headers").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getHeaders").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
                STRING,
                A3_MODEL_HEADER))
            .addStatement("return headers").build());

    // securitySchemes
    apiCollectorBuilder.addField(
        FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_SECURITYSCHEME),
            "securitySchemes").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getSecuritySchemes").addAnnotation(Override.class)
        .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
            STRING,
            A3_MODEL_SECURITYSCHEME))
        .addStatement("return securitySchemes").build());

    // links
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_LINK),
            "links").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getLinks").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP,
                STRING,
                A3_MODEL_LINK))
            .addStatement("return links").build());

    // callbacks
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_CALLBACK),
            "callbacks").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder
        .addMethod(MethodSpec.methodBuilder("getCallbacks").addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_CALLBACK))
            .addStatement("return callbacks").build());

    // tags
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_TAG),
            "tags").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());

    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getTags").
        addAnnotation(Override.class).
        addModifiers(PUBLIC).returns(ParameterizedTypeName.get(JAVA_MAP, STRING, A3_MODEL_TAG))
        .addStatement("return tags")
        .build());

    // extension
    apiCollectorBuilder.addField(
        FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, ClassName.OBJECT),
            "extensions").initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getExtensions").addAnnotation(Override.class)
        .addModifiers(PUBLIC)
        .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, ClassName.OBJECT))
        .addStatement("return extensions").build());

    // A plain HashMap, so unlike most maps here it keeps no order; it holds one class name per
    // path.
    final String pathClzMapName = "pathClzMap";
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, STRING),
            pathClzMapName).initializer("new $T()", HashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getPathClzMap").addAnnotation(Override.class)
        .addModifiers(PUBLIC)
        .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, STRING))
        .addStatement("return " + pathClzMapName).build());

    // Maps each class to the set of its paths, filled by the generated registerPathClz.
    final String clzPathMapName = "clzPathMap";
    apiCollectorBuilder
        .addField(FieldSpec.builder(
            ParameterizedTypeName.get(JAVA_MAP, STRING,
                ParameterizedTypeName.get(JAVA_SET, STRING)),
            clzPathMapName).initializer("new $T()", HashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getClzPathMap").addAnnotation(Override.class)
        .addModifiers(PUBLIC)
        .returns(ParameterizedTypeName.get(JAVA_MAP, STRING,
            ParameterizedTypeName.get(JAVA_SET, STRING)))
        .addStatement("return " + clzPathMapName).build());

    // clzContextMap
    final String clzContextMapName = "clzContextMap";
    apiCollectorBuilder
        .addField(FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP),
            clzContextMapName).initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());
    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getClzContextMap").addAnnotation(Override.class)
        .addModifiers(PUBLIC)
        .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, JAVA_MAP))
        .addStatement("return " + clzContextMapName).build());

    // Public static copy of the Components schema reference prefix, so generated code can reach
    // the constant through the collector class.
    apiCollectorBuilder.addField(
        FieldSpec.builder(STRING, "COMPONENTS_SCHEMAS_REF")
            .initializer("$T.COMPONENTS_SCHEMAS_REF", A3_MODEL_COMPONENTS)
            .addModifiers(PUBLIC, FINAL, STATIC)
            .build());
    
    // Component metadata keyed by canonical class name; builderComponent and buildEnumComponent
    // emit componentMap.put for each component into the caller's method.
    apiCollectorBuilder.addField(
        FieldSpec.builder(ParameterizedTypeName.get(JAVA_MAP, STRING, HOPE_API_COMPONENT), "componentMap")
            .initializer("new $T()", LinkedHashMap.class)
            .addModifiers(PROTECTED, FINAL)
            .build());

    apiCollectorBuilder.addMethod(MethodSpec.methodBuilder("getComponentMap").addAnnotation(Override.class)
            .addModifiers(PUBLIC)
            .returns(ParameterizedTypeName.get(JAVA_MAP, STRING, HOPE_API_COMPONENT))
            .addStatement("return componentMap").build());
    
    // Field initializers run before this constructor body, so every map is already non-null when
    // it is handed to Components below.
    MethodSpec.Builder constructor = MethodSpec.constructorBuilder()
        .addStatement("this.api =  new $T()", A3_MODEL_OPENAPI)
        .addModifiers(PUBLIC);


    // Components
    constructor.addStatement("$T components = new $T()", A3_MODEL_COMPONENTS, A3_MODEL_COMPONENTS);
    // Components is built from the collector's own map fields before _init runs; the tags map is
    // not among them and reaches the API separately at the end of _init.
    constructor.addStatement("components.setSchemas(schemas)");
    constructor.addStatement("components.responses(responses)");
    constructor.addStatement("components.setParameters(parameters)");
    constructor.addStatement("components.setRequestBodies(requestBodies)");
    constructor.addStatement("components.setHeaders(headers)");
    constructor.addStatement("components.setExamples(examples)");
    constructor.addStatement("components.setSecuritySchemes(securitySchemes)");
    constructor.addStatement("components.setLinks(links)");
    constructor.addStatement("components.setCallbacks(callbacks)");
    constructor.addStatement("components.setExtensions(extensions)");
    constructor.addStatement("api.components(components)");

    // Paths
    constructor.addStatement("api.setPaths(new $T())", A3_MODEL_PATHS);

    // Generated initialisation of services, components and tags
    constructor.addStatement("_init()");

    // The constructor ends by calling _init, which is declared on the collector only in
    // getFullApiCollectorBuilder, so the collector type is meant to be taken from that method.
    apiCollectorBuilder.addMethod(constructor.build());

    // Generated helper that records a path-to-class link in both directions. pathClzMap keeps the
    // last class put for a path, while clzPathMap collects each class's paths in a LinkedHashSet,
    // dropping duplicates and keeping first-seen order.
    apiCollectorBuilder.addMethod(
        MethodSpec.methodBuilder("registerPathClz")
            .addModifiers(PUBLIC)
            .addParameter(STRING, "path")
            .addParameter(STRING, "clz")
            .addStatement("pathClzMap.put(path, clz)")
            .addStatement("clzPathMap.computeIfAbsent(clz, s -> new $T<>()).add(path)",
                LinkedHashSet.class)
            .build()
    );

  }

  /**
   * Returns the collector builder without the _init method; getFullApiCollectorBuilder is the
   * variant that adds it.
   */
  public TypeSpec.Builder getApiCollectorBuilder() {
    return apiCollectorBuilder;
  }

  public  TypeSpec.Builder getApiModuleBuilder() {
    return apiModuleBuilder;
  }
  
  /**
   * Exposes the _init body so callers can append statements; appending only reaches the output if
   * done before getFullApiCollectorBuilder runs.
   */
  public MethodSpec.Builder getApiCollectorInitBuilder() {
    return apiCollectorInitBuilder;
  }

  /**
   * compareAndSet lets only the first call append the final tags statement and add _init, so
   * repeated calls return the same builder without a duplicate method. The tags statement goes
   * last so that every tags.put emitted earlier in _init, whether from addTags or _merger_api, is
   * in the list, in the generated LinkedHashMap's insertion order.
   */
  public TypeSpec.Builder getFullApiCollectorBuilder() {
    if(_built.compareAndSet(false, true)){
      apiCollectorInitBuilder.addStatement("api.tags(new $T<>(tags.values()))", ArrayList.class);
      apiCollectorBuilder.addMethod(apiCollectorInitBuilder.build());
    }
    return apiCollectorBuilder;
  }

  /**
   * Emits, for each new named tag, a Tag local in _init and a tags.put keyed by the tag name; null
   * or empty lists and tags without a name are skipped. For names "user" then "order" it writes
   * _tag_1 and _tag_2, and a later "user" is ignored.
   */
  public void addTags(final List<Tag> tags) {
    // Statements added to _init after it was built would never be emitted, so this fails fast with
    // WireException instead.
    _safe_check();
    if ((tags != null && !(tags.isEmpty()))) {
      tags.forEach(tag -> {
        if (notEmpty(tag.getName()) && !_tags.contains(tag.getName())) {
          _tags.add(tag.getName());
          int id = _tagId.incrementAndGet();
          apiCollectorInitBuilder.addComment("[START] Add tag: " + tag.getName());
          apiCollectorInitBuilder.addStatement("$T _tag_$L = new $T()", A3_MODEL_TAG, id,
              A3_MODEL_TAG);
          apiCollectorInitBuilder.addStatement("_tag_$L.setName($S)", id, tag.getName());
          if (notEmpty(tag.getDescription())) {
            apiCollectorInitBuilder
                .addStatement("_tag_$L.setDescription($S)", id, tag.getDescription());
          }
          apiCollectorInitBuilder.addStatement("tags.put($S, _tag_$L)", tag.getName(), id);
          apiCollectorInitBuilder.addComment("[END] Add tag: " + tag.getName());
        }
      });
    }
  }

  /**
   * Joins the service base path and the method path, first prefixing the project API root when one
   * is set. The root is read from Project.getInstance() on each call rather than from the cached
   * project field.
   */
  private String pathNormalizeWithGlobalProjectRootPath(final String rpcRootPath,
      final String methodPath) {
    final String root = Project.getInstance().getApiRoot();
    if (isEmpty(root)) {
      return normalize(rpcRootPath, methodPath);
    } else {
      return normalize(normalize(root, rpcRootPath), methodPath);
    }

  }

  /**
   * Generates one private method per service that fills servicesContext and pathsContext, and
   * mirrors the same facts into the runtime ServiceInfo and the swagger ServiceBuilder at
   * generation time. It then appends a call to that method in _init, so services are built in
   * registration order.
   */
  public void registerServiceInfo(final RpcContext.Rpc rpc,
      final String clzName,
      final String pkg,
      final boolean restrict,
      final String protoFrom) {
    _safe_check();
    // fullName keys both servicesContext and the runtime context lookup; the generated method name
    // derives from the same pkg and class through serviceName.
    String fullName = pkg + "." + clzName;
    String serviceBuilderMethodName = serviceName(pkg, clzName);
    ServiceInfo serviceInfo = KolaContextFromRuntime.INSTANCE.getOrCreate(fullName);
    ServiceBuilder serviceBuilder = swaggerRunTime.registerService(pkg, clzName, rpc);
    MethodSpec.Builder _serviceBuilderMethod = MethodSpec.methodBuilder(serviceBuilderMethodName)
        .addModifiers(PRIVATE, FINAL);

    // basic information
    _serviceBuilderMethod.addComment("----------------------------------------------------");
    _serviceBuilderMethod.addComment("START-[Service Context] $L", fullName);
    // computeIfAbsent returns the existing map when the key already has one, so the statements
    // below add to it instead of replacing it.
    _serviceBuilderMethod
        .addStatement("$T sc = servicesContext.computeIfAbsent($S, s-> new $T())", Map.class,
            fullName,
            LinkedHashMap.class);
    if (notEmpty(rpc.getDescription())) {
      _serviceBuilderMethod.addStatement("sc.put($S, $S)", "description", rpc.getDescription());
      serviceInfo.setDescription(rpc.getDescription());
    }

    if (notEmpty(protoFrom)) {
      _serviceBuilderMethod.addStatement("sc.put($S, $S)", "protoFrom", protoFrom);
      serviceInfo.setProtoFrom(protoFrom);
    }

    if (notEmpty(rpc.getName())) {
      _serviceBuilderMethod.addStatement("sc.put($S, $S)", "protoEntity", rpc.getName());
    }

    // The normalized base path goes into the service map and ServiceInfo, and also forms the
    // middle segment of every operation path below.
    final String rpcSingleServiceRootPath = normalizePathRootPath(rpc.getBasePath());
    _serviceBuilderMethod.addStatement("sc.put($S, $S)", "basePath", rpcSingleServiceRootPath);
    serviceInfo.setBasePath(rpcSingleServiceRootPath);

    if (rpc.isDeprecated()) {
      _serviceBuilderMethod.addStatement("sc.put($S, true)", "deprecated");
    }

    // paths method
    _serviceBuilderMethod.addStatement("$T<String> sc_paths = new $T()", List.class, ArrayList.class);
    // The list is put into the service map before any path is added; the generated sc_paths.add
    // calls below fill that stored list.
    _serviceBuilderMethod.addStatement("sc.put($S, sc_paths)", "paths");

    // Counter starting at 1 within each service, used only to name generated locals such as
    // _sc_paths_item_1; since each service gets its own method, the names cannot collide.
    int opId = 0;
    for (RpcContext.OperationMeta om : rpc.getOperations()) {
      opId++;
      final String finalNormalizedSingleMethodPath = pathNormalizeWithGlobalProjectRootPath(
          rpcSingleServiceRootPath, om.getPath());
      _serviceBuilderMethod.addComment("--------------------------");
      _serviceBuilderMethod.addComment("Register Path of this Service: [$L] $S", opId,
          finalNormalizedSingleMethodPath);
      _serviceBuilderMethod.addStatement("sc_paths.add($S)", finalNormalizedSingleMethodPath);
      // For the second operation this is "_sc_paths_item_2", the local that holds that path's map.
      final String pathMapName = "_sc_paths_item_" + opId;
      _serviceBuilderMethod
          .addStatement("$T $L = pathsContext.computeIfAbsent($S, s-> new $T())", Map.class,
              pathMapName, finalNormalizedSingleMethodPath, LinkedHashMap.class);

      // The runtime PathInfo is keyed by the same normalized path as the generated pathsContext
      // entry.
      PathInfo pathInfo = serviceInfo.getOrCreate(finalNormalizedSingleMethodPath);
      if (om.isDeprecated()) {
        _serviceBuilderMethod.addStatement("$L.put($S, true)", pathMapName, "deprecated");
        pathInfo.setDeprecated(true);
      }
      _serviceBuilderMethod
          .addStatement("$L.put($S, $S)", pathMapName, "action", om.getAction());
      _serviceBuilderMethod
          .addStatement("$L.put($S, $S)", pathMapName, "method", om.getMethodName());
      // Boolean flags are emitted with $L as the bare literals true or false, while string values
      // use $S and are quoted.
      _serviceBuilderMethod.addStatement("$L.put($S, $L)", pathMapName, "wrapper", om.isWrapper());
      _serviceBuilderMethod.addStatement("$L.put($S, $L)", pathMapName, "pageable", om.isPageable());

      _serviceBuilderMethod.addStatement("$L.put($S, $L)", pathMapName, "request", om.isRequest());
      _serviceBuilderMethod
          .addStatement("$L.put($S, $L)", pathMapName, "response", om.isResponse());
      _serviceBuilderMethod.addStatement("$L.put($S, $L)", pathMapName, "session", om.isSession());
      _serviceBuilderMethod
          .addStatement("$L.put($S, $L)", pathMapName, "inputPlural", om.isInputPlural());
      _serviceBuilderMethod
          .addStatement("$L.put($S, $L)", pathMapName, "outputPlural", om.isOutputPlural());

      // build a path context
      pathInfo.setActionByName(om.getAction().name());
      pathInfo.setMethod(om.getMethodName());
      pathInfo.setWrapper(om.isWrapper());
      pathInfo.setPageable(om.isPageable());
      pathInfo.setInputPlural(om.isInputPlural());
      pathInfo.setOutputPlural(om.isOutputPlural());
      // build multipart
      if (om.getRawOperation() != null && om.getRawOperation().getConsumesCount() > 0) {
        if ("multipart/form-data".equalsIgnoreCase(om.getRawOperation().getConsumes(0))) {
          if (RpcContext.Action.POST != om.getAction()) {
            throw new IllegalArgumentException("Multipart only support POST this is not: " + om.getPath());
          }
          _serviceBuilderMethod.addStatement("$L.put($S, $L)", pathMapName, "multipart", true);
          pathInfo.setMultipart(true);
        }
      }
      // "NA" means no priority was set, and in that case nothing is written.
      if (!"NA".equals(om.getPriority())) {
        _serviceBuilderMethod
            .addStatement("$L.put($S, $S)", pathMapName, "priority", om.getPriority());
      }
      String reqName = om.getRequestName();
      if (notEmpty(reqName)) {
        _serviceBuilderMethod.addStatement("$L.put($S, $S)", pathMapName, "requestName", reqName);
      }

      String requestRef = om.getRequestRef();
      String responseRef= om.getResponseRef();

      TypeName requestClz= null;
      TypeName responseClz = null;
      // guessMessageClz turns the reference into a TypeName using the restrict flag. $S stores its
      // text, so the generated map holds the class name as a string, while PathInfo receives the
      // TypeName itself.
      if (notEmpty(requestRef)) {
        requestClz = guessMessageClz(requestRef, restrict);
        _serviceBuilderMethod.addStatement("$L.put($S, $S)", pathMapName, "requestRef",
            requestClz);
        pathInfo.setRequestClz(requestClz);
      }

      if(notEmpty(responseRef)){
        responseClz =  guessMessageClz(responseRef, restrict);
        _serviceBuilderMethod.addStatement("$L.put($S, $S)", pathMapName, "responseRef",
            responseClz);
        pathInfo.setResponseClz(responseClz);
      }

      // Swagger Api
      Operation operation = om.getOperation();
      // Each swagger piece is rendered by runtimePoetWriter as an anonymous builder expression;
      // the generated statement calls build() on it inline and stores the result in the path map.
      if (operation != null) {
        _serviceBuilderMethod
            .addStatement("$L.put($S, $L.build())", pathMapName, "operation",
                runtimePoetWriter.operationInnerBuilder(operation).build());
      }

      List<RpcContext.AdvParameter> parameters = om.getParameters();
      if (notEmpty(parameters)) {
        _serviceBuilderMethod
            .addStatement("$L.put($S, $L.build())", pathMapName, "parameters",
                runtimePoetWriter.parameterListBuilder(parameters).build());
      }

      JSONSchema rawSchema = om.getRawSchema();
      if (rawSchema != null) {
        _serviceBuilderMethod
            .addStatement("$L.put($S, $L.build())", pathMapName, "validation",
                runtimePoetWriter.validationBuilder(rawSchema).build());

        // A rule is emitted only for a mock that is not the default instance and has a rule case
        // set, so an empty mock adds nothing.
        if (rawSchema.hasMock()) {
          Mock mock = rawSchema.getMock();
          if (mock != Mock.getDefaultInstance() && mock.getRuleCase() != Mock.RuleCase.RULE_NOT_SET) {
            _serviceBuilderMethod
                .addStatement("$L.put($S, $L.build())", pathMapName, "rule",
                    runtimePoetWriter.mockBuilder(mock).build());
          }

        }
      }

      if (om.getRawOperation() != null && om.getRawOperation().hasAuthorization()) {
        Authorization authorization = om.getRawOperation().getAuthorization();
        _serviceBuilderMethod
            .addStatement("$L.put($S, $L.build())", pathMapName, "authorization",
                runtimePoetWriter.authorizationBuilder(authorization).build());
      }

      // The group defaults to CUSTOMER. It takes the raw operation's group name only when a raw
      // operation exists and its group is not UNRECOGNIZED.
      String group = "CUSTOMER";
      if (om.getRawOperation() != null
          && hope.proto.swagger.Operation.Group.UNRECOGNIZED != om.getRawOperation().getGroup()) {
        group = om.getRawOperation().getGroup().name();
      }

      _serviceBuilderMethod.addStatement("$L.put($S, $S)", pathMapName, "group", group);
      _serviceBuilderMethod
          .addStatement("$L.put($S, $L)", pathMapName, "empty",
              om.getRawOperation().getBodyEmpty());

      // operation versions
      if (notEmpty(om.getVersions())) {
        // Operation versions fill a final list named after the path map, for example
        // _sc_paths_item_1_versions; being final lets the anonymous builder from versionBuilder
        // capture it.
        final String versionName = pathMapName + "_versions";
        _serviceBuilderMethod
            .addStatement("final $T<$T> $L = new $T()", List.class, Version.class, versionName,
                ArrayList.class);
        _serviceBuilderMethod
            .addStatement("$L.build()", versionBuilder(versionName, "add", om.getVersions()).build());
        _serviceBuilderMethod
            .addStatement("$L.put(\"versions\", $L)", pathMapName, versionName);
      }

      // Questions are decoded from their UTF-8 byte strings and emitted as an Arrays.asList call.
      if (om.getRawOperation().getQuestionsCount() > 0) {
        _serviceBuilderMethod.addStatement("$L.put($S, $T.asList($L))", pathMapName, "questions",
            Arrays.class, RuntimePoetWriter._asList(om.getRawOperation().getQuestionsList().asByteStringList().stream()
                .map(it -> it.toStringUtf8()).collect(Collectors.toList())));
      }

      // register service api
      serviceBuilder.addOperation(om,finalNormalizedSingleMethodPath,requestClz,responseClz,protoFrom);
    }

    // service version
    if (notEmpty(rpc.getVersions())) {
      // Service versions use the fixed local _svcVersion. The list is put into the service map
      // before it is filled, and the map entry still ends up holding the filled list.
      final String versionName = "_svcVersion";
      _serviceBuilderMethod
          .addStatement("final $T<$T> $L = new $T()", List.class, Version.class, versionName,
              ArrayList.class);
      _serviceBuilderMethod
          .addStatement("sc.put(\"versions\", $L)", versionName);

      _serviceBuilderMethod.addStatement("$L.build()",
          versionBuilder(versionName, "add", rpc.getVersions()).build());
    }

    _serviceBuilderMethod.addComment("END-[Service Context] $L", fullName);
    _serviceBuilderMethod.addComment("----------------------------------------------------");

    // The service method joins the collector and _init gains a call to it, which is what makes the
    // generated constructor run it.
    apiCollectorBuilder.addMethod(_serviceBuilderMethod.build());
    apiCollectorInitBuilder.addComment("Build For Service " + fullName);
    apiCollectorInitBuilder.addStatement("$L()", serviceBuilderMethodName);
  }


  /**
   * Guard used by addTags and registerServiceInfo: once getFullApiCollectorBuilder has run, _init
   * is already built and new statements could not reach it.
   */
  private void _safe_check() {
    if (_built.get()) {
      throw new WireException("Api collector builder #getFullApiCollectorBuilder been called before");
    }
  }

  /**
   * This builder is driven through its own register and build methods; the generic process entry
   * always throws RuntimeException.
   */
  @Override
  public void process(final hope.proto.wire.scanner.Collector collector) {
    throw new RuntimeException("ApiCollectorBuilder not support this as jordan want to save some ass");
  }

  /**
   * Writes into the caller's method builder the statements that create a component for a message
   * class, register it in componentMap under the canonical class name, and add one item per proto
   * field. The bean type builder is read to find each field's generated Java type.
   */
  public void builderComponent(final TypeSpec.Builder beanBuilder, final ClassName beanClz,
      final MethodSpec.Builder componentBuilderMethod,
      final PojoContext.ClassMeta classMeta, final String protoFrom) {
    componentBuilderMethod.addStatement("$T<$T, $T> res = new $T()", HOPE_API_COMPONENT,
        A3_MODEL_SCHEMA, A3_MODEL_SCHEMA, HOPE_API_COMPONENT);
    // The component is put into componentMap before its properties are set; the statements that
    // follow set those properties through the same res local.
    componentBuilderMethod.addStatement("componentMap.put($S, res)", beanClz.canonicalName());
    componentBuilderMethod.addStatement("res.setClzName($S)", beanClz.canonicalName());
    // The class meta name feeds both setName and, further down, setProtoEntity.
    if (notEmpty(classMeta.getName())) {
      componentBuilderMethod.addStatement("res.setName($S)", classMeta.getName());
    }
    if (notEmpty(protoFrom)) {
      componentBuilderMethod.addStatement("res.setProtoFrom($S)", protoFrom);
    }

    if (notEmpty(classMeta.getName())) {
      componentBuilderMethod.addStatement("res.setProtoEntity($S)", classMeta.getName());
    }

    Schema schema = classMeta.getSchema();
    if (schema != null) {
      if (notEmpty(schema.getDescription())) {
        componentBuilderMethod.addStatement("res.setDescription($S)", schema.getDescription());
      }
      if (notEmpty(schema.getTitle())) {
        componentBuilderMethod.addStatement("res.setTitle($S)", schema.getTitle());
      }
      // The schema payload is rendered by runtimePoetWriter and built inline in the generated
      // code.
      componentBuilderMethod.addStatement("res.setPayload($L.build())",
          runtimePoetWriter.schemaInnerBuilder(schema).build());

    }

    if (classMeta.isDeprecated()) {
      componentBuilderMethod.addStatement("res.setDeprecated(true)");
    }

    // Indexes the bean's generated fields by name; each proto field name is matched against it
    // after fieldNameStrategy renames it.
    Map<String, FieldSpec> fieldSpecMap = beanBuilder.fieldSpecs.stream()
        .collect(Collectors.toMap(it -> it.name, it -> it));
    // Numbers the item locals _0, _1 and so on; it advances only at the end of the loop, so every
    // field, matched or not, gets its own local.
    int idx = 0;
    for (PojoContext.ClassFieldMeta cfm : classMeta.getFields()) {
      componentBuilderMethod.addComment("Add field $L $L", idx, cfm.getName());
      componentBuilderMethod.addStatement("$T<$T> _$L = new $T()", HOPE_API_COMPONENT_ITEM,
          A3_MODEL_SCHEMA, idx, HOPE_API_COMPONENT_ITEM);
      final String fieldName = fieldNameStrategy.rename(cfm.getName());
      FieldSpec fieldSpec = fieldSpecMap.get(fieldName);
      // When the renamed field is missing from the bean, the mismatch is logged and no class is
      // set, but the item is still built and added.
      if(fieldSpec != null){
        switch (cfm.getComplex()) {
          case NONE: {
            componentBuilderMethod.addStatement("_$L.setClz($S)", idx, fieldSpec.type);
            break;
          }
          // LIST records the element type, so a List<String> field sets clz to "java.lang.String".
          // MAP records key and value, so Map<String, Long> sets clz "java.lang.String" and clz1
          // "java.lang.Long". Both cases cast the field type to ParameterizedTypeName.
          case LIST: {
            ParameterizedTypeName listPTN = (ParameterizedTypeName) fieldSpec.type;
            componentBuilderMethod
                .addStatement("_$L.setClz($S)", idx, listPTN.typeArguments.get(0));
            break;
          }
          case MAP: {
            ParameterizedTypeName mapPTN = (ParameterizedTypeName) fieldSpec.type;
            componentBuilderMethod
                .addStatement("_$L.setClz($S)", idx, mapPTN.typeArguments.get(0));
            componentBuilderMethod
                .addStatement("_$L.setClz1($S)", idx, mapPTN.typeArguments.get(1));
            break;
          }
        }
      }else{
        // Logs the bean, the proto field name and the available field names, so the mismatch
        // between parser and bean can be traced.
        logger.error("FIELD_PARSER_NOT_CONSISTENT {} \uff0c {}\uff0c {}", beanClz, cfm.getName(), fieldSpecMap.keySet());
      }
      
      if (notEmpty(cfm.getName())) {
        componentBuilderMethod.addStatement("_$L.setName($S)", idx, cfm.getName());
        componentBuilderMethod.addStatement("_$L.setFieldName($S)", idx, fieldName);
      }

      // Complex is written only for LIST or MAP; NONE and null leave the item at its default.
      if (cfm.getComplex() != null && cfm.getComplex() != PojoContext.Complex.NONE) {
        componentBuilderMethod.addStatement("_$L.setComplex($T.Complex.$L)", idx, HOPE_API_COMPONENT_ITEM,  cfm.getComplex().name());
      }

      JSONSchema rawSchema = cfm.getRawSchema();
      // The date format is stored as its enum constant name, while a customized format is stored
      // as given.
      if (rawSchema.hasDateFormat()) {
        componentBuilderMethod
            .addStatement("_$L.setDateFormat($S)", idx, rawSchema.getDateFormat().name());
      }

      if (notEmpty(rawSchema.getCustomizedDateFormat())) {
        componentBuilderMethod
            .addStatement("_$L.setCustomizedDateFormat($S)", idx,
                rawSchema.getCustomizedDateFormat());
      }

      if (cfm.getSchema() != null) {
        componentBuilderMethod.addStatement("_$L.setPayload($L.build())", idx,
            runtimePoetWriter.schemaInnerBuilder(cfm.getSchema()).build());
      }

      if (cfm.getRawSchema() != null) {
        componentBuilderMethod.addStatement("_$L.setValidation($L.build())", idx,
            runtimePoetWriter.validationBuilder(cfm.getRawSchema()).build());

      }

      // Applies the same mock rule as for operations: nothing is emitted for a default mock or one
      // with no rule case.
      if (cfm.getRawSchema() != null && cfm.getRawSchema().hasMock()) {
        Mock mock = cfm.getRawSchema().getMock();
        if (mock != Mock.getDefaultInstance() && mock.getRuleCase() != Mock.RuleCase.RULE_NOT_SET) {
          componentBuilderMethod.addStatement("_$L.setRule($L.build())", idx,
              runtimePoetWriter.mockBuilder(mock).build());
        }

      }

      if (cfm.isDeprecated()) {
        componentBuilderMethod.addStatement("_$L.setDeprecated(true)", idx);
      }

      // The item is added to the component only after all of its properties have been set.
      componentBuilderMethod.addStatement("res.addItem(_$L)", idx);

      idx++;
    }

    // Component versions are added through res.addVersion. versionBuilder's own _0 and _1 locals
    // sit inside the anonymous class's method, so they do not clash with the item locals of the
    // same names here.
    if (notEmpty(classMeta.getVersions())) {
      componentBuilderMethod
          .addStatement("$L.build()", versionBuilder("res", "addVersion", classMeta.getVersions()).build());
    }

  }

  /**
   * Returns an anonymous Builder<String> whose build() creates one Version per entry and passes it
   * to name.method; for name "res" and method "addVersion" it emits res.addVersion(_0). Callers
   * embed it as "$L.build()", so the code runs inline where it is emitted and the returned "DONE"
   * is discarded. The target variable must be effectively final in the generated code for the
   * anonymous class to reach it.
   */
  private TypeSpec.Builder versionBuilder(final String name,
      final String method,
      final List<hope.proto.version.Version> versions) {
    TypeSpec.Builder typeBuilder = anonymousClassBuilder("")
        .addSuperinterface(
            ParameterizedTypeName.get(Builder.class, String.class));
    MethodSpec.Builder buildMethod = MethodSpec.methodBuilder("build")
        .addAnnotation(Override.class)
        .addModifiers(PUBLIC).returns(String.class);
    for (int i = 0; i < versions.size(); i++) {
      hope.proto.version.Version version = versions.get(i);

      buildMethod.addStatement("$T _$L = new $T()", Version.class, i, Version.class);
      if (notEmpty(version.getVersion())) {
        buildMethod.addStatement("_$L.setVersion($S)", i, version.getVersion());
      }

      if (notEmpty(version.getMessage())) {
        buildMethod.addStatement("_$L.setMessage($S)", i, version.getMessage());
      }

      if (notEmpty(version.getTimestamp())) {
        buildMethod.addStatement("_$L.setTimestamp($S)", i, version.getTimestamp());
      }

      if (notEmpty(version.getTrack())) {
        buildMethod.addStatement("_$L.setTrack($S)", i, version.getTrack());
      }

      if (notEmpty(version.getUpdatedBy())) {
        buildMethod.addStatement("_$L.setUpdatedBy($S)", i, version.getUpdatedBy());
      }

      // The type is emitted only for a real constant, excluding null, NA and UNRECOGNIZED.
      if (version.getType() != null && version.getType() != VersionTypeEnum.NA && version.getType() != VersionTypeEnum.UNRECOGNIZED) {
        buildMethod.addStatement("_$L.setType($T.$L)", i, hope.common.meta.version.Type.class,
            version.getType().name());
      }

      buildMethod.addStatement("$L.$L(_$L)", name, method, i);
    }

    buildMethod.addStatement("return \"DONE\"");
    typeBuilder.addMethod(buildMethod.build());
    return typeBuilder;
  }

  /**
   * Enum counterpart of builderComponent. It registers a component flagged as an enum, and
   * optionally as an authority or error enum, under the canonical class name, takes protoFrom from
   * the collector's proto file name, and sets a payload whose enum values list every constant.
   */
  public void buildEnumComponent(final ClassName beanClz, final MethodSpec.Builder componentBuilderMethod,
      final EnumContext.EnumMeta enumMeta, final hope.proto.wire.scanner.Collector collector,
      final boolean isAuthority, final boolean isError) {
    
    componentBuilderMethod.addStatement("$T<$T, $T> res = new $T()", HOPE_API_COMPONENT,
        A3_MODEL_SCHEMA, A3_MODEL_SCHEMA, HOPE_API_COMPONENT);
    componentBuilderMethod.addStatement("componentMap.put($S, res)", beanClz.canonicalName());
    componentBuilderMethod.addStatement("res.setClzName($S)", beanClz.canonicalName());
    componentBuilderMethod.addStatement("res.setEnumClz(true)");
    componentBuilderMethod.addStatement("res.setProtoFrom($S)", collector.getProtoContext().getFileName());
    if(isAuthority){
      componentBuilderMethod.addStatement("res.setEnumAuthorityClz(true)");
    }
    if(isError){
      componentBuilderMethod.addStatement("res.setEnumErrorClz(true)");
    }
    if (notEmpty(enumMeta.getName())) {
      componentBuilderMethod.addStatement("res.setName($S)", enumMeta.getName());
    }
    
    // The payload is built through a callback that receives the inner schema builder; the
    // statements inside it go into that builder, not into componentBuilderMethod.
    componentBuilderMethod.addStatement("res.setPayload($L.build())", runtimePoetWriter.schemaInnerBuilder(schemaBuilder -> {
      if (notEmpty(enumMeta.getTitle())) {
        schemaBuilder.addStatement("res.setTitle($S)", enumMeta.getTitle());
      }
      if (notEmpty(enumMeta.getDescription())) {
        schemaBuilder.addStatement("res.setDescription($S)", enumMeta.getDescription());
      }
      
      // For error enums the list element type is ERROR instead of the enum class; the values added
      // are still constants of beanClz.
      TypeName typeList = isError ? ParameterizedTypeName.get(JAVA_LIST,  ERROR) :   ParameterizedTypeName.get(JAVA_LIST,  beanClz);
      schemaBuilder.addStatement("$T values  = new $T()",typeList, ArrayList.class);
      
      // The first item becomes the default, so the enum needs at least one item; with an empty
      // item list get(0) throws IndexOutOfBoundsException.
      final String first = enumMeta.getItems().get(0).getName();
      enumMeta.getItems().forEach(it -> {
        schemaBuilder.addStatement("values.add($T.$L)", beanClz, it.getName());
      });
      
      schemaBuilder.addStatement("res.setDefault($T.$L)", beanClz, first);
      schemaBuilder.addStatement("res.setEnum(values)");
     
    }, beanClz).build() );
  }

  /**
   * Generates _merger_api, which fills one shared Info, Contact, License and
   * ExternalDocumentation, plus their extension maps, from every given OpenAPI, and appends a call
   * to it in _init. Null or empty input generates nothing.
   */
  public void mergerApi(final List<OpenAPI> apis) {
    if((apis != null && !apis.isEmpty())){
      MethodSpec.Builder mergerMethod = MethodSpec.methodBuilder("_merger_api").addModifiers(PRIVATE,FINAL);

      mergerMethod.addStatement("$T _info =  new $T()", A3_MODEL_INFO, A3_MODEL_INFO);
      mergerMethod.addStatement("$T _contact =  new $T()", A3_MODEL_CONTACT, A3_MODEL_CONTACT);
      mergerMethod.addStatement("$T _license =  new $T()", A3_MODEL_LICENSE, A3_MODEL_LICENSE);
      mergerMethod
          .addStatement("$T _external_documentation =  new $T()", A3_MODEL_EXTERNALDOCUMENTATION,
              A3_MODEL_EXTERNALDOCUMENTATION);

      mergerMethod
          .addStatement("$T<String,Object> _infoExtensions =  new $T()", Map.class, LinkedHashMap.class);
      mergerMethod
          .addStatement("$T<String,Object> _extensions =  new $T()", Map.class, LinkedHashMap.class);
      mergerMethod
          .addStatement("$T<String,Object> _lsExtensions =  new $T()", Map.class, LinkedHashMap.class);
      mergerMethod
          .addStatement("$T<String,Object> _ctExtensions =  new $T()", Map.class, LinkedHashMap.class);
      mergerMethod
          .addStatement("$T<String,Object> _ex_doc_extensions =  new $T()", Map.class, LinkedHashMap.class);

      // Each shared object is linked into the API once here; the per-API blocks below only set
      // fields on those objects.
      mergerMethod.addStatement("api.setInfo(_info)");
      mergerMethod.addStatement("api.setExtensions(_extensions)");
      mergerMethod.addStatement("_external_documentation.setExtensions(_ex_doc_extensions)");
      mergerMethod.addStatement("api.setExternalDocs(_external_documentation)");
      mergerMethod.addStatement("_contact.setExtensions(_ctExtensions)");
      mergerMethod.addStatement("_info.setContact(_contact)");
      mergerMethod.addStatement("_license.setExtensions(_lsExtensions)");
      mergerMethod.addStatement("_info.setLicense(_license)");
      mergerMethod.addStatement("_info.setExtensions(_infoExtensions)");

      // Each OpenAPI gets its own anonymous builder. Because all of them write the same shared
      // objects, a later API overwrites the non-empty fields of earlier ones: titles "A" then "B"
      // leave "B", while a field left empty keeps the earlier value.
      for(OpenAPI api: apis){
        TypeSpec.Builder typeBuilder = anonymousClassBuilder("")
            .addSuperinterface(
                ParameterizedTypeName.get(Builder.class, String.class));
        MethodSpec.Builder buildMethod =  MethodSpec.methodBuilder("build")
            .addAnnotation(Override.class)
            .addModifiers(PUBLIC).returns(String.class);

        if (api.getInfo() != null) {
          Info info = api.getInfo();
          if (notEmpty(info.getTitle())) {
            buildMethod.addStatement("_info.setTitle($S)", info.getTitle());
          }
          if (notEmpty(info.getDescription())) {
            buildMethod.addStatement("_info.setDescription($S)", info.getDescription());
          }
          if (notEmpty(info.getTermsOfService())) {
            buildMethod.addStatement("_info.setTermsOfService($S)", info.getTermsOfService());
          }
          if (notEmpty(info.getVersion())) {
            buildMethod.addStatement("_info.setVersion($S)", info.getVersion());
          }
          // Extension values are emitted as their toString() text, so non-string values arrive as
          // strings, and a repeated key takes the later value.
          if (notEmpty(info.getExtensions())) {
            info.getExtensions().forEach((key, value) -> {
              buildMethod.addStatement("_infoExtensions.put($S, $S)", key, value.toString());
            });
          }

          if (info.getContact() != null) {
            Contact contact = info.getContact();
            if (notEmpty(contact.getName())) {
              buildMethod.addStatement("_contact.setName($S)", contact.getName());
            }
            if (notEmpty(contact.getUrl())) {
              buildMethod.addStatement("_contact.setUrl($S)", contact.getUrl());
            }
            if (notEmpty(contact.getEmail())) {
              buildMethod.addStatement("_contact.setEmail($S)", contact.getEmail());
            }
            if (notEmpty(contact.getExtensions())) {
              contact.getExtensions().forEach((key, value) -> {
                buildMethod.addStatement("_ctExtensions.put($S, $S)", key, value.toString());
              });
            }
          }

          if (info.getLicense() != null) {
            License license = info.getLicense();
            if (notEmpty(license.getName())) {
              buildMethod.addStatement("_license.setName($S)", license.getName());
            }
            if (notEmpty(license.getUrl())) {
              buildMethod.addStatement("_license.setUrl($S)", license.getUrl());
            }
            if (notEmpty(license.getIdentifier())) {
              buildMethod.addStatement("_license.setIdentifier($S)", license.getIdentifier());
            }
            if (notEmpty(license.getExtensions())) {
              license.getExtensions().forEach((key, value) -> {
                buildMethod.addStatement("_lsExtensions.put($S, $S)", key, value.toString());
              });
            }
          }
        }

        if (notEmpty(api.getExtensions())) {
          api.getExtensions().forEach((key, value) -> {
            buildMethod.addStatement("_extensions.put($S, $S)", key, value.toString());
          });
        }

        if (api.getExternalDocs() != null) {
          ExternalDocumentation externalDocs = api.getExternalDocs();
          if (notEmpty(externalDocs.getUrl())) {
            buildMethod.addStatement("_external_documentation.setUrl($S)", externalDocs.getUrl());
          }
          if (notEmpty(externalDocs.getDescription())) {
            buildMethod.addStatement("_external_documentation.setDescription($S)", externalDocs.getDescription());
          }
          if (notEmpty(externalDocs.getExtensions())) {
            externalDocs.getExtensions().forEach((key, value) -> {
              buildMethod.addStatement("_ex_doc_extensions.put($S, $S)", key, value.toString());
            });
          }
        }


        buildMethod.addStatement("return \"DONE\"");
        typeBuilder.addMethod(buildMethod.build());
        mergerMethod.addStatement("$L.build()", typeBuilder.build());

        // Tags go straight into the collector's tags map keyed by name. A name already put by
        // addTags or by an earlier API is replaced if this statement runs later in _init.
        if ((api.getTags() != null && !(api.getTags().isEmpty()))) {
          api.getTags().forEach(item -> {
            mergerMethod.addStatement("tags.put($S, $L.build())", item.getName(),
                runtimePoetWriter.tagBuilder(item).build());
          });
        }
      }

      apiCollectorBuilder.addMethod(mergerMethod.build());

      // The call lands in _init at the point mergerApi runs, relative to tag and service
      // statements added before or after it.
      apiCollectorInitBuilder.addComment("Build OpenAPI information");
      apiCollectorInitBuilder.addStatement("_merger_api()");
    }
  }


}

/*
 * Gathers in one interface the JavaPoet type names that the code generators emit: error types,
 * Spring web and Feign annotations, Jakarta constraints, Swagger and OpenAPI models and
 * annotations, JUnit and Jackson. It also holds default helper methods that build the annotations
 * most generated types carry. The version, generated-marker and proto-origin helpers each start an
 * AnnotationSpec builder and add only the members whose inputs are present. They then either hand
 * the builder back or attach the built annotation to the caller's TypeSpec builder. The remaining
 * helpers test strings, collections and maps for emptiness and turn URL path fragments into
 * slash-led paths.
 */
package hope.proto.wire.poet;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.Builder;
import hope.common.adaptor.Empty;
import hope.common.enumeration.Enumeration;
import hope.common.meta.annotation.Kind;
import hope.common.meta.project.Project;
import hope.common.meta.version.Type;
import hope.common.service.WireServiceLocator;
import hope.common.service.api.Component;
import hope.common.service.api.ComponentItem;
import hope.common.service.api.Parameter;
import hope.common.service.api.Validation;
import hope.proto.version.Version;
import hope.proto.version.VersionTypeEnum;
import hope.proto.wire.Context;
import hope.proto.wire.utils.Helper;
import hope.proto.wire.utils.VersionGetter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface Constant {

    /**
     * Anonymous implementation with no members of its own, so callers can reach the default
     * methods through Constant.INSTANCE without writing an implementing class.
     */
    Constant INSTANCE = new Constant() {
    };

    /**
     * Double-brace initialization makes an anonymous HashSet subclass filled once when the
     * interface is initialized; the set stays mutable and is shared by every user of the constant.
     */
    Set<String> EMPTY_PROTO_TYPES = new HashSet<String>() {
        {
            // Protobuf descriptors write fully qualified type references with a leading dot, so
            // this form matches a resolved field or method type name.
            add(".google.protobuf.Empty");
            // The dotless form matches a type name written as it appears in a .proto source, so a
            // membership test succeeds with or without the dot.
            add("google.protobuf.Empty");
        }
    };

    // Errors
    ClassName ERRORS = ClassName.get("hope.common.api.error", "Errors");
    /**
     * Built from a package string and a simple name, so the generator needs none of these classes
     * on its own classpath; JavaPoet writes the import only when a generated file uses the name
     * through $T.
     */
    ClassName ERROR = ClassName.get("hope.common.api.error", "Error");
    ClassName PHASE = ClassName.get("hope.common.api.error", "Phase");
    ClassName SEVERITY = ClassName.get("hope.common.api.error", "Severity");
    ClassName HTTP_STATUS = ClassName.get("hope.common.api.error", "HttpStatus");

    // Enum
    ClassName ENUMERATION = ClassName.get(Enumeration.class);
    /**
     * A nested class reference, emitted as Enumeration.EnumerationsHelper with only the outer
     * Enumeration imported.
     */
    ClassName ENUMERATIONS_HELPER = ClassName.get(Enumeration.EnumerationsHelper.class);


    // Hope API
    ClassName HOPE_API_PARAMETER = ClassName.get(Parameter.class);
    ClassName HOPE_API_COMPONENT = ClassName.get(Component.class);
    ClassName HOPE_API_COMPONENT_ITEM = ClassName.get(ComponentItem.class);
    ClassName HOPE_API_VALIDATION = ClassName.get(Validation.class);
    /**
     * Refers to the nested Parameter.Type, which generated code spells as Parameter.Type.
     */
    ClassName HOPE_API_PARAMETER_IN = ClassName.get(Parameter.Type.class);
    ClassName HOPE_API_BUILDER = ClassName.get(Builder.class);


    ClassName GENERATED = ClassName.get("javax.annotation", "Generated");
    ClassName JAVA_MAP = ClassName.get("java.util", "Map");
    ClassName JAVA_SET = ClassName.get(Set.class);
    ClassName JAVA_LIST = ClassName.get("java.util", "List");
    ClassName BIG_DECIMAL = ClassName.get(BigDecimal.class);
    ClassName LOCAL_DATE = ClassName.get(LocalDate.class);
    ClassName UUID = ClassName.get(java.util.UUID.class);
    ClassName LOCAL_DATE_TIME = ClassName.get(LocalDateTime.class);
    ClassName EMPTY = ClassName.get(Empty.class);
    ClassName LOCAL_TIME = ClassName.get(LocalTime.class);
    /**
     * The element type is boxed, so this names Byte[] rather than byte[]; BYTES on the next line
     * names the same array type.
     */
    TypeName BYTE_ARRAY = ArrayTypeName.of(TypeName.BYTE.box());
    TypeName BYTES = ArrayTypeName.of(TypeName.BYTE.box());
    ClassName STRING = ClassName.get(String.class);
    ClassName DEPRECATED = ClassName.get(Deprecated.class);
    ClassName COLLECTIONS = ClassName.get(Collections.class);

    //SpringBoot Mapping
    ClassName REQUEST_MAPPING = ClassName.get("org.springframework.web.bind.annotation", "RequestMapping");
    ClassName GET = ClassName.get("org.springframework.web.bind.annotation", "GetMapping");
    ClassName POST = ClassName.get("org.springframework.web.bind.annotation", "PostMapping");
    ClassName PUT = ClassName.get("org.springframework.web.bind.annotation", "PutMapping");
    ClassName DELETE = ClassName.get("org.springframework.web.bind.annotation", "DeleteMapping");
    ClassName REST_CONTROLLER = ClassName.get("org.springframework.web.bind.annotation", "RestController");
    ClassName CONTROLLER = ClassName.get("org.springframework.web.bind.annotation", "Controller");
    ClassName SERVLET_REQUEST = ClassName.get("javax.servlet", "ServletRequest");
    ClassName SERVLET_RESPONSE = ClassName.get("javax.servlet", "ServletResponse");

    ClassName PATH_VARIABLE = ClassName.get("org.springframework.web.bind.annotation", "PathVariable");
    ClassName REQUEST_HEADER = ClassName.get("org.springframework.web.bind.annotation", "RequestHeader");
    ClassName REQUEST_PARAM = ClassName.get("org.springframework.web.bind.annotation", "RequestParam");
    ClassName REQUEST_PART = ClassName.get("org.springframework.web.bind.annotation", "RequestPart");

    //Validation
    ClassName VALIDATED = ClassName.get("org.springframework.web.bind.annotation", "Validated");

    //Feign Client
    ClassName FEIGN_CLIENT = ClassName.get("org.springframework.cloud.openfeign", "FeignClient");

    //WE Platform
    ClassName PAGEABLE = ClassName.get("we.hope.common", "PageableData");
    ClassName RESULT = ClassName.get("we.hope.common", "Result");
    ClassName BASE_CONTROLLER = ClassName.get("we.hope.web.common", "BaseController");

    //JAVA API
    ClassName JAVAX_VALID_NOT_BLANK = ClassName.get("jakarta.validation.constraints", "NotBlank");
    ClassName JAVAX_VALID_NOT_EMPTY = ClassName.get("jakarta.validation.constraints", "NotEmpty");
    ClassName JAVAX_VALID_NOT_NULL = ClassName.get("jakarta.validation.constraints", "NotNull");
    ClassName JAVAX_VALID_NULL = ClassName.get("jakarta.validation.constraints", "Null");
    ClassName JAVAX_VALID_PAST = ClassName.get("jakarta.validation.constraints", "Past");
    ClassName JAVAX_VALID_PAST_OR_PRESENT = ClassName.get("jakarta.validation.constraints", "PastOrPresent");
    ClassName JAVAX_VALID_FUTURE_OR_PRESENT = ClassName.get("jakarta.validation.constraints", "FutureOrPresent");
    ClassName JAVAX_VALID_FUTURE = ClassName.get("jakarta.validation.constraints", "Future");
    ClassName JAVAX_VALID_PATTERN = ClassName.get("jakarta.validation.constraints", "Pattern");
    ClassName JAVAX_VALID_POSITIVE = ClassName.get("jakarta.validation.constraints", "Positive");
    ClassName JAVAX_VALID_POSITIVE_OR_ZERO = ClassName.get("jakarta.validation.constraints", "PositiveOrZero");
    ClassName JAVAX_VALID_NEGATIVE_OR_ZERO = ClassName.get("jakarta.validation.constraints", "NegativeOrZero");
    ClassName JAVAX_VALID_NEGATIVE = ClassName.get("jakarta.validation.constraints", "Negative");
    ClassName JAVAX_VALID_MIN = ClassName.get("jakarta.validation.constraints", "Min");
    ClassName JAVAX_VALID_MAX = ClassName.get("jakarta.validation.constraints", "Max");
    ClassName JAVAX_VALID_DECIMAL_MIN = ClassName.get("jakarta.validation.constraints", "DecimalMin");
    ClassName JAVAX_VALID_DECIMAL_MAX = ClassName.get("jakarta.validation.constraints", "DecimalMax");
    ClassName JAVAX_VALID_SIZE = ClassName.get("jakarta.validation.constraints", "Size");
    ClassName JAVAX_VALID_EMAIL = ClassName.get("jakarta.validation.constraints", "Email");
    ClassName JAVAX_VALID_DIGITS = ClassName.get("jakarta.validation.constraints", "Digits");
    ClassName JAVAX_VALID_ASSERT_TRUE = ClassName.get("jakarta.validation.constraints", "AssertTrue");
    ClassName JAVAX_VALID_ASSERT_FALSE = ClassName.get("jakarta.validation.constraints", "AssertFalse");

    // Swagger
    ClassName SWAGGER_API = ClassName.get("io.swagger.annotations", "Api");
    ClassName SWAGGER_API_OPERATION = ClassName.get("io.swagger.annotations", "ApiOperation");
    ClassName SWAGGER_API_MODEL = ClassName.get("io.swagger.annotations", "ApiModel");
    ClassName SWAGGER_API_MODEL_PROPERTY = ClassName.get("io.swagger.annotations", "ApiModelProperty");
    ClassName SWAGGER_API_PARAM = ClassName.get("io.swagger.annotations", "ApiParam");
    ClassName SWAGGER_API_RESPONSES = ClassName.get("io.swagger.annotations", "ApiResponses");
    ClassName SWAGGER_API_RESPONSE = ClassName.get("io.swagger.annotations", "ApiResponse");

    // OpenAPI v3
    ClassName A3_MODEL_OPENAPI30 = ClassName.get("io.swagger.v3.oas.models.annotations", "OpenAPI30");
    ClassName A3_MODEL_OPENAPI31 = ClassName.get("io.swagger.v3.oas.models.annotations", "OpenAPI31");
    ClassName A3_MODEL_CALLBACK = ClassName.get("io.swagger.v3.oas.models.callbacks", "Callback");
    ClassName A3_MODEL_COMPONENTS = ClassName.get("io.swagger.v3.oas.models", "Components");
    ClassName A3_MODEL_EXAMPLE = ClassName.get("io.swagger.v3.oas.models.examples", "Example");
    ClassName A3_MODEL_EXTERNALDOCUMENTATION = ClassName.get("io.swagger.v3.oas.models", "ExternalDocumentation");
    ClassName A3_MODEL_HEADER = ClassName.get("io.swagger.v3.oas.models.headers", "Header");
    ClassName A3_MODEL_CONTACT = ClassName.get("io.swagger.v3.oas.models.info", "Contact");
    ClassName A3_MODEL_INFO = ClassName.get("io.swagger.v3.oas.models.info", "Info");
    ClassName A3_MODEL_LICENSE = ClassName.get("io.swagger.v3.oas.models.info", "License");
    ClassName A3_MODEL_LINK = ClassName.get("io.swagger.v3.oas.models.links", "Link");
    ClassName A3_MODEL_SCHEMA = ClassName.get("io.swagger.v3.oas.models.media", "Schema");
    ClassName A3_MODEL_OPENAPI = ClassName.get("io.swagger.v3.oas.models", "OpenAPI");
    ClassName A3_MODEL_OPERATION = ClassName.get("io.swagger.v3.oas.models", "Operation");
    ClassName A3_MODEL_PARAMETER = ClassName.get("io.swagger.v3.oas.models.parameters", "Parameter");
    ClassName A3_MODEL_REQUESTBODY = ClassName.get("io.swagger.v3.oas.models.parameters", "RequestBody");
    ClassName A3_MODEL_PATHS = ClassName.get("io.swagger.v3.oas.models", "Paths");
    ClassName A3_MODEL_APIRESPONSE = ClassName.get("io.swagger.v3.oas.models.responses", "ApiResponse");
    ClassName A3_MODEL_SECURITYREQUIREMENT = ClassName.get("io.swagger.v3.oas.models.security", "SecurityRequirement");
    ClassName A3_MODEL_SECURITYSCHEME = ClassName.get("io.swagger.v3.oas.models.security", "SecurityScheme");
    ClassName A3_MODEL_TAG = ClassName.get("io.swagger.v3.oas.models.tags", "Tag");

    // OpenAPI v3 Annotations
    ClassName A3_ANNOTATION_EXTENSION = ClassName.get("io.swagger.v3.oas.annotations.extensions", "Extension");
    ClassName A3_ANNOTATION_EXTENSIONPROPERTY = ClassName.get("io.swagger.v3.oas.annotations.extensions", "ExtensionProperty");
    ClassName A3_ANNOTATION_EXTENSIONS = ClassName.get("io.swagger.v3.oas.annotations.extensions", "Extensions");
    ClassName A3_ANNOTATION_EXTERNALDOCUMENTATION = ClassName.get("io.swagger.v3.oas.annotations", "ExternalDocumentation");
    ClassName A3_ANNOTATION_CONTENT = ClassName.get("io.swagger.v3.oas.annotations.media", "Content");
    ClassName A3_ANNOTATION_SCHEMA = ClassName.get("io.swagger.v3.oas.annotations.media", "Schema");
    ClassName A3_ANNOTATION_APIRESPONSE = ClassName.get("io.swagger.v3.oas.annotations.responses", "ApiResponse");
    ClassName A3_ANNOTATION_APIRESPONSES = ClassName.get("io.swagger.v3.oas.annotations.responses", "ApiResponses");

    // Common
    ClassName HOPE_WIRE_SERVICE_LOCATOR = ClassName.get(WireServiceLocator.class);
    /**
     * Written fully qualified because a bare Module would resolve to java.lang.Module, which every
     * compilation unit imports implicitly.
     */
    ClassName HOPE_WIRE_MODULE = ClassName.get(hope.common.service.Module.class);

    // Unit Test
    ClassName JUPITER_ASSERTIONS = ClassName.get("org.junit.jupiter.api", "Assertions");
    ClassName JUPITER_TEST = ClassName.get("org.junit.jupiter.api", "Test");

    // Other
    ClassName JSON_FORMAT = ClassName.get("com.fasterxml.jackson.annotation", "JsonFormat");


    // General functions

    default AnnotationSpec.Builder version(final Version version) {
        // The annotation class is named in full because the imported Version is the proto-side
        // model passed in as the argument, not this annotation.
        var ab = AnnotationSpec.builder(hope.common.guardian.annotation.Version.class);
        // Every string member is added only when the value is non-null and not blank, so a member
        // is never emitted with an empty or whitespace-only value, and the annotation's own
        // default applies instead.
        if (notEmpty(version.getVersion())) {
            ab.addMember("version", "$S", version.getVersion());
        }
        if (notEmpty(version.getUpdatedBy())) {
            ab.addMember("updatedBy", "$S", version.getUpdatedBy());
        }
        if (notEmpty(version.getTimestamp())) {
            ab.addMember("timestamp", "$S", version.getTimestamp());
        }
        if (notEmpty(version.getTrack())) {
            ab.addMember("track", "$S", version.getTrack());
        }
        if (notEmpty(version.getMessage())) {
            ab.addMember("message", "$S", version.getMessage());
        }
        // A null type, NA or UNRECOGNIZED all leave the member out; UNRECOGNIZED is the value a
        // protobuf enum takes when the wire holds a number the enum does not define.
        if (version.getType() != null && version.getType() != VersionTypeEnum.NA && version.getType() != VersionTypeEnum.UNRECOGNIZED) {
            // The emitted code names a constant of the metadata Type enum by the proto enum
            // constant's name, so both enums must share constant names or the generated source
            // will not compile.
            ab.addMember("type", "$T.$L", Type.class, version.getType().name());
        }
        // The builder is returned unbuilt, so the caller can add further members before calling
        // build.
        return ab;
    }

    /**
     * Adds a javax.annotation.Generated annotation to the given type builder; two flags on the
     * shared Context decide whether the value carries the generator version and whether a date
     * member is added.
     */
    default void addTypeSpecTrivialStuff(final TypeSpec.Builder builder) {
        final var generated = AnnotationSpec.builder(GENERATED);
        if (Context.INSTANCE.isGeneratedVersion()) {
            // The version from VersionGetter is wrapped in angle brackets inside the value string,
            // so the emitted text reads as the team label followed by the version in brackets.
            generated.addMember("value", "$S", "H.O.P.E. Infra Team Version: <" + VersionGetter.INSTANCE.getVersion() + ">");
        } else {
            generated.addMember("value", "$S", "H.O.P.E. Infra Team");
        }

        if (Context.INSTANCE.isGeneratedTime()) {
            // The date is taken at the moment of generation, so output regenerated from the same
            // input differs whenever this flag is on.
            generated.addMember("date", "$S", Helper.now());
        }

        // The annotation is built only after all members are chosen; AnnotationSpec.Builder cannot
        // change an annotation that has already been built.
        builder.addAnnotation(generated.build());
    }

    default void addProtoFromMeta(
            final TypeSpec.Builder builder,
            final String protoFrom,
            final String protoEntity,
            final Kind kind
    ) {
        final var protoFromMeta = AnnotationSpec.builder(ClassName.get("hope.common.meta.annotation", "ProtoFrom"));
        if (notEmpty(protoFrom)) {
            protoFromMeta.addMember("value", "$S", protoFrom);
        }
        // Reads the plugin version from the project-wide Project singleton, so it must be set up
        // before generation begins.
        final var pluginVersion = Project.getInstance().getBuilder().getPluginVersion();
        // The plugin version is written only when version output is enabled and the value is
        // neither blank nor the placeholder "NA" in any letter case, so "na" is also skipped.
        if (Context.INSTANCE.isGeneratedVersion() && notEmpty(pluginVersion) && !"NA".equalsIgnoreCase(pluginVersion)) {
            protoFromMeta.addMember("pluginVersion", "$S", pluginVersion);
        }
        // Entity and kind go in together or not at all: with a blank entity or a null kind,
        // neither member is written.
        if (notEmpty(protoEntity) && kind != null) {
            protoFromMeta.addMember("entity", "$S", protoEntity);
            protoFromMeta.addMember("kind", "$T.$L", Kind.class, kind.name());
        }
        builder.addAnnotation(protoFromMeta.build());
    }


    /**
     * Whitespace-only text counts as empty because of isBlank, so isEmpty("  ") returns true.
     */
    default boolean isEmpty(final String given) {
        return given == null || given.isBlank();
    }

    default boolean notEmpty(final String given) {
        return !isEmpty(given);
    }

    /**
     * Raw Collection and Map parameters let any element or key types be passed without generics at
     * the call site; null and empty are treated the same.
     */
    default boolean notEmpty(final Collection collection) {
        return collection != null && !collection.isEmpty();
    }

    default boolean notEmpty(final Map map) {
        return map != null && !map.isEmpty();
    }

    default boolean isEmpty(final Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Turns a root path into a single leading slash with no trailing slash. For example, " api/v1/
     * " is trimmed to "api/v1/", prefixed to "/api/v1/", and then cut to "/api/v1".
     */
    default String normalizePathRootPath(final String path) {
        // Null, empty or blank input maps to the root "/".
        if (path == null || path.isBlank()) {
            return "/";
        }
        var normalized = path.trim();
        if (normalized.charAt(0) != '/') {
            normalized = "/".concat(normalized);
        }
        // The length check keeps "/" itself from being cut to an empty string; only one trailing
        // slash is removed, so "a//" becomes "/a/".
        if (normalized.length() > 1 && normalized.charAt(normalized.length() - 1) == '/') {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Joins a base prefix and a path with exactly one slash between them. For example, base "api/"
     * and path "users" give "/api" plus "/users", which is "/api/users". This uses isEmpty, not
     * isBlank, so whitespace is kept as given and not trimmed.
     */
    default String normalize(String base, String path) {
        StringBuilder result = new StringBuilder();
        if (base != null && !base.isEmpty()) {
            String normalizedPrefix = base.startsWith("/") ? base : "/" + base;
            // A trailing slash on the base is dropped so the slash that the path adds is not
            // doubled; a base of "/" adds nothing at all.
            result.append(normalizedPrefix.endsWith("/") ? normalizedPrefix.substring(0, normalizedPrefix.length() - 1) : normalizedPrefix);
        }
        if (path != null && !path.isEmpty()) {
            // The path keeps any trailing slash: base "api" with path "/" gives "/api/".
            String normalizedPath = path.startsWith("/") ? path : "/" + path;
            result.append(normalizedPath);
        }
        // When both parts add nothing, as with two nulls or a base of "/" and no path, the result
        // falls back to "/" rather than an empty string.
        return result.length() == 0 ? "/" : result.toString();
    }

}

/*
 * Provides the building blocks a swagger generator uses to turn Java field types into OpenAPI
 * schemas and to build shared envelope schemas. Field types are boxed and looked up in
 * BUILD_IN_TYPE; other classes become references by simple name, list-like parameterized types
 * become array schemas, and anything else throws WireException. Default methods build the page
 * request, pageable, response wrapper and error schemas, and consolidateBuildInType nests an
 * element schema inside list, page and wrapper shapes. The wrapper and error schemas point to
 * Error, ProblemPhase and ProblemSeverity by name, so enrichComponents must add those to the same
 * components for the references to resolve.
 */
package hope.proto.wire.swagger;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;

import hope.common.adaptor.Empty;
import hope.proto.swagger.Parameter;
import hope.proto.wire.exceptions.WireException;

import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Implementers inherit every schema builder as a default method and may override the two field
 * hooks; all constants here are implicitly public static final.
 */
public interface Extension {
    String PAGE_REQUEST      = "PageRequest";
    String ERROR             = "Error";
    String JSON              = "application/json";
    /**
     * Keys starting with "x-" are OpenAPI vendor extensions; ENUM_TYPE and RUNTIME_META are the
     * ones the v1 phase and severity schemas below write.
     */
    String PROJECT           = "x-hope-project";
    String RUNTIME_META      = "x-hope-rt-meta";
    String ENUM_TYPE         = "x-hope-enum-type";
    String VERSION           = "x-hope-version";
    String MAP_KEY           = "x-hope-map-key";
    String MAP_VALUE         = "x-hope-map-value";
    String ALIAS             = "x-hope-field-alias";
    String VALIDATION        = "x-hope-validation";
    String OPERATION         = "x-hope-operation";
    /**
     * Holds the same names as PROBLEM_SEVERITY and PROBLEM_PHASE, which are the schemas
     * enrichComponents registers.
     */
    Set<String> _PREDEFINED_CLZ = Set.of("ProblemSeverity", "ProblemPhase");
    /**
     * Keys are boxed type names, so callers must box before lookup; each factory builds a new
     * schema on every call, so callers can change the result without affecting later lookups.
     */
    Map<TypeName, SchemaFactory> BUILD_IN_TYPE = new HashMap<>() {{
       put(TypeName.BOOLEAN.box(),                                 ()->boolSchema());
       put(TypeName.DOUBLE.box(),                                  ()->doubleSchema());
       put(TypeName.FLOAT.box(),                                   ()->floatSchema());
       put(TypeName.INT.box(),                                     ()->integerSchema());
       put(TypeName.LONG.box(),                                    ()->longSchema());
       put(ClassName.get(String.class),                            ()->stringSchema());
       put(ClassName.get(LocalDate.class),                         ()->dateSchema());
       // Both java.util.Date and LocalDate are described as date-only strings, so any time part of
       // a Date is not shown in the schema.
       put(ClassName.get(Date.class),                              ()->dateSchema());
       put(ClassName.get(LocalDateTime.class),                     ()->dateTimeSchema());
       put(ClassName.get(LocalTime.class),                         ()->timeSchema());
       put(ClassName.get(UUID.class),                              ()->new UUIDSchema());
       put(ClassName.get(BigDecimal.class),                        ()->bigDecimalSchema());
       // A byte array becomes a binary-format string, while a single Byte or a Short becomes a
       // plain integer schema.
       put(ArrayTypeName.of(TypeName.BYTE.box()),                  ()->bytesSchema());
       put(TypeName.BYTE.box(),                                    ()->byteSchema());
       put(TypeName.SHORT.box(),                                   ()->integerSchema());
       // Empty is described as a plain string schema.
       put(ClassName.get(Empty.class),                             ()->stringSchema());
    }};

    /**
     * Raw types whose parameterized form becomes an ArraySchema; the set types are included, so a
     * Set field is also described as an array.
     */
    Set<ClassName> LIST_KIND = new HashSet<>() {{
       add(ClassName.get(List.class));
       add(ClassName.get(ArrayList.class));
       add(ClassName.get(Vector.class));
       add(ClassName.get(Set.class));
       add(ClassName.get(HashSet.class));
       add(ClassName.get(LinkedHashSet.class));
    }};

    String PROBLEM_PHASE     = "ProblemPhase";
    String PROBLEM_SEVERITY  = "ProblemSeverity";
    /**
     * File name read from the "common/" classpath folder by enrichComponents.
     */
    String COMMON_VERSION    = "2.9.4-RELEASE.json";

    static Schema bytesSchema() {
        var schema = new StringSchema();
        schema.setFormat("binary");
        return schema;
    }

    static Schema byteSchema() {
        var schema = new IntegerSchema();
        return schema;
    }

    static Schema dateSchema() {
        var schema = new StringSchema();
        schema.setFormat("date");
        return schema;
    }

    static Schema dateTimeSchema() {
        var schema = new StringSchema();
        schema.setFormat("date-time");
        return schema;
    }
    static Schema timeSchema() {
        var schema = new StringSchema();
        schema.setFormat("time");
        return schema;
    }

    /**
     * Starts as a StringSchema but its type is overwritten to "number", so it is published as a
     * number with the custom "bigDecimal" format.
     */
    static Schema bigDecimalSchema() {
        var schema = new StringSchema();
        schema.setType("number");
        schema.setFormat("bigDecimal");
        return schema;
    }


    static Schema boolSchema() {
        return new BooleanSchema();
    }

    static Schema stringSchema() {
        return new StringSchema();
    }

    /**
     * Built from a bare Schema with "integer" added to its type set, and format int64 to tell it
     * apart from the int32 IntegerSchema.
     */
    static Schema longSchema() {
        var schema = new Schema();
        schema.addType("integer");
        schema.setFormat("int64");
        return schema;
    }

    static Schema doubleSchema() {
        var schema = new Schema();
        schema.addType("number");
        schema.setFormat("double");
        return schema;
    }

    static Schema floatSchema() {
        var schema = new Schema();
        schema.addType("number");
        schema.setFormat("float");
        return schema;
    }

    static Schema integerSchema() {
        return new IntegerSchema();
    }

    /**
     * @param typeName id type
     * @return schema of the build-in type, or null if the type is not build-in
     */
    static Schema buildIdMap(final TypeName typeName) {
        // Boxing turns a primitive such as int into Integer so it can match the boxed map keys.
        var               boxed = typeName.box();
        SchemaFactory factory = BUILD_IN_TYPE.getOrDefault(boxed, SchemaFactory.FAIL);
        // FAIL returns null, so any type missing from BUILD_IN_TYPE gives null here instead of
        // throwing.
        return factory.schema();
    }

    /**
     * to normal type
     * @param typeName {@link TypeName}
     * @return normal type to schema {@link Schema}
     */
    static Schema mapFieldType2Schema(final TypeName typeName) {
        // Resolution order matters: the built-in lookup comes first, then a plain class, then a
        // parameterized list type.
        var               boxed = typeName.box();
        SchemaFactory factory = BUILD_IN_TYPE.getOrDefault(boxed, SchemaFactory.FAIL);
        var               schema  = factory.schema();
        if(schema != null) {
            return schema;
        } {
            // Any non-built-in class becomes an object schema whose $ref is only its simple name,
            // which the swagger model expands into a components/schemas reference, so two classes
            // sharing a simple name map to the same reference.
            if(boxed instanceof ClassName) {
                final var      className       = (ClassName) boxed;
                final var      res             = new ObjectSchema();
                res.set$ref(className.simpleName());
                return res;
            }

            // A parameterized type is never a ClassName, so List<Foo> skips the branch above and
            // is handled here.
            if(boxed instanceof ParameterizedTypeName pta) {
                var rawType = pta.rawType;
                if(LIST_KIND.contains(rawType)) {
                    // Only the first type argument is read; for example List<String> gives an
                    // array of string items and List<Foo> gives items referring to Foo.
                    var underlying = pta.typeArguments.get(0);
                    var as = new ArraySchema();
                    // Type arguments are already reference types, so they are looked up without
                    // boxing.
                    var _schema = BUILD_IN_TYPE.getOrDefault(underlying, SchemaFactory.FAIL).schema();
                    if(_schema != null) {
                        as.setItems(_schema);
                    } else {
                        if(underlying instanceof ClassName) {
                            var _item = new ObjectSchema();
                            _item.set$ref(((ClassName) underlying).simpleName());
                            as.setItems(_item);
                        } else {
                            // Nested generic items such as List<List<Foo>> have no ClassName to
                            // refer to and are rejected.
                            throw new WireException("LIST_CONTAIN_COMPLEX_ITEM "+typeName);
                        }
                    }
                    return as;
                }
            }
            // Reached for parameterized types that are not list-like (for example a Map) and for
            // any other kind of TypeName.
            throw new WireException("Not support kind type for the swagger generator  "+typeName);
        }
    }

    /**
     * No-op hooks; implementers override them to handle map fields and plain or list fields.
     */
    default void processMapField(final hope.proto.wire.scanner.context.PojoContext.ClassFieldMeta cfm, final TypeName keyType, final TypeName valueType, final String fieldName) {}
    default void processNormalField(hope.proto.wire.scanner.context.PojoContext.ClassFieldMeta cfm, TypeName rawType, boolean isList, final String fieldName) {}
    /**
     * Describes the page request: page starts at zero, size runs from 1 to 1024, and sort is a
     * list of "property,(asc|desc)" strings.
     */
    default Schema pageRequest() {
        var pageRequest = new ObjectSchema();
        pageRequest.setDescription("分页查询Parameter对象");
        pageRequest.setTitle(PAGE_REQUEST);
        {
            var page = new IntegerSchema();
            page.setTitle("page");
            page.setDescription("Zero-based page index (0..N)");
            page.setMinimum(BigDecimal.ZERO);
            pageRequest.addProperty("page", page);
        }
        {
            var size = new IntegerSchema();
            size.setTitle("size");
            size.setDescription("The size of the page to be returned");
            // The default is set as the string "20", not as a number.
            size.setDefault("20");
            size.setMaximum(BigDecimal.valueOf(1024));
            size.setMinimum(BigDecimal.ONE);
            pageRequest.addProperty("size", size);
        }
        {
            var sort = new ArraySchema();
            sort.setDescription("Sorting criteria in the format: property,(asc|desc). \nDefault sort order is ascending. \nMultiple sort criteria are supported.");
            var sortItem = new StringSchema();
            sort.items(sortItem);
            pageRequest.addProperty("sort", sort);
        }
        return pageRequest;
    }

    /**
     * Maps a parameter location to its OpenAPI "in" value; null, QUERY and any value not listed
     * all give "query".
     */
    default String dynamicType2In(final Parameter.IN type) {
        if(type == null) {
            return "query";
        }
        return switch (type) {
            case HEADER -> "header";
            case PATH -> "path";
            case COOKIE -> "cookie";
            case SESSION -> "session";
            default -> "query";
        };
    }

    /**
     * Page metadata shared by pageable responses: pageIndex starts at 1, while pageSize,
     * totalCount and totalPage start at 0; consolidateBuildInType adds the "data" list.
     */
    default ObjectSchema partialPageableSchema() {
	    final var obj = new ObjectSchema();
        {
            var pageIndex = new IntegerSchema();
            pageIndex.setExample("1,2,3");
            pageIndex.setDescription("当前页码");
            pageIndex.setMinimum(BigDecimal.ONE);
            obj.addProperty("pageIndex", pageIndex);
        }
        {
            var pageSize = new IntegerSchema();
            pageSize.setExample("1,2,3");
            pageSize.setDescription("单页数量");
            pageSize.setMinimum(BigDecimal.ZERO);
            obj.addProperty("pageSize", pageSize);
        }
        {
            var totalCount = new IntegerSchema();
            totalCount.setExample("1,2,3");
            totalCount.setDescription("总数");
            totalCount.setMinimum(BigDecimal.ZERO);
            obj.addProperty("totalCount", totalCount);
        }
        {
            var totalPage = new IntegerSchema();
            totalPage.setExample("1,2,3");
            totalPage.setDescription("总页数");
            totalPage.setMinimum(BigDecimal.ZERO);
            obj.addProperty("totalPage", totalPage);
        }
	    return obj;
    }

    /**
     * Wraps an element schema in up to two layers; for example isWrapper=true, isPageable=false,
     * isPlural=true gives a wrapper whose "data" is an array of the schema.
     */
    default Schema consolidateBuildInType(final boolean isWrapper, final boolean isPageable, final boolean isPlural, final Schema schema) {
        Schema res = null;
        // Pageable takes precedence over plural: with both set, the result is a page object whose
        // "data" is an array, never a bare array.
        if(isPageable) {
            res  = partialPageableSchema();
            final var datas                 = new ArraySchema();
            datas.setItems(schema);
            datas.setDescription("数据列表");
            res.addProperty("data", datas);
        } else if(isPlural) {
            res = new ArraySchema();
            res.setItems(schema);
        }
        // The wrapper holds the inner result from above if one was built, or else the original
        // schema directly.
        if(isWrapper) {
           final var wrapper = partialWrapperSchema();
           wrapper.addProperty("data",res == null ? schema : res);
            res = wrapper;
        }
        // With all three flags false, the schema passed in is returned unchanged.
        return res == null ? schema : res;
    }

	/**
	 * 部分填充的class
	 * @return {@link ObjectSchema}
	 */
	default ObjectSchema partialWrapperSchema() {
		final var wrapper = new ObjectSchema();
		{
			var code = new IntegerSchema();
			code.setName("code");
			code.setDescription("返回码,零成功,非零失败");
			wrapper.addProperty("code", code);
		}
		{
			var message = new StringSchema();
			message.setDescription("返回提示信息");
			wrapper.addProperty("message", message);
		}
		{
			var errs = new ArraySchema();
			errs.setTitle("errors");
			errs.setDescription("错误详情列表");
			var errSchema = new Schema();
			// Refers to the Error schema by name; it resolves only after enrichComponents has
			// registered Error in the same components.
			errSchema.set$ref(ERROR);
			errs.setItems(errSchema);
			wrapper.addProperty("errors", errs);
		}
		return wrapper;
	}

    /**
     * Built-in Error schema, used only when the bundled common definition lacks Error or cannot be
     * read.
     */
    @Deprecated
    default ObjectSchema errorSchema() {
        final var error = new ObjectSchema();
        error.setTitle("Error");
        error.setDescription("错误对象");
        {
            var code = new IntegerSchema();
            code.setName("code");
            code.setDescription("error code");
            code.setExample("1000001001");
            error.addProperty("code", code);
        }
        {
            var title = new StringSchema();
            title.setDescription("error title");
            title.setExample("USER_NAME_EMPTY");
            error.addProperty("title", title);
        }
        {
            var description = new StringSchema();
            description.setDescription("error description(primary language)");
            description.setExample("user name should not be empty");
            error.addProperty("description", description);
        }
        {
            var description = new StringSchema();
            description.setDescription("error description(second language)");
            description.setExample("用户名不可以为空");
            error.addProperty("description2", description);
        }
        {
            var field = new StringSchema();
            field.setDescription("error field");
            field.setExample("name");
            error.addProperty("field", field);
        }
        {
            var path = new StringSchema();
            path.setDescription("error file path");
            path.setExample("user.name");
            error.addProperty("path", path);
        }
        {
            var input = new StringSchema();
            input.setDescription("input value");
            input.setExample("Jake.Bush");
            error.addProperty("rejectedValue", input);
        }
        {
            var tips = new StringSchema();
            tips.setDescription("tips");
            tips.setExample("price must greater than zero example:1000.12");
            error.addProperty("tips", tips);
        }
        {
            var constraint = new StringSchema();
            constraint.setDescription("constraint rule");
            constraint.setExample("POSITIVE|NOT_EMPTY|REG_EXP");
            error.addProperty("constraint", constraint);
        }
        {
            // Phase and severity are references to the enum schemas that enrichComponents
            // registers next to Error.
            var phase = new Schema<String>();
            phase.setDescription("error phase");
            phase.set$ref(PROBLEM_PHASE);
            phase.setExample("DOMAIN: error happen in domain layer");
            error.addProperty("phase", phase);
        }
        {
            var severity = new Schema<String>();
            severity.setDescription("error severity");
            severity.set$ref(PROBLEM_SEVERITY);
            severity.setExample("ERROR: logic broken");
            error.addProperty("severity", severity);
        }
        {
            var domain = new StringSchema();
            domain.setDescription("domain");
            domain.setExample("business domain: order");
            error.addProperty("domain", domain);
        }
        {
           final var properties = new MapSchema();
           properties.setDescription("Other properties(KV), flat to normal fields refer to the problem details");
           properties.setExample("Key-Value pair: no_service <-> schedule closed");
           error.addProperty("properties", properties);
        }
        return error;
    }

    /**
     * Adds the shared Error, ProblemSeverity and ProblemPhase schemas from the bundled common
     * definition, falling back to the built-in v1 schemas when it cannot be read
     * @param components target components
     */
    default void enrichComponents(final Components components) {
        // The bundled schemas win over the built-in ones when present; each of the three names is
        // then added to the caller's components.
        try {
            final var mapper     = Json31.mapper();
            // Uses the OpenAPI 3.1 JSON mapper and loads the file through this class's class
            // loader.
            final var common = mapper
		            .readValue(getClass().getClassLoader().getResourceAsStream("common/"+COMMON_VERSION), OpenAPI.class);
            final var shared       = common.getComponents();
            final var exists            = shared.getSchemas();
            // getOrDefault evaluates its default first, so each fallback schema is built even when
            // the bundled one is used.
            final var _error        = exists.getOrDefault(ERROR, errorSchema());
            final var _severity = exists.getOrDefault(PROBLEM_SEVERITY, v1SeveritySchema());
            final var _phase = exists.getOrDefault(PROBLEM_PHASE, v1PhaseSchema());
            components.addSchemas(ERROR, _error);
            components.addSchemas(PROBLEM_SEVERITY, _severity);
            components.addSchemas(PROBLEM_PHASE, _phase);
        } catch (Throwable e) {
            components.addSchemas(ERROR, errorSchema());
            components.addSchemas(PROBLEM_SEVERITY, v1SeveritySchema());
            components.addSchemas(PROBLEM_PHASE, v1PhaseSchema());
        }
    }

    /**
     * Describes the phase as a string with three const choices (CONTROLLER, SERVICE, DOMAIN)
     * listed as oneOf, and marks it as an enum for later stages.
     */
    @Deprecated
    default Schema<String> v1PhaseSchema() {
        Schema<String> phase = new StringSchema();
        phase.setDescription("The happen phase of the problem");
        phase.setTitle(PROBLEM_PHASE);

        List<Schema> oneOfs = new ArrayList<>();
        {
            final var             schema = new StringSchema();
            schema.setConst("CONTROLLER");
            schema.setDescription("Controller Layer problem");
            schema.setExample("CONTROLLER");
            schema.setTitle("CONTROLLER");
            oneOfs.add(schema);
        }
        {
            final var             schema = new StringSchema();
            schema.setConst("SERVICE");
            schema.setDescription("Service Layer problem");
            schema.setExample("SERVICE");
            schema.setTitle("SERVICE");
            oneOfs.add(schema);
        }
        {
            final var             schema = new StringSchema();
            schema.setConst("DOMAIN");
            schema.setDescription("Domain Layer problem");
            schema.setExample("DOMAIN");
            schema.setTitle("DOMAIN");
            oneOfs.add(schema);
        }


        // The enum marker is stored as the string "true", not a boolean.
        phase.addExtension(ENUM_TYPE, "true");
        // LinkedHashMap keeps clz before protoFrom when the extension is written out.
        Map<String, String> dynamicMeta = new LinkedHashMap<>();
        dynamicMeta.put("clz", "hope.common.wire.constant.ProblemPhase");
        dynamicMeta.put("protoFrom", "hope/common.proto/constant/common.proto");
        phase.addExtension(RUNTIME_META, dynamicMeta);

        phase.setOneOf(oneOfs);
        phase.setExample("CONTROLLER");

        return phase;
    }


    /**
     * Same layout as the phase schema, with four const choices (LOW, WARN, ERROR, FATAL) and ERROR
     * as the example.
     */
    @Deprecated
    default Schema<String> v1SeveritySchema() {
        Schema<String> severity = new StringSchema();
        severity.setDescription("The severity of the problem");
        severity.setTitle(PROBLEM_SEVERITY);

        List<Schema> oneOfs = new ArrayList<>();
        {
            final var             schema = new StringSchema();
            schema.setConst("LOW");
            schema.setDescription("Low, no big affect");
            schema.setExample("LOW");
            schema.setTitle("LOW");
            oneOfs.add(schema);
        }
        {
            final var             schema = new StringSchema();
            schema.setConst("WARN");
            schema.setDescription("Warn, business error can retry");
            schema.setExample("WARN");
            schema.setTitle("WARN");
            oneOfs.add(schema);
        }
        {
            final var             schema = new StringSchema();
            schema.setConst("ERROR");
            schema.setExample("ERROR");
            schema.setTitle("ERROR");
            schema.setDescription("Error, business can not continue");
            oneOfs.add(schema);
        }
        {
            final var             schema = new StringSchema();
            schema.setConst("FATAL");
            schema.setExample("FATAL");
            schema.setTitle("FATAL");
            schema.setDescription("Fetal, disaster process may can not be recovered");
            oneOfs.add(schema);
        }
        severity.addExtension(ENUM_TYPE, "true");
        Map<String, String> dynamicMeta = new LinkedHashMap<>();
        dynamicMeta.put("clz", "hope.common.wire.constant.ProblemSeverity");
        dynamicMeta.put("protoFrom", "hope/common.proto/constant/common.proto");
        severity.addExtension(RUNTIME_META, dynamicMeta);

        severity.setOneOf(oneOfs);
        severity.setExample("ERROR");

        return severity;
    }

}

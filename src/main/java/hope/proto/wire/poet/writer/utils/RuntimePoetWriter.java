/*
 * Generates Java source with JavaPoet: each public builder method returns an anonymous class
 * implementing a Builder interface, whose overriding build() method recreates a Swagger model
 * (tag, schema, parameter, operation), a parameter list, an authorization, a validation or a
 * mock-rule map from values known at generation time. Nested objects are generated as their own
 * anonymous classes and spliced into the parent's build() body with "$L.build()", so a whole
 * schema tree becomes one nested expression. mockSchema and validationSchema take the other path
 * and write plain Java maps into a live Schema's extensions instead of emitting code. The two mock
 * paths share one rule-by-rule switch shape, one emitting put statements and one filling a map,
 * and both give the same keys.
 */
package hope.proto.wire.poet.writer.utils;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.Builder;
import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectAuthority;
import hope.common.service.api.Validation;
import hope.proto.mock.ArrayRule;
import hope.proto.mock.BoolRule;
import hope.proto.mock.ChinaAddressRule;
import hope.proto.mock.ChineseNameRule;
import hope.proto.mock.ChineseRule;
import hope.proto.mock.ColorRule;
import hope.proto.mock.DateRule;
import hope.proto.mock.ImageRule;
import hope.proto.mock.MapRule;
import hope.proto.mock.Mock;
import hope.proto.mock.Nature;
import hope.proto.mock.NumberRule;
import hope.proto.mock.Pool;
import hope.proto.mock.StringRule;
import hope.proto.swagger.Authorization;
import hope.proto.swagger.JSONSchema;
import hope.proto.swagger.RBAC;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.guardian.Manager;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.SpecVersion;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.tags.Tag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-element enum, so INSTANCE is the one shared writer. Apart from the logger it keeps no
 * state, and each builder method starts from a fresh TypeSpec.Builder, so calls do not depend on
 * each other's order.
 */
public enum RuntimePoetWriter implements Constant {
    INSTANCE;

    /**
     * Fixed set of six role-scope names, filled by an instance-initializer block inside an
     * anonymous HashSet subclass.
     */
    private static final Set<String> SUPPORT_QUICK_RULES = new HashSet<String>() {{
        add("PLATFORM");
        add("PLATFORM_MANAGER");
        add("PLATFORM_OWNER");
        add("ORIGINATION");
        add("ORIGINATION_MANGER");
        add("ORIGINATION_OWNER");
    }};

    /**
     * Used on the unknown-rule, unknown-kind and unknown-checker branches, just before they throw
     * or fall back.
     */
    final Logger logger = LoggerFactory.getLogger(RuntimePoetWriter.class);

    /**
     * Turns each element's toString() into a quoted, escaped Java string literal through the
     * JavaPoet $S rule, then joins them with bare commas, so the result can be spliced through $L
     * into Arrays.asList(...) or Set.of(...). For example, the values a and b"c become "a","b\"c".
     * An empty collection gives an empty string, which is why callers check for emptiness first. A
     * null element fails on toString().
     */
    public static String _asList(final Collection candidates) {
        List<String> quoted = (List<String>) candidates.stream()
                .map(candidate -> CodeBlock.of("$S", candidate.toString()).toString()).collect(Collectors.toList());
        return Strings.join(quoted, ',');
    }

    /**
     * The generated build() starts from an empty Tag and sets only the fields that are non-empty
     * here, so unset fields keep the Tag defaults at runtime.
     */
    public TypeSpec.Builder tagBuilder(Tag item) {
        TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Tag.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Tag.class);

        // Every later statement refers to the local named res, and "return res" has to stay the
        // last statement added.
        methodBuilder.addStatement("$T res  = new $T()", Tag.class, Tag.class);
        if (notEmpty(item.getName())) {
            methodBuilder.addStatement("res.setName($S)", item.getName());
        }

        if (notEmpty(item.getDescription())) {
            methodBuilder.addStatement("res.setDescription($S)", item.getDescription());
        }

        if (item.getExternalDocs() != null) {
            // Declares a local named _ed in the generated body. The next statement refers to it by
            // that name, so the two names must match.
            _externalDocsHelper(methodBuilder, item.getExternalDocs(), "_ed");
            methodBuilder.addStatement("res.setExternalDocs(_ed)");
        }

        if (notEmpty(item.getExtensions())) {
            // A LinkedHashMap keeps extensions in the order this loop adds them. Each value goes
            // through $S, so the generated map holds every value as a string literal.
            methodBuilder.addStatement("$T<$T,$T> _extensions = new $T()",
                    Map.class, String.class, Object.class, LinkedHashMap.class);

            item.getExtensions().forEach((key, value) -> {
                methodBuilder.addStatement("_extensions.put($S, $S)", key, value);
            });

            methodBuilder.addStatement("res.setExtensions(_extensions)");
        }

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());

        return tb;
    }

    /**
     * Lets the caller supply the body. The anonymous class implements HOPE_API_BUILDER
     * parameterized with A3_MODEL_SCHEMA of the given type, and build() declares res as a plain
     * Schema before handing over the method builder.
     */
    public TypeSpec.Builder schemaInnerBuilder(UnwrapHelper.Callback<MethodSpec.Builder> callback,
                                               TypeName typeName) {

        ParameterizedTypeName schemaType = ParameterizedTypeName.get(A3_MODEL_SCHEMA, typeName);
        TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Constant.HOPE_API_BUILDER, schemaType));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Schema.class);

        methodBuilder.addStatement("$T res  = new $T()", Schema.class, Schema.class);

        // Runs after res is declared and before "return res" is added, so any statements the
        // callback adds can use res, and they appear in the order the callback adds them.
        callback.act(methodBuilder);

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());

        return tb;
    }

    /**
     * Emits one setter statement for each field that is set on the given schema, then recurses
     * into properties, so a whole property tree becomes nested anonymous builders inside a single
     * build() body.
     */
    public TypeSpec.Builder schemaInnerBuilder(final Schema schema) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Schema.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Schema.class);

        methodBuilder.addStatement("$T res  = new $T()", Schema.class, Schema.class);

        if (notEmpty(schema.getTitle())) {
            methodBuilder.addStatement("res.setTitle($S)", schema.getTitle());
        }

        if (notEmpty(schema.getDescription())) {
            methodBuilder.addStatement("res.setDescription($S)", schema.getDescription());
        }

        if (notEmpty(schema.getName())) {
            methodBuilder.addStatement("res.setName($S)", schema.getName());
        }

        if (notEmpty(schema.getType())) {
            methodBuilder.addStatement("res.setType($S)", schema.getType());
        }

        if (notEmpty(schema.getFormat())) {
            methodBuilder.addStatement("res.setFormat($S)", schema.getFormat());
        }

        // 指向非内部组件的引用
        if (notEmpty(schema.get$ref())) {
            if (!schema.get$ref().startsWith("#/components")) {
                // A literal "$" would be read as a JavaPoet placeholder, so the dollar sign is
                // passed in through $L to produce res.set$ref(...). References under
                // "#/components" are not emitted at all. Other references are passed through
                // Helper.judgePkg first.
                methodBuilder.addStatement("res.set$Lref($S)", "$", Helper.judgePkg(schema.get$ref()));
            }
        }

        if (notEmpty(schema.getPattern())) {
            methodBuilder.addStatement("res.setPattern($S)", schema.getPattern());
        }

        // Always emitted and not guarded like the fields around it. getSpecVersion() must return a
        // value, or name() throws during generation.
        methodBuilder.addStatement("res.setSpecVersion($T.$L)", SpecVersion.class, schema.getSpecVersion().name());

        if (notEmpty(schema.getExtensions())) {
            methodBuilder.addStatement("$T<$T,$T> _extensions = new $T()",
                    Map.class, String.class, Object.class, LinkedHashMap.class);

            schema.getExtensions().forEach((key, value) -> {
                methodBuilder.addStatement("_extensions.put($S, $S)", key, value);
            });

            methodBuilder.addStatement("res.setExtensions(_extensions)");
        }

        if (schema.getMultipleOf() != null) {
            // Rebuilds the BigDecimal exactly from its unscaled value and scale. For example,
            // 12.50 has unscaled value 1250 and scale 2, which emits BigDecimal.valueOf(1250L, 2),
            // and -3.5 emits BigDecimal.valueOf(-35L, 1). The L after the placeholder makes a long
            // literal, so the unscaled value must fit in a long for the generated code to compile.
            methodBuilder.addStatement("res.setMultipleOf($T.valueOf($LL, $L))",
                    BigDecimal.class, schema.getMultipleOf().unscaledValue(), schema.getMultipleOf().scale());
        }

        if (schema.getMaximum() != null) {
            methodBuilder.addStatement("res.setMaximum($T.valueOf($LL, $L))",
                    BigDecimal.class, schema.getMaximum().unscaledValue(), schema.getMaximum().scale());
        }

        if (schema.getMinimum() != null) {
            methodBuilder.addStatement("res.setMinimum($T.valueOf($LL, $L))",
                    BigDecimal.class, schema.getMinimum().unscaledValue(), schema.getMinimum().scale());
        }

        if (schema.getExclusiveMinimum() != null) {
            // The Boolean prints as the literal true or false.
            methodBuilder.addStatement("res.setExclusiveMinimum($L)", schema.getExclusiveMinimum());
        }

        if (schema.getExclusiveMaximum() != null) {
            methodBuilder.addStatement("res.setExclusiveMaximum($L)", schema.getExclusiveMaximum());
        }

        if (schema.getMaxLength() != null) {
            methodBuilder.addStatement("res.setMaxLength($L)", schema.getMaxLength());
        }

        if (schema.getMinLength() != null) {
            methodBuilder.addStatement("res.setMinLength($L)", schema.getMinLength());
        }

        if (schema.getMaxItems() != null) {
            methodBuilder.addStatement("res.setMaxItems($L)", schema.getMaxItems());
        }

        if (schema.getMinItems() != null) {
            methodBuilder.addStatement("res.setMinItems($L)", schema.getMinItems());
        }

        if (schema.getMaxProperties() != null) {
            methodBuilder.addStatement("res.setMaxProperties($L)", schema.getMaxProperties());
        }

        if (schema.getMinProperties() != null) {
            methodBuilder.addStatement("res.setMinProperties($L)", schema.getMinProperties());
        }

        if (schema.getUniqueItems() != null) {
            methodBuilder.addStatement("res.setUniqueItems($L)", schema.getUniqueItems());
        }

        if (notEmpty(schema.getRequired())) {
            // Required property names become quoted literals inside Arrays.asList, for example
            // Arrays.asList("id","name").
            methodBuilder.addStatement("res.setRequired($T.asList($L))", Arrays.class, _asList(schema.getRequired()));
        }

        // Only an explicit false is emitted. A null or true value leaves the runtime Schema's
        // default.
        if (schema.getNullable() != null && !schema.getNullable()) {
            methodBuilder.addStatement("res.setNullable(false)");
        }

        if (notEmpty(schema.getProperties())) {
            // Each property's schema becomes its own anonymous builder through a recursive call,
            // inlined as the put value. The recursion follows the properties map directly, so it
            // ends only when the nesting ends.
            methodBuilder.addStatement("$T<$T,$T> _properties = new $T()",
                    Map.class, String.class, Schema.class, LinkedHashMap.class);

            final Map<String, Schema> properties = schema.getProperties();
            properties.forEach((propName, propSchema) -> {
                methodBuilder.addStatement("_properties.put($S, $L.build())",
                        propName,
                        schemaInnerBuilder(propSchema).build());
            });

            methodBuilder.addStatement("res.setProperties(_properties)");
        }

        if (schema.getExample() != null) {
            // Only non-empty String examples are carried over. Examples of any other type are left
            // out of the generated schema.
            if (schema.getExample() instanceof String && notEmpty((String)schema.getExample())) {
                methodBuilder.addStatement("res.setExample($S)", schema.getExample().toString());
            }
        }

        if (notEmpty(schema.getExamples())) {
            methodBuilder.addStatement("res.setExamples($T.asList($L))", Arrays.class, _asList(schema.getExamples()));
        }

        if (notEmpty(schema.getTypes())) {
            // Set.of in the generated code throws at runtime on a duplicate or null element.
            methodBuilder.addStatement("res.setTypes($T.of($L))", Set.class, _asList(schema.getTypes()));
        }

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());
        return tb;
    }

    /**
     * Mirrors schemaInnerBuilder for a single Swagger Parameter. res is declared with the
     * A3_MODEL_PARAMETER type, and the nested schema, if any, is generated through
     * schemaInnerBuilder.
     */
    public TypeSpec.Builder parameterBuilder(final Parameter parameter) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Parameter.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Parameter.class);

        methodBuilder.addStatement("$T res  = new $T()", A3_MODEL_PARAMETER, A3_MODEL_PARAMETER);

        if (notEmpty(parameter.getName())) {
            methodBuilder.addStatement("res.setName($S)", parameter.getName());
        }

        if (notEmpty(parameter.getIn())) {
            methodBuilder.addStatement("res.setIn($S)", parameter.getIn());
        }

        if (notEmpty(parameter.getDescription())) {
            methodBuilder.addStatement("res.setDescription($S)", parameter.getDescription());
        }

        // Same reference rule as in the schema builder, combined into one condition:
        // component-local references are dropped, and others go through Helper.judgePkg and the
        // "$" insertion trick.
        if (notEmpty(parameter.get$ref()) && !parameter.get$ref().startsWith("#/components")) {
            methodBuilder.addStatement("res.set$Lref($S)",
                    "$",
                    Helper.judgePkg(parameter.get$ref()));
        }

        if (parameter.getRequired() != null) {
            methodBuilder.addStatement("res.setRequired($L)", parameter.getRequired());
        }

        if (parameter.getDeprecated() != null) {
            methodBuilder.addStatement("res.setDeprecated($L)", parameter.getDeprecated());
        }

        if (parameter.getAllowEmptyValue() != null) {
            methodBuilder.addStatement("res.setAllowEmptyValue($L)", parameter.getAllowEmptyValue());
        }

        if (parameter.getExplode() != null) {
            methodBuilder.addStatement("res.setExplode($L)", parameter.getExplode());
        }

        if (parameter.getAllowReserved() != null) {
            methodBuilder.addStatement("res.setAllowReserved($L)", parameter.getAllowReserved());
        }

        if (parameter.getStyle() != null) {
            // Written as an enum constant reference by name, for example Parameter.StyleEnum.FORM,
            // so the generated code gets the same constant and not a string.
            methodBuilder.addStatement("res.setStyle($T.$L)", Parameter.StyleEnum.class, parameter.getStyle().name());
        }

        if (parameter.getExample() != null) {
            // The example is always emitted as a string literal of its toString() form, whatever
            // its runtime type.
            methodBuilder.addStatement("res.setExample($S)", parameter.getExample().toString());
        }

        if (notEmpty(parameter.getExtensions())) {
            methodBuilder.addStatement("$T<$T,$T> _extensions = new $T()",
                    Map.class, String.class, Object.class, LinkedHashMap.class);

            parameter.getExtensions().forEach((key, value) -> {
                methodBuilder.addStatement("_extensions.put($S, $S)", key, value);
            });

            methodBuilder.addStatement("res.setExtensions(_extensions)");
        }

        if (parameter.getSchema() != null) {
            // The nested schema builder's anonymous class is placed inline as the argument
            // expression.
            methodBuilder.addStatement("res.setSchema($L.build())", schemaInnerBuilder(parameter.getSchema()).build());
        }

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());
        return tb;
    }

    /**
     * Builds a List of HOPE_API_PARAMETER wrappers, one generated local per input parameter. Each
     * wrapper gets its name, optional alias, plural flag, location, class name and a delegated
     * Swagger Parameter, then is added to res in input order.
     */
    public TypeSpec.Builder parameterListBuilder(final List<RpcContext.AdvParameter> parameters) {
        final TypeName listType = ParameterizedTypeName.get(JAVA_LIST, HOPE_API_PARAMETER);
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(HOPE_API_BUILDER,listType));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(listType);

        methodBuilder.addStatement("$T<$T> res = new $T()", List.class, HOPE_API_PARAMETER, ArrayList.class);

        // The counter is incremented before use, so locals are named _1, _2, and so on. For three
        // parameters the body declares _1, _2 and _3, and each name is unique within the generated
        // method.
        int idx = 0;
        for (RpcContext.AdvParameter parameter : parameters) {
            idx++;
            methodBuilder.addStatement("$T<$T> _$L = new $T()", HOPE_API_PARAMETER, Parameter.class, idx, HOPE_API_PARAMETER);

            if (notEmpty(parameter.getName())) {
                methodBuilder.addStatement("_$L.setName($S)", idx, parameter.getName());
            }

            // The alias is taken from the field configuration's path parameter name. It is emitted
            // only when a raw schema exists, it has a field configuration, and that name is
            // non-empty.
            if (parameter.getRawSchema() != null
                    && parameter.getRawSchema().hasFieldConfiguration()
                    && notEmpty(parameter.getRawSchema().getFieldConfiguration().getPathParamName())) {
                methodBuilder.addStatement("_$L.setAlias($S)", idx, parameter.getRawSchema().getFieldConfiguration().getPathParamName());
            }

            // Always emitted, unlike the guarded fields, so each wrapper's plural flag is set
            // explicitly.
            methodBuilder.addStatement("_$L.setPlural($L)", idx, parameter.isPlural());

            if (parameter.getIn() != null
                    && parameter.getIn() != hope.proto.swagger.Parameter.IN.UNRECOGNIZED) {
                methodBuilder.addStatement("_$L.setIn($T.$L)", idx, HOPE_API_PARAMETER_IN, parameter.getIn().name());
            }

            if (parameter.getClz() != null) {
                // Only the canonical name is stored, as a string, so the generated code does not
                // need the class on its compile path.
                methodBuilder.addStatement("_$L.setRefClz($S)", idx, parameter.getClz().canonicalName());
            }

            if (parameter.getParameter() != null) {
                // The full Swagger Parameter is generated by parameterBuilder and attached as the
                // wrapper's delegator.
                methodBuilder.addStatement("_$L.setDelegator($L.build())",
                        idx,
                        parameterBuilder(parameter.getParameter()).build());
            }

            methodBuilder.addStatement("res.add(_$L)", idx);
        }

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());

        return tb;
    }

    /**
     * Generates a build() that fills a new Operation with tags, deprecation, id, description,
     * summary, security requirements, extensions and external docs. Each part is emitted only when
     * it is set here.
     */
    public TypeSpec.Builder operationInnerBuilder(final Operation operation) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Operation.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Operation.class);

        methodBuilder.addStatement("final $T operation =  new $T()", A3_MODEL_OPERATION, A3_MODEL_OPERATION);

        if (notEmpty(operation.getTags())) {
            methodBuilder.addStatement("$T<String> _tags = new $T()", JAVA_LIST, ArrayList.class);
            operation.getTags().forEach(tag -> {
                methodBuilder.addStatement("_tags.add($S)", tag);
            });

            methodBuilder.addStatement("operation.setTags(_tags)");
        }

        // Only a true value is emitted. False and null both leave the Operation default.
        if (operation.getDeprecated() != null && operation.getDeprecated()) {
            methodBuilder.addStatement("operation.setDeprecated(true)");
        }

        if (notEmpty(operation.getOperationId())) {
            methodBuilder.addStatement("operation.setOperationId($S)", operation.getOperationId());
        }

        if (notEmpty(operation.getDescription())) {
            methodBuilder.addStatement("operation.setDescription($S)", operation.getDescription());
        }

        if (notEmpty(operation.getSummary())) {
            methodBuilder.addStatement("operation.setSummary($S)", operation.getSummary());
        }

        if (notEmpty(operation.getSecurity())) {
            methodBuilder.addStatement("$T<$T> _securities = new $T()", JAVA_LIST, A3_MODEL_SECURITYREQUIREMENT, ArrayList.class);
            // The lambda cannot change a plain local, so an AtomicInteger supplies the unique
            // local names _s_item_1, _s_item_2, and so on. Empty requirements are skipped without
            // using up a number. For example, [{}, {oauth: [read]}] yields only _s_item_1 with
            // addList("oauth", Arrays.asList("read")). If every requirement is empty, an empty
            // list is still set.
            final AtomicInteger counter = new AtomicInteger(0);
            operation.getSecurity().forEach(requirement -> {
                if (requirement.size() > 0) {
                    final int index = counter.incrementAndGet();
                    final String itemName = "_s_item_" + index;

                    methodBuilder.addStatement("$T $L =  new $T()", A3_MODEL_SECURITYREQUIREMENT, itemName, A3_MODEL_SECURITYREQUIREMENT);
                    requirement.entrySet().forEach(entry -> {
                        final String name = entry.getKey();
                        final List<String> roles = entry.getValue();
                        methodBuilder.addStatement("$L.addList($S, $T.asList($L))", itemName, name, Arrays.class, _asList(roles));
                    });

                    methodBuilder.addStatement("_securities.add($L)", itemName);
                }
            });

            methodBuilder.addStatement("operation.setSecurity(_securities)");
        }

        if (notEmpty(operation.getExtensions())) {
            methodBuilder.addStatement("$T<$T,$T> _extensions = new $T()",
                    Map.class, String.class, Object.class, LinkedHashMap.class);

            operation.getExtensions().forEach((key, value) -> {
                methodBuilder.addStatement("_extensions.put($S, $S)", key, value);
            });

            methodBuilder.addStatement("operation.setExtensions(_extensions)");
        }

        if (operation.getExternalDocs() != null) {
            // Emitted inline with the fixed local name _externalDocs. That name must not be
            // declared anywhere else in the same generated method.
            methodBuilder.addStatement("$T _externalDocs = new $T()", A3_MODEL_EXTERNALDOCUMENTATION, A3_MODEL_EXTERNALDOCUMENTATION);

            if (notEmpty(operation.getExternalDocs().getUrl())) {
                methodBuilder.addStatement("_externalDocs.setUrl($S)", operation.getExternalDocs().getUrl());
            }

            if (notEmpty(operation.getExternalDocs().getDescription())) {
                methodBuilder.addStatement("_externalDocs.setDescription($S)", operation.getExternalDocs().getDescription());
            }

            methodBuilder.addStatement("operation.setExternalDocs(_externalDocs)");
        }

        methodBuilder.addStatement("return operation");
        tb.addMethod(methodBuilder.build());
        return tb;
    }

    /**
     * Declares a generated local of the external-documentation type under the given name and sets
     * its URL and description when they are non-empty. The caller must pick a name not otherwise
     * used in the method and refer to it afterwards.
     */
    private void _externalDocsHelper(final MethodSpec.Builder methodBuilder,
                                     final ExternalDocumentation ed,
                                     final String name) {
        methodBuilder.addStatement("$T $L = new $T()",
                A3_MODEL_EXTERNALDOCUMENTATION,
                name,
                A3_MODEL_EXTERNALDOCUMENTATION);

        if (notEmpty(ed.getUrl())) {
            methodBuilder.addStatement("$L.setUrl($S)", name, ed.getUrl());
        }

        if (notEmpty(ed.getDescription())) {
            methodBuilder.addStatement("$L.setDescription($S)", name, ed.getDescription());
        }
    }

    /**
     * Stores a schema's mock rule as a plain nested map under the x-hope-mock extension of a live
     * Schema, with no code generated. The keys match those mockBuilder emits. A raw schema without
     * a mock leaves the schema untouched. Any rule case not listed throws WireException.
     */
    public void mockSchema(final Schema schema, final JSONSchema rawSchema) {
        if (rawSchema.hasMock()) {
            final Mock mock = rawSchema.getMock();
            final Map<String, Object> mocks = new LinkedHashMap<>();

            switch (mock.getRuleCase()) {
                case NATURE:
                case BOOL_RULE:
                case DATE_RULE:
                case COLOR_RULE:
                case IMAGE_RULE:
                case STRING_RULE:
                case CHINESE_RULE:
                case CHINESE_NAME_RULE:
                case CHINA_ADDRESS_RULE:
                case NUMBER_RULE:
                    MockRuleFetcher.Fetcher fetcher = MockRuleFetcher.normalRuleFetcher(mock);
                    // The helper writes the rule-specific keys into mocks and returns the short
                    // type, which is stored under name after them. For example, a number rule with
                    // max 10 gives {max=10, name=number}.
                    final String name = _mockSchemaHelper(mocks, mock.getRuleCase().name(), fetcher);
                    mocks.put("name", name);
                    break;
                case ARRAY_RULE:
                    ArrayRule arrayRule = mock.getArrayRule();
                    // The limits are stored only when UnwrapHelper hands a value to the callback.
                    UnwrapHelper.unWrapperInt32(arrayRule.getMax(),
                            action -> {
                                mocks.put("max", action);
                            });
                    UnwrapHelper.unWrapperInt32(arrayRule.getMin(),
                            action -> {
                                mocks.put("min", action);
                            });
                    // Every branch that does not throw puts a name entry, so the map is never
                    // empty when it reaches the check below.
                    mocks.put("name", "array");

                    if (arrayRule.getRuleCase() != ArrayRule.RuleCase.RULE_NOT_SET) {
                        // The element rule becomes a separate nested map under item, with its own
                        // name entry taken from the helper's return value.
                        MockRuleFetcher.Fetcher arrayFetcher = MockRuleFetcher.arrayRuleFetcher(arrayRule);
                        Map itemSchemaMap = new LinkedHashMap<>();
                        String arrayName = _mockSchemaHelper(itemSchemaMap, arrayRule.getRuleCase().name(), arrayFetcher);
                        itemSchemaMap.put("name", arrayName);
                        mocks.put("item", itemSchemaMap);
                    }
                    break;
                case MAP_RULE:
                    MapRule mapRule = mock.getMapRule();
                    if (mapRule.getKeyRuleCase() != MapRule.KeyRuleCase.KEYRULE_NOT_SET) {
                        MockRuleFetcher.Fetcher keyFetcher = MockRuleFetcher.mapKeyRuleFetcher(mapRule);
                        Map keySchemaMap = new LinkedHashMap<>();
                        // mapKeyRuleCaseName supplies the case name that the helper's string
                        // switch matches, so the key map is filled like a top-level rule and
                        // stored under key.
                        String keyRule = _mockSchemaHelper(keySchemaMap, MockRuleFetcher.mapKeyRuleCaseName(mapRule), keyFetcher);
                        keySchemaMap.put("name", keyRule);
                        mocks.put("key", keySchemaMap);
                    }

                    if (mapRule.getValueRuleCase() != MapRule.ValueRuleCase.VALUERULE_NOT_SET) {
                        MockRuleFetcher.Fetcher valueFetcher = MockRuleFetcher.mapValueRuleFetcher(mapRule);
                        Map valueSchemaMap = new LinkedHashMap<>();
                        // The value rule is handled the same way as the key rule and stored under
                        // value. Either side may be missing, and the map is still named map.
                        String valueRule = _mockSchemaHelper(valueSchemaMap, MockRuleFetcher.mapValueRuleCaseName(mapRule), valueFetcher);
                        valueSchemaMap.put("name", valueRule);
                        mocks.put("value", valueSchemaMap);
                    }
                    mocks.put("name", "map");
                    break;
                default:
                    logger.error("UN_KNOWN_RULE {}", mock.getRuleCase());
                    throw new WireException("unknown mock rule " + String.valueOf(mock.getRuleCase()) + "  " + mock);
            }

            if (!mocks.isEmpty()) {
                schema.addExtension("x-hope-mock", mocks);
            }
        }
    }

    /**
     * Code-generating counterpart of mockSchema. It emits a build() that rebuilds the same map at
     * runtime. Item, key and value sub-maps are their own anonymous Builder classes inlined
     * through $L.build(). Each declares its own res inside its own method, so the names do not
     * clash. Every case returns tb or throws.
     */
    public TypeSpec.Builder mockBuilder(Mock mock) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Map.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Map.class);

        methodBuilder.addStatement("$T res = new $T()", Map.class, LinkedHashMap.class);
        String name;
        switch (mock.getRuleCase()) {
            case NATURE:
            case BOOL_RULE:
            case DATE_RULE:
            case COLOR_RULE:
            case IMAGE_RULE:
            case STRING_RULE:
            case CHINESE_RULE:
            case CHINESE_NAME_RULE:
            case CHINA_ADDRESS_RULE:
            case NUMBER_RULE:
                MockRuleFetcher.Fetcher fetcher = MockRuleFetcher.normalRuleFetcher(mock);
                // The helper emits the rule-specific puts into this method body. The returned
                // short type then becomes the name entry, for example res.put("name", "number").
                name = _mockBuilderHelper(methodBuilder, mock.getRuleCase().name(), fetcher);
                methodBuilder.addStatement("res.put($S, $S)", "name", name);
                methodBuilder.addStatement("return res");
                tb.addMethod(methodBuilder.build());
                return tb;
            case ARRAY_RULE:
                ArrayRule arrayRule = mock.getArrayRule();
                UnwrapHelper.unWrapperInt32(arrayRule.getMax(),
                        action -> {
                            // $L prints the unwrapped number as a bare literal, so the generated
                            // map gets a number and not a string.
                            methodBuilder.addStatement("res.put($S, $L)", "max", action);
                        });
                UnwrapHelper.unWrapperInt32(arrayRule.getMin(),
                        action -> {
                            methodBuilder.addStatement("res.put($S, $L)", "min", action);
                        });
                methodBuilder.addStatement("res.put($S, $S)", "name", "array");

                if (arrayRule.getRuleCase() != ArrayRule.RuleCase.RULE_NOT_SET) {
                    // The array element rule gets its own builder so its keys stay in a separate
                    // map stored under item, matching the nesting mockSchema produces.
                    final TypeSpec.Builder arrayTb = TypeSpec.anonymousClassBuilder("")
                            .addSuperinterface(ParameterizedTypeName.get(Builder.class, Map.class));

                    MethodSpec.Builder arrayMethodBuilder = MethodSpec.methodBuilder("build")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(Map.class);

                    arrayMethodBuilder.addStatement("$T res = new $T()", Map.class, LinkedHashMap.class);
                    MockRuleFetcher.Fetcher arrayFetcher = MockRuleFetcher.arrayRuleFetcher(arrayRule);
                    String arrayName = _mockBuilderHelper(arrayMethodBuilder, arrayRule.getRuleCase().name(), arrayFetcher);
                    arrayMethodBuilder.addStatement("res.put($S, $S)", "name", arrayName);
                    arrayMethodBuilder.addStatement("return res");
                    arrayTb.addMethod(arrayMethodBuilder.build());
                    methodBuilder.addStatement("res.put($S, $L.build())", "item", arrayTb.build());
                }
                methodBuilder.addStatement("return res");
                tb.addMethod(methodBuilder.build());
                return tb;
            case MAP_RULE:
                MapRule mapRule = mock.getMapRule();
                if (mapRule.getKeyRuleCase() != MapRule.KeyRuleCase.KEYRULE_NOT_SET) {
                    // Key and value sub-rules each get an independent builder, so each one's keys
                    // and name stay in its own map.
                    final TypeSpec.Builder keyTb = TypeSpec.anonymousClassBuilder("")
                            .addSuperinterface(ParameterizedTypeName.get(Builder.class, Map.class));

                    MethodSpec.Builder keyMethodBuilder = MethodSpec.methodBuilder("build")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(Map.class);

                    keyMethodBuilder.addStatement("$T res = new $T()", Map.class, LinkedHashMap.class);
                    MockRuleFetcher.Fetcher keyFetcher = MockRuleFetcher.mapKeyRuleFetcher(mapRule);
                    String keyRule = _mockBuilderHelper(keyMethodBuilder, MockRuleFetcher.mapKeyRuleCaseName(mapRule), keyFetcher);
                    keyMethodBuilder.addStatement("res.put($S, $S)", "name", keyRule);
                    keyMethodBuilder.addStatement("return res");
                    keyTb.addMethod(keyMethodBuilder.build());
                    methodBuilder.addStatement("res.put($S, $L.build())", "key", keyTb.build());
                }

                if (mapRule.getValueRuleCase() != MapRule.ValueRuleCase.VALUERULE_NOT_SET) {
                    final TypeSpec.Builder valueTb = TypeSpec.anonymousClassBuilder("")
                            .addSuperinterface(ParameterizedTypeName.get(Builder.class, Map.class));

                    MethodSpec.Builder valueMethodBuilder = MethodSpec.methodBuilder("build")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(Map.class);

                    valueMethodBuilder.addStatement("$T res = new $T()", Map.class, LinkedHashMap.class);
                    MockRuleFetcher.Fetcher valueFetcher = MockRuleFetcher.mapValueRuleFetcher(mapRule);
                    String valueRule = _mockBuilderHelper(valueMethodBuilder, MockRuleFetcher.mapValueRuleCaseName(mapRule), valueFetcher);
                    valueMethodBuilder.addStatement("res.put($S, $S)", "name", valueRule);
                    valueMethodBuilder.addStatement("return res");
                    valueTb.addMethod(valueMethodBuilder.build());
                    methodBuilder.addStatement("res.put($S, $L.build())", "value", valueTb.build());
                }
                methodBuilder.addStatement("res.put($S, $S)", "name", "map");
                methodBuilder.addStatement("return res");
                tb.addMethod(methodBuilder.build());
                return tb;
            default:
                logger.error("UN_KNOWN_RULE {}", mock.getRuleCase());
                throw new WireException("unknown mock rule " + String.valueOf(mock.getRuleCase()) + "  " + mock);
        }
    }

    /**
     * Switches on the rule-case name as a string and casts fetcher.rule() to the matching rule
     * type. The fetcher must come from the same rule case, or the cast throws ClassCastException.
     * It adds put statements on a local called res, which the enclosing method must already
     * declare, and returns the short type name used as the name entry.
     */
    private String _mockBuilderHelper(final MethodSpec.Builder methodBuilder,
                                      final String ruleType,
                                      final MockRuleFetcher.Fetcher fetcher) {
        String type;
        switch (ruleType) {
            case "NATURE":
                // The enum constant's name is stored as a string, for example res.put("nature",
                // "<constant name>").
                final Nature nature = (Nature) fetcher.rule();
                type = "nature";
                methodBuilder.addStatement("res.put($S, $S)", type, nature.name());
                break;
            case "BOOL_RULE":
                type = "bool";
                final BoolRule boolRule = (BoolRule) fetcher.rule();
                UnwrapHelper.unWrapperInt32(boolRule.getMax(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "max", action);
                });
                UnwrapHelper.unWrapperInt32(boolRule.getMin(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "min", action);
                });
                UnwrapHelper.unWrapperBoolean(boolRule.getCurrent(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "current", action);
                });
                break;
            case "DATE_RULE":
                type = "date";
                final DateRule dateRule = (DateRule) fetcher.rule();
                if (dateRule.hasBirthDay()) {
                    final DateRule.BirthDay birthDay = dateRule.getBirthDay();
                    // Ages are emitted only when positive, so a zero age counts as absent even if
                    // the wrapper is set.
                    UnwrapHelper.unWrapperUInt32(birthDay.getMaxAge(), action -> {
                        if (action.intValue() > 0) {
                            methodBuilder.addStatement("res.put($S, $L)", "maxAge", action);
                        }
                    });
                    UnwrapHelper.unWrapperUInt32(birthDay.getMinAge(), action -> {
                        if (action.intValue() > 0) {
                            methodBuilder.addStatement("res.put($S, $L)", "minAge", action);
                        }
                    });
                }

                 if (dateRule.hasTimeGap()) {
                     // The time gap follows the same rule: it is emitted only when a value is
                     // present and greater than zero.
                     UnwrapHelper.unWrapperUInt32(dateRule.getTimeGap(), action -> {
                         if (action.intValue() > 0) {
                             methodBuilder.addStatement("res.put($S, $L)", "timeGap", action);
                         }
                     });
                 }

                // Only UNRECOGNIZED is filtered out, so the default first constant of dir and
                // timeUnit is still emitted.
                if (DateRule.Dir.UNRECOGNIZED != dateRule.getDir()) {
                    methodBuilder.addStatement("res.put($S, $S)", "dir", dateRule.getDir().name());
                }

                if (DateRule.TimeUnit.UNRECOGNIZED != dateRule.getTimeUnit()) {
                    methodBuilder.addStatement("res.put($S, $S)", "timeUnit", dateRule.getTimeUnit().name());
                }
                break;
            case "COLOR_RULE":
                type = "color";
                final ColorRule colorRule = (ColorRule) fetcher.rule();
                // The color type is stored under the key format, not type.
                if (colorRule.getType() != ColorRule.Type.UNRECOGNIZED) {
                    methodBuilder.addStatement("res.put($S, $S)", "format", colorRule.getType().name());
                }
                break;
            case "IMAGE_RULE":
                type = "image";
                final ImageRule imageRule = (ImageRule) fetcher.rule();
                UnwrapHelper.unWrapperInt32(imageRule.getWidth(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "width", action);
                });
                UnwrapHelper.unWrapperInt32(imageRule.getHeight(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "height", action);
                });
                if (notEmpty(imageRule.getBackgroundHexColor())) {
                    methodBuilder.addStatement("res.put($S, $S)", "backgroundHexColor", imageRule.getBackgroundHexColor());
                }
                if (notEmpty(imageRule.getText())) {
                    methodBuilder.addStatement("res.put($S, $S)", "text", imageRule.getText());
                }
                break;
            case "NUMBER_RULE":
                type = "number";
                final NumberRule numberRule = (NumberRule) fetcher.rule();
                UnwrapHelper.unWrapperInt64(numberRule.getMax(), action -> {
                    // The lowercase l after the placeholder makes a long literal, so the runtime
                    // map value is a Long, like the 64-bit source. For example, 5000000000 becomes
                    // 5000000000l, which would not compile as an int literal.
                    methodBuilder.addStatement("res.put($S, $Ll)", "max", action);
                });
                UnwrapHelper.unWrapperInt64(numberRule.getMin(), action -> {
                    methodBuilder.addStatement("res.put($S, $Ll)", "min", action);
                });
                // Fraction and integer digit limits are unsigned 32-bit wrappers and are emitted
                // as plain int literals.
                UnwrapHelper.unWrapperUInt32(numberRule.getMaxFraction(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "maxDigitsFraction", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMinFraction(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "minDigitsFraction", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMaxInteger(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "maxDigitsInteger", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMinInteger(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "minDigitsInteger", action);
                });
                break;
            case "STRING_RULE":
                type = "string";
                final StringRule stringRule = (StringRule) fetcher.rule();
                // Both UNRECOGNIZED and ORIGINAL count as no pool. Only other pools are emitted,
                // by constant name.
                if (!(stringRule.getPool() == Pool.UNRECOGNIZED || stringRule.getPool() == Pool.ORIGINAL)) {
                    methodBuilder.addStatement("res.put($S, $S)", "pool", stringRule.getPool().name());
                }
                if (notEmpty(stringRule.getCustomizedPool())) {
                    methodBuilder.addStatement("res.put($S, $S)", "customizedPool", stringRule.getCustomizedPool());
                }
                if (stringRule.getCandidatesCount() > 0) {
                    // The candidate strings are read as UTF-8 from their byte form, then quoted by
                    // _asList into an Arrays.asList literal.
                    methodBuilder.addStatement("res.put($S, $T.asList($L))",
                            "candidates",
                            Arrays.class,
                            _asList(stringRule.getCandidatesList().asByteStringList()
                                    .stream()
                                    .map(it -> it.toStringUtf8())
                                    .collect(Collectors.toList())));
                }
                UnwrapHelper.unWrapperInt32(stringRule.getLength(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "length", action);
                });
                UnwrapHelper.unWrapperInt32(stringRule.getMax(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "max", action);
                });
                UnwrapHelper.unWrapperInt32(stringRule.getMin(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "min", action);
                });
                break;
            case "CHINESE_RULE":
                // The three Chinese-text rules map to the short types cparagraph, cname and
                // caddress. Each carries only its type constant, and the address rule can also
                // carry withPrefix.
                type = "cparagraph";
                final ChineseRule chineseRule = (ChineseRule) fetcher.rule();
                if (chineseRule.getType() != ChineseRule.Type.UNRECOGNIZED) {
                    methodBuilder.addStatement("res.put($S, $S)", "type", chineseRule.getType().name());
                }
                break;
            case "CHINESE_NAME_RULE":
                type = "cname";
                final ChineseNameRule chineseNameRule = (ChineseNameRule) fetcher.rule();
                if (chineseNameRule.getType() != ChineseNameRule.Type.UNRECOGNIZED) {
                    methodBuilder.addStatement("res.put($S, $S)", "type", chineseNameRule.getType().name());
                }
                break;

            case "CHINA_ADDRESS_RULE":
                type = "caddress";
                final ChinaAddressRule chinaAddressRule = (ChinaAddressRule) fetcher.rule();
                if (chinaAddressRule.getType() != ChinaAddressRule.Type.UNRECOGNIZED) {
                    methodBuilder.addStatement("res.put($S, $S)", "type", chinaAddressRule.getType().name());
                }
                UnwrapHelper.unWrapperBoolean(chinaAddressRule.getWithPrefix(), action -> {
                    methodBuilder.addStatement("res.put($S, $L)", "withPrefix", action);
                });
                break;
            default:
                // Reached when the rule-case name matches none of the cases above, for example a
                // sub-rule kind with no case here. Generation stops with WireException.
                throw new WireException("missed rule @match " + ruleType);
        }
        return type;
    }

    /**
     * Map-filling twin of _mockBuilderHelper. It puts the real Java values (numbers, booleans,
     * strings, lists) into targetMap and emits no code. Its keys and short type names match
     * _mockBuilderHelper case by case, so any change to one must be made in the other.
     */
    private String _mockSchemaHelper(final Map targetMap,
                                     final String ruleType,
                                     final MockRuleFetcher.Fetcher fetcher) {
        String type;
        switch (ruleType) {
            case "NATURE":
                final Nature nature = (Nature) fetcher.rule();
                type = "nature";
                targetMap.put("nature", nature.name());
                break;
            case "BOOL_RULE":
                type = "bool";
                final BoolRule boolRule = (BoolRule) fetcher.rule();
                UnwrapHelper.unWrapperInt32(boolRule.getMax(), action -> {
                    targetMap.put("max", action);
                });
                UnwrapHelper.unWrapperInt32(boolRule.getMin(), action -> {
                    targetMap.put("min", action);
                });
                UnwrapHelper.unWrapperBoolean(boolRule.getCurrent(), action -> {
                    targetMap.put("current", action);
                });
                break;
            case "DATE_RULE":
                type = "date";
                final DateRule dateRule = (DateRule) fetcher.rule();
                if (dateRule.hasBirthDay()) {
                    final DateRule.BirthDay birthDay = dateRule.getBirthDay();
                    UnwrapHelper.unWrapperUInt32(birthDay.getMaxAge(), action -> {
                        // Zero ages are skipped here too, matching the generated builder.
                        if (action.intValue() > 0) {
                            targetMap.put("maxAge", action);
                        }
                    });
                    UnwrapHelper.unWrapperUInt32(birthDay.getMinAge(), action -> {
                        if (action.intValue() > 0) {
                            targetMap.put("minAge", action);
                        }
                    });
                }

                if (dateRule.hasTimeGap()) {
                    UnwrapHelper.unWrapperUInt32(dateRule.getTimeGap(), action -> {
                        if (action.intValue() > 0) {
                            targetMap.put("timeGap", action);
                        }
                    });
                }

                if (DateRule.Dir.UNRECOGNIZED != dateRule.getDir()) {
                    targetMap.put("dir", dateRule.getDir().name());
                }

                if (DateRule.TimeUnit.UNRECOGNIZED != dateRule.getTimeUnit()) {
                    targetMap.put("timeUnit", dateRule.getTimeUnit().name());
                }
                break;
            case "COLOR_RULE":
                type = "color";
                final ColorRule colorRule = (ColorRule) fetcher.rule();
                if (colorRule.getType() != ColorRule.Type.UNRECOGNIZED) {
                    targetMap.put("format", colorRule.getType().name());
                }
                break;
            case "IMAGE_RULE":
                type = "image";
                final ImageRule imageRule = (ImageRule) fetcher.rule();
                UnwrapHelper.unWrapperInt32(imageRule.getWidth(), action -> {
                    targetMap.put("width", action);
                });
                UnwrapHelper.unWrapperInt32(imageRule.getHeight(), action -> {
                    targetMap.put("height", action);
                });
                if (notEmpty(imageRule.getBackgroundHexColor())) {
                    targetMap.put("backgroundHexColor", imageRule.getBackgroundHexColor());
                }
                if (notEmpty(imageRule.getText())) {
                    targetMap.put("text", imageRule.getText());
                }
                break;
            case "NUMBER_RULE":
                type = "number";
                final NumberRule numberRule = (NumberRule) fetcher.rule();
                UnwrapHelper.unWrapperInt64(numberRule.getMax(), action -> {
                    targetMap.put("max", action);
                });
                UnwrapHelper.unWrapperInt64(numberRule.getMin(), action -> {
                    targetMap.put("min", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMaxFraction(), action -> {
                    targetMap.put("maxDigitsFraction", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMinFraction(), action -> {
                    targetMap.put("minDigitsFraction", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMaxInteger(), action -> {
                    targetMap.put("maxDigitsInteger", action);
                });
                UnwrapHelper.unWrapperUInt32(numberRule.getMinInteger(), action -> {
                    targetMap.put("minDigitsInteger", action);
                });
                break;
            case "STRING_RULE":
                type = "string";
                final StringRule stringRule = (StringRule) fetcher.rule();
                if (!(stringRule.getPool() == Pool.UNRECOGNIZED || stringRule.getPool() == Pool.ORIGINAL)) {
                    targetMap.put("pool", stringRule.getPool().name());
                }
                if (notEmpty(stringRule.getCustomizedPool())) {
                    targetMap.put("customizedPool", stringRule.getCustomizedPool());
                }
                if (stringRule.getCandidatesCount() > 0) {
                    // Stored as a List of UTF-8 strings, where the builder twin emits an
                    // Arrays.asList literal.
                    targetMap.put("candidates",
                            stringRule.getCandidatesList().asByteStringList()
                                    .stream()
                                    .map(it -> it.toStringUtf8())
                                    .collect(Collectors.toList()));
                }
                UnwrapHelper.unWrapperInt32(stringRule.getLength(), action -> {
                    targetMap.put("length", action);
                });
                UnwrapHelper.unWrapperInt32(stringRule.getMax(), action -> {
                    targetMap.put("max", action);
                });
                UnwrapHelper.unWrapperInt32(stringRule.getMin(), action -> {
                    targetMap.put("min", action);
                });
                break;
            case "CHINESE_RULE":
                type = "cparagraph";
                final ChineseRule chineseRule = (ChineseRule) fetcher.rule();
                if (chineseRule.getType() != ChineseRule.Type.UNRECOGNIZED) {
                    targetMap.put("type", chineseRule.getType().name());
                }
                break;
            case "CHINESE_NAME_RULE":
                type = "cname";
                final ChineseNameRule chineseNameRule = (ChineseNameRule) fetcher.rule();
                if (chineseNameRule.getType() != ChineseNameRule.Type.UNRECOGNIZED) {
                    targetMap.put("type", chineseNameRule.getType().name());
                }
                break;

            case "CHINA_ADDRESS_RULE":
                type = "caddress";
                final ChinaAddressRule chinaAddressRule = (ChinaAddressRule) fetcher.rule();
                if (chinaAddressRule.getType() != ChinaAddressRule.Type.UNRECOGNIZED) {
                    targetMap.put("type", chinaAddressRule.getType().name());
                }
                UnwrapHelper.unWrapperBoolean(chinaAddressRule.getWithPrefix(), action -> {
                    targetMap.put("withPrefix", action);
                });
                break;
            default:
                throw new WireException("missed rule @match " + ruleType);
        }
        return type;
    }

    /**
     * Generates a build() returning the runtime Authorization for a method. The low-limit modes
     * return early with factory calls. An expression becomes ofExpression with the text quoted.
     * RBAC builds a new object with roles or a predefined checker, authorities and a combinator.
     * An unrecognized mode or unknown kind makes build() return null.
     */
    public TypeSpec.Builder authorizationBuilder(final Authorization authorization) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, hope.common.service.api.Authorization.class));

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(hope.common.service.api.Authorization.class);

        final Authorization.KindCase kind = authorization.getKindCase();
        switch (kind) {
            case LOW_LIMIT_RISKY_MODE:
                final Authorization.LowLimitRiskyMode mode = authorization.getLowLimitRiskyMode();
                // Each mode adds its own return and returns tb at once, because the shared tail
                // after the outer switch would add a second return statement.
                switch (mode) {
                    case ANONYMOUS:
                        methodBuilder.addStatement("$T res = $T.ANONYMOUS",
                                hope.common.service.api.Authorization.class,
                                hope.common.service.api.Authorization.class);
                        methodBuilder.addStatement("return res");
                        tb.addMethod(methodBuilder.build());
                        return tb;
                    case LOGIN:
                        methodBuilder.addStatement("$T res = $T.ofLoginOnly()",
                                hope.common.service.api.Authorization.class,
                                hope.common.service.api.Authorization.class);
                        methodBuilder.addStatement("return res");
                        tb.addMethod(methodBuilder.build());
                        return tb;
                    case ACTIVE:
                        methodBuilder.addStatement("$T res = $T.ofActiveOnly()",
                                hope.common.service.api.Authorization.class,
                                hope.common.service.api.Authorization.class);
                        methodBuilder.addStatement("return res");
                        tb.addMethod(methodBuilder.build());
                        return tb;
                    case UNRECOGNIZED:
                    default:
                        // An unrecognized or unlisted mode produces a build() that returns null.
                        methodBuilder.addStatement("return null");
                        tb.addMethod(methodBuilder.build());
                        return tb;
                }

            case EXPRESSION:
                methodBuilder.addStatement("$T res = $T.ofExpression($S)",
                        hope.common.service.api.Authorization.class,
                        hope.common.service.api.Authorization.class,
                        authorization.getExpression());
                break;
            case RBAC:
                final RBAC rbac = authorization.getRbac();
                methodBuilder.addStatement("$T res = new $T()", hope.common.service.api.Authorization.class, hope.common.service.api.Authorization.class);
                switch (rbac.getRoleCase()) {
                    case ROLES:
                        List<String> roles = rbac.getRoles().getRolesList();
                        if (roles.size() > 0) {
                            // With an empty role list no setter is emitted and the roles stay at
                            // the runtime default.
                            methodBuilder.addStatement("res.setRoles($T.of($L))", Set.class, _asList(roles));
                        }
                        break;
                    case PREDEFINED_ROLE_CHECKER:
                        switch (rbac.getPredefinedRoleChecker()) {
                            case PLATFORM:
                            case PLATFORM_OWNER:
                            case PLATFORM_MANAGER:
                            case TENANT:
                            case TENANT_MANAGER:
                            case TENANT_OWNER:
                                // The constant name is written as text after a simple
                                // Authorization name, not through $T. The generated file must
                                // resolve that simple name, which the $T references to the same
                                // class elsewhere in this method bring in as an import.
                                methodBuilder.addStatement("res.setPredefinedRoleCheckerType(Authorization.PredefinedRoleCheckerType.$L)",
                                        rbac.getPredefinedRoleChecker().name());
                                break;
                            default:
                                // Any other checker is only logged. Generation goes on and the
                                // result has no predefined checker set.
                                logger.error("unknown predefined role checker: {}", rbac.getPredefinedRoleChecker());
                        }
                        break;
                }

                if (rbac.getAuthoritiesCount() > 0) {
                    // Authorities need project configuration: a missing authority section or a
                    // blank enum class name stops generation with IllegalStateException before any
                    // authority is emitted.
                    ProjectAuthority projectAuthority = Project.getInstance().getAuthority();
                    if (projectAuthority == null) {
                        throw new IllegalStateException("No project authority defined, please check [resources/hope-wire.json]");
                    }
                    String enumClass = projectAuthority.getEnumClass();
                    if (enumClass == null || enumClass.isBlank()) {
                        throw new IllegalStateException("No project authority class name defined, please check [resources/hope-wire.json]");
                    }

                    // bestGuess parses the configured class name into package and simple name, so
                    // each authority is emitted as a constant of that enum.
                    final ClassName enumClassName = ClassName.bestGuess(enumClass);

                    for (String authority : rbac.getAuthoritiesList()) {
                        // The authority is upper-cased both for the emitted constant and for the
                        // registration below. For example, read_user becomes
                        // <EnumClass>.READ_USER. Duplicate authorities are emitted, and
                        // registered, once per occurrence.
                        methodBuilder.addStatement("res.addAuthority($T.$L)",
                                enumClassName, authority.toUpperCase());

                        Manager.INSTANCE.addAuthority(authority.toUpperCase());
                    }
                }

                // Only a recognized combinator is emitted, by constant name, in the same
                // plain-text style as the checker type.
                if (rbac.getCombinator() != null && RBAC.Combinator.UNRECOGNIZED != rbac.getCombinator()) {
                    methodBuilder.addStatement("res.setCombinator(Authorization.Combinator.$L)", rbac.getCombinator().name());
                }
                break;
            default:
                logger.warn("unknown authorization kind: {}", kind);
                // An unknown kind declares res as null so the shared "return res" below still
                // compiles.
                methodBuilder.addStatement("$T res = null", hope.common.service.api.Authorization.class);
        }
        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());

        return tb;
    }

    /**
     * Collects the raw schema's validation options into a map under the x-hope-validation
     * extension of a live Schema. The extension is added only when at least one option is present.
     * The keys match the setters that validationBuilder emits.
     */
    public void validationSchema(final Schema schema, final JSONSchema rawSchema) {
        final Map<String, Object> validations = new LinkedHashMap<>();
        UnwrapHelper.unWrapperBoolean(rawSchema.getAssert(), action -> {
            validations.put("assert", action);
        });
        if (notEmpty(rawSchema.getDecimalMax())) {
            validations.put("decimalMax", rawSchema.getDecimalMax());
        }
        if (notEmpty(rawSchema.getDecimalMin())) {
            validations.put("decimalMin", rawSchema.getDecimalMin());
        }
        UnwrapHelper.unWrapperInt32(rawSchema.getDigitsInteger(), action -> {
            // Digit counts of zero or less are dropped, so zero counts as not set.
            if (action.intValue() > 0) {validations.put("digitsInteger", action);}
        });
        UnwrapHelper.unWrapperInt32(rawSchema.getDigitsFraction(), action -> {
            if (action.intValue() > 0) {
                validations.put("digitsFraction", action);
            }
        });
        UnwrapHelper.unWrapperBoolean(rawSchema.getEmail(), action -> {
            // Only a true email flag is recorded. False leaves the key out.
            if (action) {
                validations.put("email", true);
            }
        });

        if (rawSchema.hasCustomizedDateFormat()) {
            validations.put("customizedDateFormat", rawSchema.getCustomizedDateFormat());
        }

        // Here the time constraint is recorded only when a customized date format is also present.
        // validationBuilder checks the constraint type alone, so the two outputs can differ for
        // the same raw schema.
        if (rawSchema.hasCustomizedDateFormat()
                && rawSchema.getTimeConstraintType() != JSONSchema.TimeConstraintType.NA
                && rawSchema.getTimeConstraintType() != JSONSchema.TimeConstraintType.UNRECOGNIZED) {
            validations.put("timeConstraintType", rawSchema.getTimeConstraintType().name());
        }

        if (!validations.isEmpty()) {
            schema.addExtension("x-hope-validation", validations);
        }
    }

    /**
     * Emits a build() returning a new Validation with one setter per option. It applies the same
     * present, positive and true rules as validationSchema, except for the time constraint
     * condition.
     */
    public TypeSpec.Builder validationBuilder(JSONSchema rawSchema) {
        final TypeSpec.Builder tb = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(Builder.class, Validation.class));
        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("build")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(Validation.class);

        methodBuilder.addStatement("$T res = new $T()", Validation.class, Validation.class);

        UnwrapHelper.unWrapperBoolean(rawSchema.getAssert(), action -> {
            // The assert flag goes to setAssertable, written as a bare boolean literal.
            methodBuilder.addStatement("res.setAssertable($L)", action);
        });

        if (notEmpty(rawSchema.getDecimalMax())) {
            methodBuilder.addStatement("res.setDecimalMax($S)", rawSchema.getDecimalMax());
        }

        if (notEmpty(rawSchema.getDecimalMin())) {
            methodBuilder.addStatement("res.setDecimalMin($S)", rawSchema.getDecimalMin());
        }

        UnwrapHelper.unWrapperInt32(rawSchema.getDigitsInteger(), action -> {
            if (action.intValue() > 0) {
                methodBuilder.addStatement("res.setDigitsInteger($L)", action);
            }
        });

        UnwrapHelper.unWrapperInt32(rawSchema.getDigitsFraction(), action -> {
            if (action.intValue() > 0) {
                methodBuilder.addStatement("res.setDigitsFraction($L)", action);
            }
        });

        UnwrapHelper.unWrapperBoolean(rawSchema.getEmail(), action -> {
            if (action) {
                methodBuilder.addStatement("res.setEmail(true)");
            }
        });

        if (rawSchema.hasCustomizedDateFormat()) {
            // The format is emitted as a quoted literal whenever the field is present, even if its
            // text is empty.
            methodBuilder.addStatement("res.setCustomizedDateFormat($S)", rawSchema.getCustomizedDateFormat());
        }

        // NA and UNRECOGNIZED are both left out. Any other constraint is passed to the setter as
        // its constant name in a string.
        if (rawSchema.getTimeConstraintType() != JSONSchema.TimeConstraintType.NA
                && rawSchema.getTimeConstraintType() != JSONSchema.TimeConstraintType.UNRECOGNIZED) {
            methodBuilder.addStatement("res.setTimeConstraintType($S)", rawSchema.getTimeConstraintType().name());
        }

        methodBuilder.addStatement("return res");
        tb.addMethod(methodBuilder.build());

        return tb;
    }
}

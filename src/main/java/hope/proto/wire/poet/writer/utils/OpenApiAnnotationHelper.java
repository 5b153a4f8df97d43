/*
 * Turns the swagger Schema and raw JSONSchema stored on class and field metadata into JavaPoet
 * Schema annotations, and can also add a generated toString method. The bean and field entry
 * points build the annotation through processFieldAnnotation or commonSchemaBuilder. The field
 * entry points also pass the field builder to ValidatorAnnotationHelper for validation
 * annotations, then attach the Schema annotation. The enum singleton keeps no mutable state of its
 * own. Callers must supply a raw JSONSchema whenever the swagger Schema is present, because the
 * two are read together.
 */
package hope.proto.wire.poet.writer.utils;

import com.google.protobuf.Value;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.proto.swagger.JSONSchema;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.annotation.AbstractProcessor;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Modifier;

/**
 * Single-instance enum, reached as OpenApiAnnotationHelper.INSTANCE; implementing Constant lets
 * names such as STRING, BIG_DECIMAL and the A3_ANNOTATION_* class names be used unqualified.
 */
public enum OpenApiAnnotationHelper implements Constant {

    INSTANCE;

    /**
     * Shared helper singletons: validatorParser writes validation annotations onto field builders,
     * and helper classifies TypeNames and fills in list element types.
     */
    private final ValidatorAnnotationHelper validatorParser = ValidatorAnnotationHelper.INSTANCE;
    private final GenericHelper helper = GenericHelper.INSTANCE;

    public void processBeanAnnotation(final TypeSpec.Builder beanBuilder, final PojoContext.ClassMeta classMeta) {
        final Schema schema = classMeta.getSchema();
        final JSONSchema jsonSchema = classMeta.getRawSchema();

        if (schema != null) {
            final AnnotationSpec.Builder builder = this.commonSchemaBuilder(schema, jsonSchema);
            if (schema.getDeprecated() != null && schema.getDeprecated()) {
                beanBuilder.addAnnotation(java.lang.Deprecated.class);
            }
            beanBuilder.addAnnotation(builder.build());
        }

        // Each version entry becomes its own annotation built by version(v), in list order;
        // nothing is added when notEmpty rejects the list.
        if (notEmpty(classMeta.getVersions())) {
            classMeta
                    .getVersions()
                    .forEach(v -> beanBuilder.addAnnotation(version(v).build()));
        }
    }

    /**
     * Map fields get the field's own Schema annotation only when one exists, followed by common
     * validation with null passed in place of a type name.
     */
    public void processMapFieldAnnotation(final FieldSpec.Builder fieldBuilder,
                                          final PojoContext.ClassFieldMeta cfm,
                                          final TypeName keyType,
                                          final TypeName valueType) {
        AnnotationSpec.Builder schemaBuilder = this.processFieldAnnotation(cfm);

        if (schemaBuilder != null) {
            fieldBuilder.addAnnotation(schemaBuilder.build());
        }

        this.validatorParser.commonValidation(fieldBuilder, cfm, null);
    }

    /**
     * List fields always get a Schema annotation, either the field's own or a bare one when the
     * field has no schema, and it describes the element type. Boolean, number, BigDecimal, String
     * and date/time elements get a fixed implementation; any other type except BYTES is pointed at
     * its component schema. Example: element type a.b.Order gives ref "#/components/schemas/Order"
     * and implementation Order.class.
     */
    public void processListFieldAnnotation(final FieldSpec.Builder fieldBuilder, final PojoContext.ClassFieldMeta cfm, final TypeName typeName) {
        AnnotationSpec.Builder itemSchemaBuilder = this.processFieldAnnotation(cfm);
        if (itemSchemaBuilder == null) {
            itemSchemaBuilder = AnnotationSpec.builder(A3_ANNOTATION_SCHEMA);
        }
        // Unlike the single-field path, validation here runs even when the field has no schema; it
        // gets null instead of the element type.
        this.validatorParser.commonValidation(fieldBuilder, cfm, null);
        if (helper.isBoolean(typeName)) {
            itemSchemaBuilder.addMember("implementation", "Boolean.class");
        } else if (helper.isNumber(typeName)) {
            helper.handleNumberListInnerType(itemSchemaBuilder, typeName);
        } else if (BIG_DECIMAL.equals(typeName)) {
            itemSchemaBuilder.addMember("implementation", "java.math.BigDecimal.class");
        } else if (STRING.equals(typeName)) {
            itemSchemaBuilder.addMember("implementation", "String.class");
        } else if (LOCAL_TIME.equals(typeName) || LOCAL_DATE_TIME.equals(typeName) || LOCAL_DATE.equals(typeName)) {
            helper.handleDateTimeListInnerType(itemSchemaBuilder, typeName);
        } else if (!BYTES.equals(typeName)) {
            String name = typeName.toString();
            // For a ClassName only the simple name goes into the ref; a parameterized or other
            // TypeName uses its full toString form.
            if (typeName instanceof ClassName) {
                name = ((ClassName) typeName).simpleName();
            }
            itemSchemaBuilder.addMember("ref", "$S", "#/components/schemas/" + name);
            // $T lets JavaPoet add an import for the element type and write its short name.
            itemSchemaBuilder.addMember("implementation", "$T.class", typeName);
        }
        fieldBuilder.addAnnotation(itemSchemaBuilder.build());
    }

    /**
     * Single-valued fields: with no schema the method returns at once, so the field gets neither a
     * Schema annotation nor any validation annotations. Otherwise it runs common validation, then
     * the type-specific validator chosen by the same type chain as the list path. Types outside
     * that chain, except BYTES, gain ref and implementation members.
     */
    public void processSingleFieldAnnotation(final FieldSpec.Builder fieldBuilder,
                                             final PojoContext.ClassFieldMeta cfm,
                                             final TypeName typeName) {
        AnnotationSpec.Builder schemaBuilder = this.processFieldAnnotation(cfm);

        if (schemaBuilder == null) {
            return;
        }

        this.validatorParser.commonValidation(fieldBuilder, cfm, typeName);

        if (helper.isBoolean(typeName)) {
            this.validatorParser.booleanValidation(fieldBuilder, cfm);
        } else if (helper.isNumber(typeName)) {
            this.validatorParser.processNumberValidator(fieldBuilder, cfm);
        } else if (BIG_DECIMAL.equals(typeName)) {
            this.validatorParser.processBigDecimalValidator(fieldBuilder, cfm);
        } else if (STRING.equals(typeName)) {
            this.validatorParser.processStringValidator(fieldBuilder, cfm);
        } else if (LOCAL_TIME.equals(typeName) || LOCAL_DATE_TIME.equals(typeName) || LOCAL_DATE.equals(typeName)) {
            this.validatorParser.processDateTimeValidator(fieldBuilder, cfm, typeName);
        } else if (!BYTES.equals(typeName)) {
            // Boxing maps a primitive such as int to Integer so the .class literal names the
            // wrapper; reference types come back unchanged.
            final TypeName tn = typeName.box(); // Convert to boxed type
            String name = tn.toString();
            if (tn instanceof ClassName) {
                name = ((ClassName) typeName).simpleName();
            }
            schemaBuilder.addMember("ref", "$S", "#/components/schemas/" + name);
            // $L with the toString form writes the fully qualified name, e.g. a.b.Order.class,
            // instead of letting JavaPoet import it.
            schemaBuilder.addMember("implementation", "$L.class", tn.toString());
        }

        // Add Schema into field level annotation
        fieldBuilder.addAnnotation(schemaBuilder.build());
    }


    /**
     * Returns the field's Schema annotation builder, or null when the field has no swagger Schema;
     * callers use that null to decide whether to annotate. On top of commonSchemaBuilder it adds
     * example, format, default value and up to two Extension entries, all read from the raw
     * JSONSchema.
     */
    public final AnnotationSpec.Builder processFieldAnnotation(final PojoContext.ClassFieldMeta cfm) {
        final Schema schema = cfm.getSchema();
        final JSONSchema jsonSchema = cfm.getRawSchema();
        AnnotationSpec.Builder builder = null;
        if (schema != null) {
            builder = this.commonSchemaBuilder(schema, jsonSchema);

            if (notEmpty(jsonSchema.getExample())) {
                builder.addMember("example", "$S", jsonSchema.getExample());
            }
            // The raw format is mapped through AbstractProcessor.toOASFormat, and the member is
            // skipped when the mapped value is empty.
            final String format = AbstractProcessor.toOASFormat(jsonSchema.getFormat());
            if (notEmpty(format)) {
                builder.addMember("format", "$S", format);
            }
            if (notEmpty(jsonSchema.getRef())) {
            }
            if (notEmpty(jsonSchema.getDefault())) {
                builder.addMember("defaultValue", "$S", jsonSchema.getDefault());
            }

            // All entries of the extensions map go into one Extension named
            // x-hope-schema-extension as ExtensionProperty annotations. Repeated addMember calls
            // on the same name make JavaPoet emit an array, so properties accumulate rather than
            // replace each other.
            if (notEmpty(jsonSchema.getExtensionsMap())) {
                final Map<String, Value> extras = jsonSchema.getExtensionsMap();
                final AnnotationSpec.Builder extensionBuilder = AnnotationSpec.builder(A3_ANNOTATION_EXTENSION);
                extensionBuilder.addMember("name", "$S", "x-hope-schema-extension");

                extras.forEach((k, v) -> {
                    // Each proto Value is parsed into a fresh map. Entries whose parse leaves the
                    // map empty are dropped, and kinds not listed below, such as a null value,
                    // reach the default branch and add nothing.
                    Map<String, Object> value = new HashMap<>();
                    helper.protoValueParser(v, value);
                    if (!value.isEmpty()) {
                        switch (v.getKindCase()) {
                            case BOOL_VALUE: {
                                final AnnotationSpec.Builder boolExtensionProperty = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                                boolExtensionProperty.addMember("name", "$S", k);
                                // Scalars are read from the key the parser filled for their kind
                                // and always emitted through $S, so every property value is a
                                // string literal.
                                boolExtensionProperty.addMember("value", "$S", value.get("bool_value"));
                                extensionBuilder.addMember("properties", "$L", boolExtensionProperty.build());
                                break;
                            }
                            case STRING_VALUE: {
                                final AnnotationSpec.Builder stringExtensionProperty = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                                stringExtensionProperty.addMember("name", "$S", k);
                                stringExtensionProperty.addMember("value", "$S", value.get("string_value"));
                                extensionBuilder.addMember("properties", "$L", stringExtensionProperty.build());
                                break;
                            }
                            case NUMBER_VALUE: {
                                final AnnotationSpec.Builder numberExtensionProperty = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                                numberExtensionProperty.addMember("name", "$S", k);
                                numberExtensionProperty.addMember("value", "$S", value.get("number_value"));
                                extensionBuilder.addMember("properties", "$L", numberExtensionProperty.build());
                                break;
                            }
                            // Each list item becomes its own property named with its index: key
                            // tags with items a and b gives tags[0]=a and tags[1]=b.
                            case LIST_VALUE: {
                                final List list = (List) value.get("list_value");
                                if (notEmpty(list)) {
                                    int index = 0;
                                    for (final Object item : list) {
                                        final AnnotationSpec.Builder listExtensionProperty = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                                        listExtensionProperty.addMember("name", "$S", k + "[" + index + "]");
                                        listExtensionProperty.addMember("value", "$S", item);
                                        extensionBuilder.addMember("properties", "$L", listExtensionProperty.build());
                                        index++;
                                    }
                                }
                                break;
                            }
                            // Every entry of the parsed map becomes a property named key(subkey);
                            // for key meta and entry owner the name is meta(owner).
                            case STRUCT_VALUE: {
                                v.getStructValue().getFieldsMap();
                                if (notEmpty(value)) {
                                    value.forEach((sk, sv) -> {
                                        final AnnotationSpec.Builder structExtensionProperty = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                                        structExtensionProperty.addMember("name", "$S", k + "(" + sk + ")");
                                        structExtensionProperty.addMember("value", "$S", sv);
                                        extensionBuilder.addMember("properties", "$L", structExtensionProperty.build());
                                    });
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

                builder.addMember("extensions", "$L", extensionBuilder.build());
            }

            // When UnwrapHelper.hasBooleanValueFalse reports the blank wrapper as false, a second
            // Extension x-hope-validation with property blank = "false" is added as another
            // element of the extensions array.
            if (UnwrapHelper.hasBooleanValueFalse(jsonSchema.getBlank())) {
                final AnnotationSpec.Builder extraBuilder = AnnotationSpec.builder(A3_ANNOTATION_EXTENSION);
                extraBuilder.addMember("name", "$S", "x-hope-validation");
                final AnnotationSpec.Builder extraParseExt = AnnotationSpec.builder(A3_ANNOTATION_EXTENSIONPROPERTY);
                extraParseExt.addMember("name", "$S", "blank");
                extraParseExt.addMember("value", "$S", false);
                extraBuilder.addMember("properties", "$L", extraParseExt.build());
                builder.addMember("extensions", "$L", extraBuilder.build());
            }
        }
        return builder;
    }

    /**
     * Builds the members shared by class and field schemas: text, external docs, deprecation,
     * numeric and length limits, pattern, property counts, required mode and read-only access.
     * Absent or empty values add no member, so the annotation's own defaults apply.
     */
    private AnnotationSpec.Builder commonSchemaBuilder(final Schema schema, final JSONSchema jsonSchema) {
        final AnnotationSpec.Builder builder = AnnotationSpec.builder(A3_ANNOTATION_SCHEMA);
        if (notEmpty(schema.getTitle())) {
            builder.addMember("title", "$S", schema.getTitle());
        }
        if (notEmpty(schema.getDescription())) {
            builder.addMember("description", "$S", schema.getDescription());
        }
        if (schema.getExternalDocs() != null) {
            final AnnotationSpec.Builder extDocBuilder = AnnotationSpec.builder(A3_ANNOTATION_EXTERNALDOCUMENTATION);
            if (notEmpty(schema.getExternalDocs().getDescription()))
                extDocBuilder.addMember("description", "$S", schema.getExternalDocs().getDescription());
            if (notEmpty(schema.getExternalDocs().getUrl()))
                extDocBuilder.addMember("url", "$S", schema.getExternalDocs().getUrl());
            builder.addMember("externalDocs", "$L", extDocBuilder.build());
        }
        if (schema.getDeprecated() != null && schema.getDeprecated()) {
            builder.addMember("deprecated", "true");
        }
        // Numeric bounds are emitted as strings of their double value: a minimum of 5 becomes
        // "5.0", as does a maximum of 5.
        if (schema.getMinimum() != null) {
            builder.addMember("minimum", "$S", schema.getMinimum().doubleValue());
        }
        if (schema.getMultipleOf() != null) {
            builder.addMember("multipleOf", "$S", schema.getMultipleOf().doubleValue());
        }
        if (schema.getMaximum() != null) {
            builder.addMember("maximum", "$S", schema.getMaximum().doubleValue());
        }
        // The exclusive flags and length or property counts are written as raw literals via
        // toString; e.g. maxLength 10 emits maxLength = 10.
        if (schema.getExclusiveMaximum() != null) {
            builder.addMember("exclusiveMaximum", schema.getExclusiveMaximum().toString());
        }
        if (schema.getExclusiveMinimum() != null) {
            builder.addMember("exclusiveMinimum", schema.getExclusiveMinimum().toString());
        }
        if (schema.getMaxLength() != null) {
            builder.addMember("maxLength", schema.getMaxLength().toString());
        }
        if (schema.getMinLength() != null) {
            builder.addMember("minLength", schema.getMinLength().toString());
        }
        if (notEmpty(schema.getPattern())) {
            builder.addMember("pattern", "$S", schema.getPattern());
        }
        if (schema.getMaxProperties() != null) {
            builder.addMember("maxProperties", schema.getMaxProperties().toString());
        }
        if (schema.getMinProperties() != null) {
            builder.addMember("minProperties", schema.getMinProperties().toString());
        }

        // Required mode comes from Helper.easyRequiredPick on the raw schema, and read-only from
        // the raw schema's readOnly flag, not from the swagger Schema.
        final boolean required = Helper.easyRequiredPick(jsonSchema);
        if (required) {
            builder.addMember("requiredMode", "$T.RequiredMode.REQUIRED", A3_ANNOTATION_SCHEMA);
        }
        if (jsonSchema.getReadOnly()) {
            builder.addMember("accessMode", "$T.AccessMode.READ_ONLY", A3_ANNOTATION_SCHEMA);
        }
        return builder;
    }


    /**
     * Adds a generated toString covering every field already on the builder except
     * serialVersionUID, so it must run after all fields are added. Output is the class name, an
     * opening brace, name=value pairs and a closing brace, e.g. fields id and name give
     * Order{id=1, name=x}.
     */
    public void build2String(final TypeSpec.Builder builder, final String clzName) {
        final MethodSpec.Builder result = MethodSpec.methodBuilder("toString")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(String.class);
        final String builderName = "builder";
        result.addStatement("final $T $L = new $T($S)", StringBuilder.class, builderName, StringBuilder.class, clzName + "{");

        boolean hasItemPrint = false;
        for (final FieldSpec fs : builder.fieldSpecs) {
            final String fieldName = fs.name;
            if ("serialVersionUID".equals(fieldName)) {
                continue;
            }

            final TypeName tn = fs.type;
            boolean hasNotNullSection = false;
            // List and Map fields are wrapped in a null-and-empty check in the generated code, so
            // they are printed only when they hold elements.
            if (tn instanceof final ParameterizedTypeName ptn && (JAVA_LIST.equals(ptn.rawType) || JAVA_MAP.equals(ptn.rawType))) {
                result.addCode("if ($N != null && !$N.isEmpty()) {\n\t", fieldName, fieldName);
                hasNotNullSection = true;
            }

            // hasItemPrint follows generation order: the first append statement emitted has no
            // leading separator, and each later one prepends ", ".
            if (hasItemPrint) {
                result.addStatement("$N.append(\", $N=\").append($L)", builderName, fieldName, fieldName);
            } else {
                hasItemPrint = true;
                result.addStatement("$N.append(\"$N=\").append($L)", builderName, fieldName, fieldName);
            }

            if (hasNotNullSection) {
                result.addCode("}\n");
            }
        }

        // The closing brace is appended as a char before the StringBuilder is converted.
        result.addStatement("return builder.append('}').toString()", clzName);
        builder.addMethod(result.build());
    }
}

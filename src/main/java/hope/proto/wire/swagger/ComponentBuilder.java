/*
 * Builds the OpenAPI property schemas of one object schema as each field is reported: map fields
 * become a MapSchema recording key and value type names, other fields become a plain or array
 * schema mapped from the Java type. For every field, date format hints go into x-hope-field-alias,
 * and merger copies title, description, bounds, format, custom extensions and validation extras
 * from the field's schema and raw JSONSchema and decides whether the field joins the parent's
 * required list. The property is then added to the parent under the field name, and validation and
 * mock settings from the raw JSONSchema are applied through RuntimePoetWriter.
 */
package hope.proto.wire.swagger;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.proto.mock.Mock;
import hope.proto.swagger.JSONSchema;
import hope.proto.wire.poet.writer.PojoWriter;
import hope.proto.wire.poet.writer.utils.RuntimePoetWriter;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentBuilder implements Extension {
    protected final SwaggerRunTime runTime;
    /**
     * Parent object schema that receives every property and required field name built here.
     */
    protected final Schema schema;

    public ComponentBuilder(final SwaggerRunTime runTime, final Schema schema) {
        this.runTime = runTime;
        this.schema = schema;

    }


    /**
     * Needs no final step, because each field is written into the parent schema as soon as it is
     * processed.
     */
    public void allDone() {
        //什么也不做
    }

    /**
     * Builds the schema for a map field, applying validation and mock settings before the merge
     * and adding it to the parent last.
     */
    @Override
    public void processMapField(final PojoContext.ClassFieldMeta cfm, final TypeName keyType, final TypeName valueType, final String fieldName) {
        MapSchema mapSchema = new MapSchema();
        mapSchema.setType("map");
        // box turns primitives into wrapper types, so an int key is recorded as "Integer"; both
        // types must box to a plain ClassName, since a parameterized type fails the cast.
        mapSchema.addExtension("x-hope-map-key", ((ClassName) keyType.box()).simpleName());
        mapSchema.addExtension("x-hope-map-value", ((ClassName) valueType.box()).simpleName());
        // Validation and mock settings come only from a raw schema, so fields without one skip
        // them.
        if (cfm.getRawSchema() != null) {
            RuntimePoetWriter.INSTANCE.validationSchema(mapSchema, cfm.getRawSchema());
            RuntimePoetWriter.INSTANCE.mockSchema(mapSchema, cfm.getRawSchema());
        }
        processFieldAlias(mapSchema, cfm.getRawSchema());

        // merger copies the field constraints and reports whether the name belongs in the parent's
        // required list.
        boolean required = merger(mapSchema, cfm);
        if (required) {
            schema.addRequiredItem(fieldName);
        }
        if (cfm.isDeprecated()) {
            mapSchema.setDeprecated(true);
        }
        schema.addProperty(fieldName, mapSchema);

    }

    /**
     * Fills enum values only for schemas that reference another component; a blank ref or an empty
     * item list leaves the schema unchanged.
     */
    private void processEnums(Schema target) {
        String ref = target.get$ref();
        if (ref == null || ref.isBlank()) return;
        List<String> enumItems = SwaggerRunTime.INSTANCE.enumItems(ref);
        if (!enumItems.isEmpty()) target.setEnum(enumItems);
    }

    /**
     * For list fields the element schema carries the type, binary format and enum values, and the
     * array wraps it; otherwise the mapped schema is used directly.
     */
    @Override
    public void processNormalField(PojoContext.ClassFieldMeta cfm, TypeName rawType, boolean isList, final String fieldName) {
        Schema res;
        if (isList) {
            ArraySchema arraySchema = new ArraySchema();
            Schema target = Extension.mapFieldType2Schema(rawType);
            if (PojoWriter.isBinary(cfm)) target.setFormat("binary");
            arraySchema.setItems(target);
            res = arraySchema;
            processEnums(target);
        } else {
            res = Extension.mapFieldType2Schema(rawType);
            processEnums(res);
        }
        processFieldAlias(res, cfm.getRawSchema());

        boolean required = merger(res, cfm);
        if (required) {
            schema.addRequiredItem(fieldName);
        }
        if (cfm.isDeprecated()) {
            res.setDeprecated(true);
        }

        schema.addProperty(fieldName, res);
        if (cfm.getRawSchema() != null) {
            RuntimePoetWriter.INSTANCE.validationSchema(res, cfm.getRawSchema());
            RuntimePoetWriter.INSTANCE.mockSchema(res, cfm.getRawSchema());
        }

        if (cfm.getRawSchema().getMock() != Mock.getDefaultInstance()) {
            Mock mock = cfm.getRawSchema().getMock();
            if (mock.getRuleCase() != Mock.RuleCase.RULE_NOT_SET) {
            }
        }
    }

    /**
     * 将字段元数据中的约束合并到目标schema
     *
     * @param res 目标schema
     * @param cfm 字段元数据
     * @return 是否必须
     */
    private boolean merger(final Schema res, final PojoContext.ClassFieldMeta cfm) {
        //通过一波的标注，决定该filed是否必须存在
        if (cfm.isDeprecated()) res.setDeprecated(true);
        // Only values that are present or non-empty overwrite the target, so constraints already
        // set on res survive when the field schema lacks them.
        boolean notBlank;
        boolean required;
        JSONSchema jsonSchema = cfm.getRawSchema();
        Schema fieldSchema = cfm.getSchema();
        if (runTime.notEmpty(fieldSchema.getTitle())) res.setTitle(fieldSchema.getTitle());
        if (runTime.notEmpty(fieldSchema.getDescription())) res.setDescription(fieldSchema.getDescription());
        if (fieldSchema.getDefault() != null && runTime.notEmpty((String) fieldSchema.getDefault()))
            res.setDefault(fieldSchema.getDefault());
        if (fieldSchema.getExample() != null && runTime.notEmpty(fieldSchema.getExample().toString()))
            res.setExample(fieldSchema.getExample());
        // An explicit blank=false both marks the schema with x-hope-validation-blank and forces
        // the field to be required at the end.
        notBlank = UnwrapHelper.hasBooleanValueFalse(jsonSchema.getBlank());
        if (notBlank) res.addExtension("x-hope-validation-blank", false);
        if (jsonSchema.getReadOnly()) res.setReadOnly(true);
        if (fieldSchema.getMaximum() != null) res.setMaximum(fieldSchema.getMaximum());
        if (fieldSchema.getMinimum() != null) res.setMinimum(fieldSchema.getMinimum());
        if (runTime.notEmpty(fieldSchema.getPattern())) res.setPattern(fieldSchema.getPattern());
        if (fieldSchema.getMaxItems() != null) res.setMaxItems(fieldSchema.getMaxItems());
        if (fieldSchema.getMinItems() != null) res.setMinItems(fieldSchema.getMinItems());
        if (fieldSchema.getMaxLength() != null) res.setMaxLength(fieldSchema.getMaxLength());
        if (fieldSchema.getMinLength() != null) res.setMinLength(fieldSchema.getMinLength());
        if (fieldSchema.getMaxProperties() != null) res.setMaxProperties(fieldSchema.getMaxProperties());
        if (fieldSchema.getMinProperties() != null) res.setMinProperties(fieldSchema.getMinProperties());
        if (fieldSchema.getMultipleOf() != null) res.setMultipleOf(fieldSchema.getMultipleOf());
        if (runTime.notEmpty(fieldSchema.getFormat())) res.setFormat(fieldSchema.getFormat());
        if (runTime.notEmpty(fieldSchema.getTypes())) res.setTypes(fieldSchema.getTypes());
        if (fieldSchema.getExclusiveMaximum() != null) res.setExclusiveMaximum(fieldSchema.getExclusiveMaximum());
        if (fieldSchema.getExclusiveMinimum() != null) res.setExclusiveMinimum(fieldSchema.getExclusiveMinimum());
        // Only bool, number and string values are copied as extensions; nulls, lists, structs and
        // unset kinds are dropped.
        if (runTime.notEmpty(jsonSchema.getExtensionsMap())) {
            jsonSchema.getExtensionsMap().forEach((k, v) -> {
                switch (v.getKindCase()) {
                    case BOOL_VALUE:
                        res.addExtension(k, v.getBoolValue());
                        break;
                    case NUMBER_VALUE:
                        res.addExtension(k, v.getNumberValue());
                        break;
                    case STRING_VALUE:
                        res.addExtension(k, v.getStringValue());
                        break;
                    default:
                        break;
                }
            });
        }

        // Collects extra checks in a fixed key order; for example decimalMax "10.5" and
        // digitsInteger 3 give {decimalMax=10.5, digitsInteger=3}, and nothing is added when no
        // check is set.
        final Map validation = new LinkedHashMap();
        UnwrapHelper.unWrapperBoolean(jsonSchema.getAssert(), action -> validation.put("assert", action));
        if (runTime.notEmpty(jsonSchema.getDecimalMax()))
            validation.put("decimalMax", jsonSchema.getDecimalMax());
        if (runTime.notEmpty(jsonSchema.getDecimalMin()))
            validation.put("decimalMin", jsonSchema.getDecimalMin());
        UnwrapHelper.unWrapperInt32(jsonSchema.getDigitsInteger(), action -> validation.put("digitsInteger", action));
        UnwrapHelper.unWrapperInt32(jsonSchema.getDigitsFraction(), action -> validation.put("digitsFraction", action));
        JSONSchema.TimeConstraintType tct = jsonSchema.getTimeConstraintType();
        // NA and UNRECOGNIZED count as no time constraint.
        if (tct != null && tct != JSONSchema.TimeConstraintType.NA && tct != JSONSchema.TimeConstraintType.UNRECOGNIZED) {
            validation.put("timeConstraint", tct.name());
        }

        if (!validation.isEmpty()) res.addExtension("x-hope-validation", validation);

        // Runs after the format copy above, so email=true overrides any format taken from the
        // field schema.
        UnwrapHelper.unWrapperBoolean(jsonSchema.getEmail(), action -> {
            if (action) res.setFormat("email");
        });
        // When blank=false was found the field is required regardless of what
        // Helper.easyRequiredPick would decide.
        if (notBlank) {
            return true;
        } else {
            required = Helper.easyRequiredPick(jsonSchema);
            return required;
        }
    }


    /**
     * Records the customized and the predefined date format as separate keys; the extension is
     * added only when at least one is set.
     */
    private void processFieldAlias(final Schema schema, final JSONSchema raw) {
        Map<String, String> res = new LinkedHashMap<>();
        String customizedFormat = raw.getCustomizedDateFormat();
        if (runTime.notEmpty(customizedFormat)) {
            res.put("customizedDateFormat", raw.getCustomizedDateFormat());
        }
        if (raw.hasDateFormat()) {
            res.put("predefinedDateFormat", raw.getDateFormat().name());
        }
        if (!res.isEmpty()) {
            schema.addExtension("x-hope-field-alias", res);
        }
    }
}

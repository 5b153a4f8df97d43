/*
 * Holds the type lookup tables used while generating Java code from protobuf descriptors. It maps
 * proto scalar kinds to JavaPoet TypeNames and date formats to java.time types, and keeps sets
 * that classify a TypeName as number, boolean or primitive. All tables are filled once in the enum
 * constructor and afterwards only read by the public helpers. It also flattens protobuf Value
 * messages into plain Java objects in a map. Finally, it writes the implementation member of a
 * schema annotation builder as a class literal chosen from the element type.
 */
package hope.proto.wire.poet.writer.utils;

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.Value;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.proto.swagger.DateFormat;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GenericHelper implements Constant {
    INSTANCE;
    /**
     * Keyed by descriptor field type. Kinds with no entry, such as messages, enums and groups,
     * make buildInMapper return null.
     */
    public final Map<FieldDescriptorProto.Type, TypeName> buildInTypeMap = new HashMap<>();
    /**
     * Several formats share one target: date-only patterns map to LocalDate, time-only patterns to
     * LocalTime and the rest to LocalDateTime.
     */
    public final Map<DateFormat, TypeName> formatterMapping = new HashMap<>();
    final Logger logger = LoggerFactory.getLogger(GenericHelper.class);
    /**
     * Holds both the primitive and the boxed form of each number type, because TypeName equality
     * tells int apart from Integer.
     */
    private Set<TypeName> numbers = new HashSet<>();
    private Set<TypeName> booleans = new HashSet<>();
    /**
     * Ends up as the numbers plus String. The booleans are kept in their own set and are not part
     * of it.
     */
    private Set<TypeName> primitives = new HashSet<>();

    GenericHelper() {

        formatterMapping.put(DateFormat.BASIC_ISO_DATE, ClassName.get(LocalDate.class));
        formatterMapping.put(DateFormat.ISO_LOCAL_DATE, ClassName.get(LocalDate.class));
        formatterMapping.put(DateFormat.ISO_LOCAL_TIME, ClassName.get(LocalTime.class));
        formatterMapping.put(DateFormat.ISO_LOCAL_DATE_TIME, ClassName.get(LocalDateTime.class));
        formatterMapping.put(DateFormat.YYYY_MM_DD_HH_MM_SS, ClassName.get(LocalDateTime.class));
        formatterMapping.put(DateFormat.YYYY_MM_DD_HH_MM_SS_SSS, ClassName.get(LocalDateTime.class));
        formatterMapping.put(DateFormat.SLASH_YYYY_MM_DD, ClassName.get(LocalDate.class));
        formatterMapping.put(DateFormat.SLASH_YYYY_MM_DD_HH_MM_SS, ClassName.get(LocalDateTime.class));
        formatterMapping.put(DateFormat.SLASH_YYYY_MM_DD_HH_MM_SS_SSS, ClassName.get(LocalDateTime.class));
        formatterMapping.put(DateFormat.HH_MM, ClassName.get(LocalTime.class));

        numbers.add(TypeName.DOUBLE);
        numbers.add(TypeName.LONG);
        numbers.add(TypeName.FLOAT);
        numbers.add(TypeName.INT);

        numbers.add(TypeName.DOUBLE.box());
        numbers.add(TypeName.LONG.box());
        numbers.add(TypeName.FLOAT.box());
        numbers.add(TypeName.INT.box());

        primitives.addAll(numbers);

        booleans.add(TypeName.BOOLEAN);
        booleans.add(TypeName.BOOLEAN.box());

        primitives.add(ClassName.get(String.class));

        // Bytes map to an array of boxed Byte elements rather than byte[].
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_BYTES, (ArrayTypeName.of(TypeName.BYTE.box())));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_BOOL, (TypeName.BOOLEAN));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_DOUBLE, (TypeName.DOUBLE));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_FLOAT, (TypeName.FLOAT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_FIXED32, (TypeName.INT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_FIXED64, (TypeName.LONG));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_INT32, (TypeName.INT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_INT64, (TypeName.LONG));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_SFIXED32, (TypeName.INT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_SFIXED64, (TypeName.LONG));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_SINT32, (TypeName.INT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_SINT64, (TypeName.LONG));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_STRING, (ClassName.get(String.class)));

        // Unsigned kinds map to the signed Java type of the same width, int and long.
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_UINT32, (TypeName.INT));
        buildInTypeMap.put(FieldDescriptorProto.Type.TYPE_UINT64, (TypeName.LONG));
    }

    /**
     * Converts one element to a Boolean, String or Double; a protobuf number is always a double.
     * Nested lists, structs and an unset kind are logged and yield null, so callers must drop null
     * results.
     */
    public Object oneStep(Value lv) {
        switch (lv.getKindCase()) {
            case BOOL_VALUE:
                return lv.getBoolValue();
            case STRING_VALUE:
                return lv.getStringValue();
            case NUMBER_VALUE:
                return lv.getNumberValue();
            case STRUCT_VALUE:
            case LIST_VALUE:
            default:
                logger.error("com.google.protobuf.Value LIST|STRUCT 's value must be primitive while we got " + lv.getKindCase() + " " + lv);
                return null;

        }

    }

    /**
     * Writes the value into res. Scalars go under the fixed keys bool_value, string_value or
     * number_value.
     */
    public void protoValueParser(Value value, final Map<String, Object> res) {
        switch (value.getKindCase()) {
            case BOOL_VALUE: {
                res.put("bool_value", value.getBoolValue());
                return;
            }
            case STRING_VALUE: {
                if (value.getStringValue() != null) {
                    res.put("string_value", value.getStringValue());
                }
                return;
            }
            case NUMBER_VALUE: {
                res.put("number_value", value.getNumberValue());
                return;
            }
            case LIST_VALUE: {
                // List elements are converted one level deep by oneStep, and unsupported elements
                // are skipped. The key list_value is added only when at least one element
                // survives. Example: [1, "a", {}] stores [1.0, "a"].
                if (value.getListValue().getValuesCount() > 0) {
                    List converted = new ArrayList<>();
                    for (int i = 0; i < value.getListValue().getValuesCount(); i++) {
                        Value lv = value.getListValue().getValues(i);
                        Object got = oneStep(lv);
                        if (got != null) {
                            converted.add(got);
                        }
                    }
                    if (!converted.isEmpty()) {
                        res.put("list_value", converted);
                    }
                }
            }
            case STRUCT_VALUE: {

                // Each struct entry goes into res under its own key rather than under a wrapper
                // key, and only entries with scalar values are kept.
                if (value.getStructValue().getFieldsCount() > 0) {
                    value.getStructValue().getFieldsMap().forEach((key, sValue) -> {
                        Object fieldObject = oneStep(sValue);
                        if (fieldObject != null) {
                            res.put(key, fieldObject);
                        }
                    });
                }

            }
            default:
                break;
        }
    }

    /**
     * Generic type arguments cannot be primitive, so int, long, float, double and boolean come back boxed.
     * Example: INT becomes java.lang.Integer. In JavaPoet, boxing an already boxed type or String
     * returns it unchanged. Types outside primitives are returned as given.
     */
    public TypeName parameterizedTypeChecker(final TypeName given) {
        if (primitives.contains(given) || booleans.contains(given)) {
            return given.box();
        }
        return given;
    }

    private boolean keepOldNumberFormatter(final TypeName typeName) {
        return numbers.contains(typeName);
    }

    private void safeCheckDateTypeName(final TypeName typeName, final String fieldName) {
        if (!typeName.equals(ClassName.get(String.class))) {

            logger.error("date format must be string proto type while we got {}  proto {}", typeName, fieldName);
            throw new WireException("date format must be string proto type while we got " + typeName);
        }
    }

    /**
     * Plain map lookup that returns null for kinds not in buildInTypeMap.
     */
    public TypeName buildInMapper(final FieldDescriptorProto.Type type) {

        return buildInTypeMap.get(type);
    }

    public boolean isNumber(final TypeName clz) {
        return numbers.contains(clz);
    }


    public boolean isBoolean(final TypeName clz) {
        return booleans.contains(clz);
    }

    public boolean isPrimitive(final TypeName clz) {
        return primitives.contains(clz);
    }

    /**
     * A format without an entry keeps the caller's current type. Example: HH_MM turns a String
     * field into LocalTime, while an unmapped format returns old.
     */
    public TypeName smartDateTimePick(DateFormat dateFormat, final TypeName old) {
        return formatterMapping.getOrDefault(dateFormat, old);
    }

    /**
     * Matches both the primitive and the boxed form of each number type and writes the boxed class
     * literal as the implementation member. Example: TypeName.LONG yields implementation =
     * Long.class. Any other type falls back to Number.class.
     */
    public void handleNumberListInnerType(final AnnotationSpec.Builder itemSchemaBuilder, final TypeName typeName) {
        String clsName;
        if (TypeName.INT.equals(typeName) || TypeName.INT.box().equals(typeName)) {
            clsName = "Integer.class";
        } else if (TypeName.LONG.equals(typeName) || TypeName.LONG.box().equals(typeName)) {
            clsName = "Long.class";
        } else if (TypeName.DOUBLE.equals(typeName) || TypeName.DOUBLE.box().equals(typeName)) {
            clsName = "Double.class";
        } else if (TypeName.FLOAT.equals(typeName) || TypeName.FLOAT.box().equals(typeName)) {
            clsName = "Float.class";
        } else {
            clsName = "Number.class";
        }
        itemSchemaBuilder.addMember("implementation", clsName);
    }

    /**
     * Compares the type against the LOCAL_DATE, LOCAL_DATE_TIME and LOCAL_TIME constants from
     * Constant and writes the fully qualified class literal. Any other type is written as
     * java.util.Date.class.
     */
    public void handleDateTimeListInnerType(final AnnotationSpec.Builder itemSchemaBuilder, final TypeName typeName) {
        String clsName;

        if (LOCAL_DATE.equals(typeName)) {
            clsName = "java.time.LocalDate.class";
        } else if (LOCAL_DATE_TIME.equals(typeName)) {
            clsName = "java.time.LocalDateTime.class";
        } else if (LOCAL_TIME.equals(typeName)) {
            clsName = "java.time.LocalTime.class";
        } else {
            clsName = "java.util.Date.class";
        }
        itemSchemaBuilder.addMember("implementation", clsName);
    }
}

/*
 * Base for processors that read one protobuf file descriptor and record what they find in the
 * shared Collector; each subclass implements process for its own kind of declaration. The static
 * helpers turn a JSONSchema option message into either a guessed Java type
 * (bestGuessClzFromSchema) or an OpenAPI Schema (toSchema). Both walk the same fixed order of
 * checks: explicit format first, then email, assert, date format, time constraint, customized date
 * pattern and decimal bounds, and the first match decides. The instance helpers convert security
 * requirements, extension values and external docs from the proto option messages into swagger
 * model objects.
 */
package hope.proto.wire.scanner.annotation;

import com.google.protobuf.UInt64Value;
import com.google.protobuf.Value;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.proto.swagger.JSONSchema;
import hope.proto.swagger.SecurityRequirement;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.poet.writer.utils.GenericHelper;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.Collector;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.Schema;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessor implements Constant {

    /**
     * Static logger so the static toSchema can log; the instance logger below cannot be reached
     * from a static method.
     */
    protected static Logger _logger = LoggerFactory.getLogger(AbstractProcessor.class);
    /**
     * DATA COLLECTOR COLLECT META DATA FROM PROFILE
     */
    protected final Collector collector;
    /**
     * Named after the runtime subclass, so warnings logged here in shared code show which
     * processor raised them.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected AbstractProcessor(Collector collector) {
        this.collector = collector;
    }

    /**
     * Each call handles one proto file and writes its results into the collector given at
     * construction.
     */
    public abstract void process(com.google.protobuf.DescriptorProtos.FileDescriptorProto fileDescriptorProto);

    /**
     * Null and whitespace-only strings both count as empty, so "  " is treated like a missing
     * value.
     */
    static boolean emptyStr(final String given) {
        return given == null || given.isBlank();
    }

    static boolean notEmptyStr(final String given) {
        return !emptyStr(given);
    }


    /**
     * Returns the first match in a fixed priority order and falls back to def only when no check
     * applies. Example: format UNKNOWN, no email, no assert, no date format, no time constraint,
     * no customized pattern, decimalMax "10" gives BIG_DECIMAL.
     */
    public static TypeName bestGuessClzFromSchema(final JSONSchema js, final TypeName def) {

        final JSONSchema.JSONSchemaFormat format = js.getFormat();

        boolean hasTypeHint = hasFormatHint(format);
        if (hasTypeHint) {
            // BINARY has no case here, so a BINARY format falls through to the remaining checks
            // instead of returning.
            switch (format) {
                case DOUBLE:
                    return TypeName.DOUBLE.box();
                case BOOLEAN:
                    return TypeName.BOOLEAN.box();
                case INTEGER:
                    return TypeName.INT.box();
                case BIG_DECIMAL:
                    return BIG_DECIMAL;
                case FLOAT:
                    return TypeName.FLOAT.box();
                case LONG:
                    return TypeName.LONG.box();
                case DATE:
                    return LOCAL_DATE;
                case DATE_TIME:
                    return LOCAL_DATE_TIME;
                case TIME:
                    return LOCAL_TIME;
                case UUID:
                    return ClassName.get(UUID.class);
                case STRING:
                case PASSWORD:
                case EMAIL:
                    return STRING;
            }
        }

        // A holder is needed because the lambda can only capture effectively final locals; only a
        // true value sets it.
        AtomicBoolean isEmail = new AtomicBoolean(false);

        UnwrapHelper.unWrapperBoolean(js.getEmail(), action -> {
            if (action) {
                isEmail.set(true);
            }
        });

        if (isEmail.get()) {
            return STRING;
        }

        // FIXME , BOOLEAN ASSERTION
        Boolean[] picker = new Boolean[1];
        // Whatever value the helper hands over is stored, so a false assertion selects Boolean
        // just as a true one does; only a null picker skips this branch.
        UnwrapHelper.unWrapperBoolean(js.getAssert(), action -> picker[0] = action);

        if (picker[0] != null) {
            return TypeName.BOOLEAN.box();
        }

        if (js.hasDateFormat()) {
            // The date format is checked before the time constraint and the customized pattern,
            // and it uses LOCAL_DATE_TIME as the fallback pick.
            return GenericHelper.INSTANCE.smartDateTimePick(js.getDateFormat(), LOCAL_DATE_TIME);
        }

        // NA and UNRECOGNIZED are treated the same as having no time constraint.
        if (js.hasTimeConstraintType() && js.getTimeConstraintType() != null
                && js.getTimeConstraintType() != JSONSchema.TimeConstraintType.NA
                && js.getTimeConstraintType() != JSONSchema.TimeConstraintType.UNRECOGNIZED) {
            return LOCAL_DATE_TIME;
        }
        if (notEmptyStr(js.getCustomizedDateFormat())) {
            return guessDateTimeType(js);
        }
        // Either decimal bound given as a non-blank string is enough to choose BIG_DECIMAL.
        if (notEmptyStr(js.getDecimalMax()) || notEmptyStr(js.getDecimalMin())) {
            return BIG_DECIMAL;
        }
        return def;
    }

    /**
     * Guesses by case-sensitive substrings: "MM" is month and "mm" is minute. For example,
     * "yyyy-MM-dd" gives LOCAL_DATE, "HH:mm" gives LOCAL_TIME, "yyyy-MM-dd HH:mm:ss" gives
     * LOCAL_DATE_TIME, and a pattern with none of the tokens also gives LOCAL_DATE_TIME.
     */
    public static ClassName guessDateTimeType(final JSONSchema js) {
        String formatter = js.getCustomizedDateFormat();
        boolean possibleDate = formatter.contains("yyyy") || formatter.contains("MM") || formatter.contains("dd");
        boolean possibleTime = formatter.contains("HH") || formatter.contains("mm") || formatter.contains("ss") || formatter.contains("SSS");
        if (possibleDate && possibleTime) {
            return LOCAL_DATE_TIME;
        } else if (possibleDate) {
            return LOCAL_DATE;
        } else if (possibleTime) {
            return LOCAL_TIME;
        }
        return LOCAL_DATE_TIME;
    }

    /**
     * Null, UNKNOWN and UNRECOGNIZED all mean that no format was given.
     */
    public static boolean hasFormatHint(JSONSchema.JSONSchemaFormat format) {
        return format != null
                && format != JSONSchema.JSONSchemaFormat.UNKNOWN
                && format != JSONSchema.JSONSchemaFormat.UNRECOGNIZED;
    }

    /**
     * Returns null for no hint and also for STRING, which has no case here, so a plain string
     * schema gets no format from this method.
     */
    public static String toOASFormat(final JSONSchema.JSONSchemaFormat format) {
        if (!hasFormatHint(format)) {
            return null;
        }
        switch (format) {
            case DOUBLE:
                return "double";
            case BOOLEAN:
                return "bool";
            case INTEGER:
                return "int32";
            case BIG_DECIMAL:
                return "big-decimal";
            case FLOAT:
                return "float";
            case LONG:
                return "int64";
            case DATE:
                return "date";
            case DATE_TIME:
                return "date-time";
            case TIME:
                return "time";
            case UUID:
                return "uuid";
            case PASSWORD:
                return "password";
            case EMAIL:
                return "email";
            case BINARY:
                return "binary";
        }
        return null;
    }


    /**
     * Builds the schema in stages. First it copies the non-blank text attributes, then sets
     * nullability, numeric and size bounds, email and readOnly. It then settles a single type in
     * priority order: date format, explicit format (only without a ref and with no type yet),
     * decimal bounds, assert, time constraint, customized date pattern. It returns as soon as one
     * of these applies.
     */
    public static Schema toSchema(final JSONSchema js) {

        // WHEN CONDITIONS ON
        // - REF / DESC / DEFAULT / EXAMPLE / TITLE / FORMAT / PATTERN
        // NULLABLE FLAG OFF ON
        // - NOT_BLANK / NOT_EMPTY --> unable to set null
        // - MIN_LENGTH > 0 --> unable to set null
        Schema schema = new Schema();

        if (notEmptyStr(js.getRef())) {
            schema.set$ref(js.getRef());
        }

        if (notEmptyStr(js.getDescription())) {
            schema.setDescription(js.getDescription());
        }

        if (notEmptyStr(js.getDefault())) {
            schema.setDefault(js.getDefault());
        }

        if (notEmptyStr(js.getExample())) {
            schema.setExample(js.getExample());
        }

        if (notEmptyStr(js.getTitle())) {
            schema.setTitle(js.getTitle());
        }

        // Format set here takes precedence: the type switch further down only applies its own
        // format when this left the schema's format empty.
        final String _format = toOASFormat(js.getFormat());
        if (notEmptyStr(_format)) {
            schema.setFormat(_format);
        }

        if (notEmptyStr(js.getPattern())) {
            schema.setPattern(js.getPattern());
        }

        final boolean notBlank = UnwrapHelper.hasBooleanValueFalse(js.getBlank());
        final boolean notEmpty = UnwrapHelper.hasBooleanValueFalse(js.getEmpty());
        // Nullable is only ever set to false here, never true, so a schema without these
        // constraints keeps whatever default the Schema model has.
        if (notBlank || notEmpty) {
            schema.setNullable(false);
        } else {
            // Min length is consulted only when neither blank nor empty applies; minLength 3 gives
            // nullable false, while 0 leaves it untouched.
            UInt64Value _minLength = js.getMinLength();
            if (_minLength != null && _minLength.getValue() > 0) {
                schema.setNullable(false);
            }
        }

        if (notBlank) {
            // The not-blank rule is kept as a vendor extension so it travels with the schema.
            schema.addExtension("x-hope-validation-blank", false);
        }

        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its full
        // binary expansion.
        UnwrapHelper.unWrapperDouble(js.getMaximum(), action -> schema.setMaximum(BigDecimal.valueOf(action)));


        UnwrapHelper.unWrapperDouble(js.getMinimum(), action -> schema.setMinimum(BigDecimal.valueOf(action)));

        // intValue narrows each count to int before it is stored on the schema.
        UnwrapHelper.unWrapperUInt64(js.getMaxItems(), action -> schema.setMaxItems(action.intValue()));
        UnwrapHelper.unWrapperUInt64(js.getMinItems(), action -> schema.setMinItems(action.intValue()));
        UnwrapHelper.unWrapperUInt64(js.getMaxLength(), action -> schema.setMaxLength(action.intValue()));
        UnwrapHelper.unWrapperUInt64(js.getMinLength(), action -> schema.setMinLength(action.intValue()));
        UnwrapHelper.unWrapperUInt64(js.getMaxProperties(), action -> schema.setMaxProperties(action.intValue()));
        UnwrapHelper.unWrapperUInt64(js.getMinProperties(), action -> schema.setMinProperties(action.intValue()));
        UnwrapHelper.unWrapperBoolean(js.getExclusiveMaximum(), action -> schema.setExclusiveMaximum(action));
        UnwrapHelper.unWrapperBoolean(js.getExclusiveMinimum(), action -> schema.setExclusiveMinimum(action));

        UnwrapHelper.unWrapperDouble(js.getMultipleOf(), action -> schema.setMultipleOf(BigDecimal.valueOf(action)));

        // EMAIL MAY BE A PERMISSION OF PARAM TYPE: STRING.
        UnwrapHelper.unWrapperBoolean(js.getEmail(), action -> {
            if (action) {
                // Setting the type this early means the format switch below is skipped, because
                // schema.getType() is no longer empty.
                schema.addType("string");
                schema.setFormat("email");
            }
        });

        // Copied unconditionally, so a false readOnly is also written onto the schema.
        schema.setReadOnly(js.getReadOnly());

        // DATETIME TYPE SET IF DATE FORMAT EXISTS
        if (js.hasDateFormat()) {
            // If the pick is one of the three date/time types, the schema is finished here and
            // every later type rule is skipped; otherwise execution continues.
            TypeName format = GenericHelper.INSTANCE.smartDateTimePick(js.getDateFormat(), LOCAL_DATE_TIME);
            if (possibleDateTimeSet(format, schema)) {
                return schema;
            }
        }

        boolean hasTypeHint = hasFormatHint(js.getFormat());

        boolean hasRef = notEmptyStr(js.getRef());

        String type = null;
        String format = null;
        // A ref, or a type already set by the email step, suppresses the format-based type
        // entirely.
        if (!hasRef && emptyStr(schema.getType()) && hasTypeHint) {
            // FIXME ANY OTHER TYPE ?
            switch (js.getFormat()) {
                case  DOUBLE:
                    type = "number";
                    format = "double";
                    break;
                case BOOLEAN:
                    type = "boolean";
                    break;
                case INTEGER:
                    type = "integer";
                    format = "int32";
                    break;
                case BIG_DECIMAL:
                    type = "number";
                    format = "bigDecimal";
                    break;
                case FLOAT:
                    type = "number";
                    format = "float";
                    break;
                case LONG:
                    type = "integer";
                    format = "int64";
                    break;
                case DATE:
                    type = "string";
                    format = "date";
                    break;
                case DATE_TIME:
                    type = "string";
                    format = "date-time";
                    break;
                case TIME:
                    type = "string";
                    format = "time";
                    break;
                case UUID:
                    type = "string";
                    format = "uuid";
                    break;
                case STRING:
                    type = "string";
                    break;
                case PASSWORD:
                    type = "string";
                    format = "password";
                    break;
                case EMAIL:
                    type = "string";
                    format = "email";
                    break;
                default:
                    _logger.warn("TYPE_WE_NOT_SUPPORT_NOW {}", js.getFormat());
                    break;
            }
        }

        if (notEmptyStr(type)) {
            schema.addType(type);
            // The switch's format is applied only when nothing set one earlier, so toOASFormat and
            // email keep priority.
            if (notEmptyStr(format) && emptyStr(schema.getFormat())) {
                schema.setFormat(format);
            }
            return schema;
        }

        // Decimal bounds yield a string type and overwrite any format set earlier, since setFormat
        // is called without a check. Example: no format hint and decimalMin "0.01" gives type
        // "string" with format "bigDecimal".
        if (notEmptyStr(js.getDecimalMax()) || notEmptyStr(js.getDecimalMin())) {
            type = "string";
            format = "bigDecimal";
            schema.addType(type);
            schema.setFormat(format);
            return schema;
        }

        // ANNOTATION <b>javax.validation.constraints.AssertTrue</b>
        Boolean[] picker = new Boolean[1];
        // As in bestGuessClzFromSchema, the presence of a value, not whether it is true, makes the
        // type boolean.
        UnwrapHelper.unWrapperBoolean(js.getAssert(), action -> picker[0] = action);
        if (picker[0] != null) {
            type = "boolean";
            schema.addType(type);
            return schema;
        }

        if (js.getTimeConstraintType() != null
                && js.getTimeConstraintType() != JSONSchema.TimeConstraintType.NA
                && js.getTimeConstraintType() != JSONSchema.TimeConstraintType.UNRECOGNIZED) {

            type = "string";
            format = "date-time";
            schema.addType(type);
            schema.setFormat(format);
            return schema;
        }
        // The boolean result is not needed here because the schema is returned either way;
        // guessDateTimeType returns only the three types possibleDateTimeSet handles, so a string
        // type is always added.
        if (notEmptyStr(js.getCustomizedDateFormat())) {
            ClassName className = guessDateTimeType(js);
            possibleDateTimeSet(className, schema);
        }

        return schema;
    }

    /**
     * Maps the three date/time type names to a string type with a matching format. It returns
     * false for any other type so that the caller keeps looking.
     */
    private static boolean possibleDateTimeSet(TypeName className, final Schema schema) {
        if (LOCAL_DATE_TIME.equals(className)) {
            schema.addType("string");
            schema.setFormat("date-time");
            return true;
        } else if (LOCAL_DATE.equals(className)) {
            schema.addType("string");
            schema.setFormat("date");
            return true;
        } else if (LOCAL_TIME.equals(className)) {
            schema.addType("string");
            schema.setFormat("time");
            return true;
        }
        return false;
    }

    /**
     * Each proto requirement's map of scheme name to scope list becomes one OpenAPI requirement,
     * in the same order. Null or empty input gives an immutable empty list.
     */
    protected List<io.swagger.v3.oas.models.security.SecurityRequirement> _securities(List<SecurityRequirement> securityRequirements) {
        if (securityRequirements != null && !securityRequirements.isEmpty()) {
            return securityRequirements.stream().map(it -> {
                io.swagger.v3.oas.models.security.SecurityRequirement res = new io.swagger.v3.oas.models.security.SecurityRequirement();
                it.getSecurityRequirementMap().forEach((k, v) -> res.addList(k, v.getScopeList()));
                return res;
            }).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Keeps only string, bool and number values; every other kind is logged and dropped. Number
     * values are doubles, so 3 becomes 3.0. Null or empty input returns an immutable empty map.
     */
    protected Map _mapExtensionMap(final Map<String, Value> extensionMap) {
        if (extensionMap != null && !extensionMap.isEmpty()) {
            final Map<String, Object> filtered = new HashMap<>();
            extensionMap.forEach((name, val) -> {
                switch (val.getKindCase()) {
                    case STRING_VALUE:
                        filtered.put(name, val.getStringValue());
                        break;
                    case BOOL_VALUE:
                        filtered.put(name, val.getBoolValue());
                        break;
                    case NUMBER_VALUE:
                        filtered.put(name, val.getNumberValue());
                        break;
                    default:
                        logger.warn("EXTEND_TYPE_WE_NOT_SUPPORT_NOW {} {}, {}", name, val.getKindCase(), val);
                        break;
                }
            });
            return filtered;
        }
        return Collections.emptyMap();
    }

    /**
     * Same rule as emptyStr, exposed as an instance method for subclasses.
     */
    protected boolean _empty(final String input) {
        return input == null || input.isBlank();
    }

    protected ExternalDocumentation _external(hope.proto.swagger.ExternalDocumentation externalDocumentation) {
        // Compared by reference with the default instance, so only an option message that is
        // actually present produces a result; otherwise null is returned.
        if (externalDocumentation != null && externalDocumentation != hope.proto.swagger.ExternalDocumentation.getDefaultInstance()) {
            ExternalDocumentation _ex = new ExternalDocumentation();
            _ex.setUrl(externalDocumentation.getUrl());
            _ex.setDescription(externalDocumentation.getDescription());
            return _ex;
        }

        return null;
    }

}

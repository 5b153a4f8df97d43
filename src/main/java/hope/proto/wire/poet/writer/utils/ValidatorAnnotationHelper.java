/*
 * Turns a field's schema metadata into Bean Validation and Jackson annotations on a JavaPoet field
 * builder. Each public method reads the same ClassFieldMeta, using the parsed Swagger Schema for
 * numeric and length bounds and the raw JSONSchema for flags such as empty, blank, assert, email
 * and date constraints, and appends annotations to the FieldSpec.Builder it is given. The
 * date-time path first settles on a pattern, then test-formats a current value of the field's
 * java.time type with it through safeCheck. Only if that succeeds does it add a JSON format
 * annotation; otherwise it logs the failure and writes a javadoc note on the field. Static maps
 * key ISO formatter names to JDK formatters, to pattern strings and to formatters compiled from
 * those patterns.
 */
package hope.proto.wire.poet.writer.utils;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;

import hope.proto.swagger.JSONSchema;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.context.PojoContext;

import io.swagger.v3.oas.models.media.Schema;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance enum; annotation class names such as JAVAX_VALID_SIZE and the STRING type are
 * taken from the Constant interface it implements.
 */
public enum ValidatorAnnotationHelper implements Constant {

    INSTANCE;

    /**
     * Name-to-JDK-formatter lookup covering date, time and date-time ISO formatters; LinkedHashMap
     * keeps the insertion order when iterated.
     */
    public final static Map<String, DateTimeFormatter> LOCAL_DATE_TIME = new LinkedHashMap<>() {{
        put("ISO_LOCAL_DATE", DateTimeFormatter.ISO_LOCAL_DATE);
        put("ISO_DATE", DateTimeFormatter.ISO_DATE);

        put("ISO_LOCAL_TIME", DateTimeFormatter.ISO_LOCAL_TIME);
        put("ISO_TIME", DateTimeFormatter.ISO_TIME);

        put("ISO_LOCAL_DATE_TIME", DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        put("ISO_DATE_TIME", DateTimeFormatter.ISO_DATE_TIME);

        put("ISO_ORDINAL_DATE", DateTimeFormatter.ISO_ORDINAL_DATE);
        put("BASIC_ISO_DATE", DateTimeFormatter.BASIC_ISO_DATE);
    }};

    /**
     * Subset of the ISO formatters that work on a date without a time part.
     */
    public final static Map<String, DateTimeFormatter> LOCAL_DATE = new LinkedHashMap<>() {{
        put("ISO_LOCAL_DATE", DateTimeFormatter.ISO_LOCAL_DATE);
        put("ISO_DATE", DateTimeFormatter.ISO_DATE);

        put("ISO_ORDINAL_DATE", DateTimeFormatter.ISO_ORDINAL_DATE);
        put("BASIC_ISO_DATE", DateTimeFormatter.BASIC_ISO_DATE);
    }};

    /**
     * Subset of the ISO formatters that work on a time without a date part.
     */
    public final static Map<String, DateTimeFormatter> LOCAL_TIME = new LinkedHashMap<>() {{
        put("ISO_LOCAL_TIME", DateTimeFormatter.ISO_LOCAL_TIME);
        put("ISO_TIME", DateTimeFormatter.ISO_TIME);

    }};

    /**
     * Pattern strings used as JSON format patterns, keyed by the date format enum's name; the
     * ISO_X and ISO_LOCAL_X keys share one pattern, and time patterns carry seven
     * fraction-of-second digits.
     */
    public static Map<String, String> _FORMATTER_PATTERN = new LinkedHashMap<>() {{
        put("BASIC_ISO_DATE", "yyyyMMdd");
        put("ISO_LOCAL_DATE", "yyyy-MM-dd");
        put("ISO_DATE", "yyyy-MM-dd");

        put("ISO_LOCAL_TIME", "HH:mm:ss.SSSSSSS");
        put("ISO_TIME", "HH:mm:ss.SSSSSSS");

        put("ISO_LOCAL_DATE_TIME", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
        put("ISO_DATE_TIME", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

        put("ISO_ORDINAL_DATE", "yyyy-DDD");
    }};

    /**
     * The same patterns as _FORMATTER_PATTERN, compiled once with ofPattern.
     */
    public static Map<String, DateTimeFormatter> FORMATTERS = new LinkedHashMap<>() {{
        put("BASIC_ISO_DATE", DateTimeFormatter.ofPattern("yyyyMMdd"));
        put("ISO_LOCAL_DATE", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        put("ISO_DATE", DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        put("ISO_LOCAL_TIME", DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSSS"));
        put("ISO_TIME", DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSSS"));

        put("ISO_LOCAL_DATE_TIME", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS"));
        put("ISO_DATE_TIME", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS"));

        put("ISO_ORDINAL_DATE", DateTimeFormatter.ofPattern("yyyy-DDD"));
    }};

    static Logger logger = LoggerFactory.getLogger(ValidatorAnnotationHelper.class);

    /**
     * Substrings matched against java.util simple names, so ArrayList, HashMap, LinkedHashSet and
     * Vector all match.
     */
    static Set<String> COLLECTION_NAME_PARTS = Set.of("List", "Map", "Set", "Vector");

    /**
     * True only for a parameterized type whose raw class is in java.util and whose simple name
     * contains one of the parts, e.g. java.util.List<String> gives true,
     * java.util.Optional<String> gives false.
     */
    static boolean possibleCollection(final ParameterizedTypeName type) {

        if ("java.util".equals(type.rawType.packageName())) {
            String name = type.rawType.simpleName();
            for (String it : COLLECTION_NAME_PARTS) {
                if (name.contains(it)) return true;
            }
        }
        return false;
    }

    /**
     * Adds the emptiness, blankness and size rules that apply across field types; a null typeName
     * is treated like a string or collection.
     */
    public void commonValidation(final FieldSpec.Builder fieldBuilder,
                                 final PojoContext.ClassFieldMeta cfm,
                                 final TypeName typeName) {

        final Schema schema = cfm.getSchema();
        JSONSchema jsonSchema = cfm.getRawSchema();

        // NotEmpty is chosen only where Bean Validation accepts it (char sequences and
        // collections); any other type falls back to NotNull.
        if (UnwrapHelper.hasBooleanValueFalse(jsonSchema.getEmpty())) {
            AnnotationSpec.Builder annotationBuilder;
            if (typeName == null) {
                annotationBuilder = AnnotationSpec.builder(JAVAX_VALID_NOT_EMPTY);
            } else if (STRING.equals(typeName)) {
                annotationBuilder = AnnotationSpec.builder(JAVAX_VALID_NOT_EMPTY);
            } else if (typeName instanceof ParameterizedTypeName &&
                    possibleCollection((ParameterizedTypeName) typeName)) {
                annotationBuilder = AnnotationSpec.builder(JAVAX_VALID_NOT_EMPTY);
            } else {
                annotationBuilder = AnnotationSpec.builder(JAVAX_VALID_NOT_NULL);
            }
            fieldBuilder.addAnnotation(annotationBuilder.build());
        }
        // string only
        if (UnwrapHelper.hasBooleanValueFalse(jsonSchema.getBlank()) && STRING.equals(typeName)) {
            AnnotationSpec.Builder annotationBuilder = AnnotationSpec.builder(JAVAX_VALID_NOT_BLANK);
            fieldBuilder.addAnnotation(annotationBuilder.build());
        }
        // Length bounds win over item bounds; max must be positive but min may be zero. E.g.
        // maxLength null, maxItems 10, minLength 0 gives @Size(max = 10, min = 0).
        if (schema != null) {
            Integer max = null;
            Integer min = null;

            if (schema.getMaxLength() != null && schema.getMaxLength() > 0) {
                max = schema.getMaxLength();
            }
            if (max == null && schema.getMaxItems() != null && schema.getMaxItems() > 0) {
                max = schema.getMaxItems();
            }

            if (schema.getMinLength() != null && schema.getMinLength() >= 0) {
                min = schema.getMinLength();
            }
            if (min == null && (schema.getMinItems() != null && schema.getMinItems() >= 0)) {
                min = schema.getMinItems();
            }

            // A single Size annotation carries both bounds; when only min is set it is emitted
            // alone.
            if (max != null) {
                AnnotationSpec.Builder sBuilder = AnnotationSpec.builder(JAVAX_VALID_SIZE);
                sBuilder.addMember("max", max.toString());
                if (min != null) {
                    sBuilder.addMember("min", min.toString());
                }
                fieldBuilder.addAnnotation(sBuilder.build());
            } else if (min != null) {
                AnnotationSpec.Builder sBuilder = AnnotationSpec.builder(JAVAX_VALID_SIZE);
                sBuilder.addMember("min", min.toString());
                fieldBuilder.addAnnotation(sBuilder.build());
            }
        }
    }

    /**
     * The callback receives the unwrapped assert flag: true adds AssertTrue, false adds
     * AssertFalse.
     */
    public void booleanValidation(final FieldSpec.Builder fieldBuilder,
                                  final PojoContext.ClassFieldMeta cfm) {

        final JSONSchema jsonSchema = cfm.getRawSchema();
        UnwrapHelper.unWrapperBoolean(jsonSchema.getAssert(), action -> {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(
                    action ? JAVAX_VALID_ASSERT_TRUE : JAVAX_VALID_ASSERT_FALSE);
            fieldBuilder.addAnnotation(aBuilder.build());
        });
    }

    public void processNumberValidator(final FieldSpec.Builder fieldBuilder,
                                       final PojoContext.ClassFieldMeta cfm) {
        final Schema schema = cfm.getSchema();

        if (schema.getMaximum() != null) {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(JAVAX_VALID_MAX);
            aBuilder.addMember("value", String.valueOf(schema.getMaximum().longValue()));
            fieldBuilder.addAnnotation(aBuilder.build());
        }

        if (schema.getMinimum() != null) {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(JAVAX_VALID_MIN);
            aBuilder.addMember("value", String.valueOf(schema.getMinimum().longValue()));
            fieldBuilder.addAnnotation(aBuilder.build());
        }
    }

    /**
     * DecimalMax and DecimalMin take string values; toPlainString avoids exponent form (1E+3
     * becomes "1000") and $S emits it as a quoted literal.
     */
    public void processBigDecimalValidator(final FieldSpec.Builder fieldBuilder,
                                           final PojoContext.ClassFieldMeta cfm) {
        final Schema schema = cfm.getSchema();

        if (schema.getMaximum() != null) {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(JAVAX_VALID_DECIMAL_MAX);
            aBuilder.addMember("value", "$S", schema.getMaximum().toPlainString());

            // An exclusive bound maps to inclusive = false; otherwise the annotation's default
            // inclusive bound applies.
            if (schema.getExclusiveMaximum() != null && schema.getExclusiveMaximum()) {
                aBuilder.addMember("inclusive", "false");
            }
            fieldBuilder.addAnnotation(aBuilder.build());
        }

        if (schema.getMinimum() != null) {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(JAVAX_VALID_DECIMAL_MIN);
            aBuilder.addMember("value", "$S", schema.getMinimum().toPlainString());
            if (schema.getExclusiveMinimum() != null && schema.getExclusiveMinimum()) {
                aBuilder.addMember("inclusive", "false");
            }
            fieldBuilder.addAnnotation(aBuilder.build());
        }
    }

    /**
     * $S quotes and escapes the regex so backslashes survive into the generated source.
     */
    public void processStringValidator(final FieldSpec.Builder fieldBuilder,
                                       final PojoContext.ClassFieldMeta cfm) {

        final Schema schema = cfm.getSchema();
        final JSONSchema jsonSchema = cfm.getRawSchema();

        if (notEmpty(schema.getPattern())) {
            AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(JAVAX_VALID_PATTERN);
            aBuilder.addMember("regexp", "$S", schema.getPattern());
            fieldBuilder.addAnnotation(aBuilder.build());
        }
        // level 3 customisation annotation
        UnwrapHelper.unWrapperBoolean(jsonSchema.getEmail(), action -> {
            if (action) {
                AnnotationSpec.Builder emailBuilder = AnnotationSpec.builder(JAVAX_VALID_EMAIL);
                fieldBuilder.addAnnotation(emailBuilder.build());
            }
        });
    }

    public void processDateTimeValidator(final FieldSpec.Builder fieldBuilder,
                                         final PojoContext.ClassFieldMeta cfm,
                                         final TypeName typeName) {

        final JSONSchema jsonSchema = cfm.getRawSchema();

        {
            JSONSchema.TimeConstraintType constraintType = jsonSchema.getTimeConstraintType();

            // An unset, UNRECOGNIZED or NA constraint skips this block; a value the switch does
            // not list leaves annotationType null, so nothing is added.
            if (jsonSchema.hasTimeConstraintType()
                    && JSONSchema.TimeConstraintType.UNRECOGNIZED != constraintType
                    && JSONSchema.TimeConstraintType.NA != constraintType) {

                // append level 1 annotation
                ClassName annotationType = null;

                switch (constraintType) {
                    case PAST -> {
                        annotationType = JAVAX_VALID_PAST;
                    }
                    case FUTURE -> {
                        annotationType = JAVAX_VALID_FUTURE;
                    }
                    case PAST_OR_PRESENT -> {
                        annotationType = JAVAX_VALID_PAST_OR_PRESENT;
                    }
                    case FUTURE_OR_PRESENT -> {
                        annotationType = JAVAX_VALID_FUTURE_OR_PRESENT;
                    }
                }

                if (annotationType != null) {
                    AnnotationSpec.Builder aBuilder = AnnotationSpec.builder(annotationType);
                    fieldBuilder.addAnnotation(aBuilder.build());
                }
            }
        }

        // check date time format, level 2 customized pattern great the system predefined format
        String format = null;

        // A customized pattern overrides the enum format; an enum value not listed in the switch
        // leaves format null and adds no annotation.
        if (jsonSchema.hasCustomizedDateFormat()) {
            format = jsonSchema.getCustomizedDateFormat();
        } else if (jsonSchema.hasDateFormat()) {
            switch (jsonSchema.getDateFormat()) {
                // These four names are looked up in _FORMATTER_PATTERN, e.g. ISO_LOCAL_DATE gives
                // "yyyy-MM-dd"; the remaining cases use fixed literals.
                case BASIC_ISO_DATE, ISO_LOCAL_DATE, ISO_LOCAL_TIME, ISO_LOCAL_DATE_TIME -> // yyyy-MM-dd  yyyyMMdd
                        format = _FORMATTER_PATTERN.get(jsonSchema.getDateFormat().name());
                case SLASH_YYYY_MM_DD -> // yyyy/MM/dd
                        format = "yyyy/MM/dd";
                case YYYY_MM_DD_HH_MM_SS -> // yyyy-MM-dd HH:mm:ss
                        format = "yyyy-MM-dd HH:mm:ss";
                case YYYY_MM_DD_HH_MM_SS_SSS -> // yyyy-MM-dd HH:mm:ss:SSS
                        format = "yyyy-MM-dd HH:mm:ss:SSS";
                case SLASH_YYYY_MM_DD_HH_MM_SS -> // yyyy/MM/dd HH:mm:ss
                        format = "yyyy/MM/dd HH:mm:ss";
                case SLASH_YYYY_MM_DD_HH_MM_SS_SSS -> // yyyy/MM/dd HH:mm:ss:SSS
                        format = "yyyy/MM/dd HH:mm:ss:SSS";
                case HH_MM -> // HH:mm
                        format = "HH:mm";
            }
        }
        // safeCheck runs before the annotation is built, so a bad pattern, a non-ClassName type or
        // a pattern with fields the type lacks lands in the catch and no JsonFormat is emitted.
        if (format != null) {
            try {
                safeCheck(typeName, format);
                AnnotationSpec.Builder formatBuilder = AnnotationSpec.builder(JSON_FORMAT);
                formatBuilder.addMember("pattern", "$S", format);
                fieldBuilder.addAnnotation(formatBuilder.build());
            } catch (Throwable throwable) {
                logger.error("DATE_FORMAT_ILLEGAL {}, {}, {}",
                        jsonSchema.getDateFormat(),
                        jsonSchema.getCustomizedDateFormat(),
                        typeName.toString(),
                        throwable
                );
                fieldBuilder.addJavadoc("FIXME Wrong Data Format: [" + jsonSchema.getDateFormat() + "]  [" +
                        jsonSchema.getCustomizedDateFormat() + "]  for field type " + typeName);
            }
        }
    }

    /**
     * Casts to ClassName and formats the current value of the matching java.time type, so
     * incompatible patterns fail now instead of at runtime; e.g. LocalDate with "HH:mm" throws
     * because a date has no hour. Only the simple name is compared, and unlisted types raise
     * WireException.
     */
    public void safeCheck(final TypeName typeName, final String format) {

        ClassName classType = (ClassName) typeName;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        Temporal date;

        switch (classType.simpleName()) {
            case "LocalTime" -> date = LocalTime.now();
            case "LocalDate" -> date = LocalDate.now();
            case "LocalDateTime" -> date = LocalDateTime.now();
            default -> throw new WireException(
                    "not yet support date and time type: " + classType.canonicalName());
        }
        formatter.format(date);
    }
}

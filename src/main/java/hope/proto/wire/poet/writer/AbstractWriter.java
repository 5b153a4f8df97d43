/*
 * Base for writers that turn protobuf descriptors, gathered by a Collector, into JavaPoet types;
 * subclasses implement process. judgeMetaType maps a field to a Java type. Message and enum
 * references go through guessMessageClz, which maps well-known wrapper types and format keywords
 * to boxed or library types and moves other names into a "wire" package. Scalar types go through
 * the GenericHelper mapper and an optional JSON schema. addGetterAndSetter emits chainable
 * accessors named by the method-name strategy, a static field shared by every writer, while the
 * class-name, field-name and swagger settings belong to each instance.
 */
package hope.proto.wire.poet.writer;

import com.google.protobuf.DescriptorProtos;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.proto.swagger.JSONSchema;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.poet.strategy.ClassNameStrategy;
import hope.proto.wire.poet.strategy.FieldNameStrategy;
import hope.proto.wire.poet.strategy.MethodNameStrategy;
import hope.proto.wire.poet.writer.utils.GenericHelper;
import hope.proto.wire.poet.writer.utils.OpenApiAnnotationHelper;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.annotation.AbstractProcessor;
import hope.proto.wire.swagger.SwaggerRunTime;

import java.util.HashSet;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWriter implements Constant {
    /**
     * Static so the static guessMessageClz can log; the instance logger below is named after the
     * concrete subclass.
     */
    protected static final Logger _logger = LoggerFactory.getLogger(AbstractWriter.class);
    /**
     * Shared by all writers: setMethodNameStrategy on any instance replaces it for every writer
     * and for the static addGetterAndSetter.
     */
    protected static MethodNameStrategy methodNameStrategy = MethodNameStrategy.DEFAULT;
    /**
     * Holds every fixed result of guessMessageClz except Constant.EMPTY, in boxed form only.
     */
    static Set<TypeName> PREDEFINED_TYPES =
            new HashSet<TypeName>() {
                {
                    add(Constant.STRING);
                    add(Constant.BYTE_ARRAY);
                    add(TypeName.DOUBLE.box());
                    add(TypeName.FLOAT.box());
                    add(TypeName.LONG.box());
                    add(TypeName.INT.box());
                    add(TypeName.BOOLEAN.box());
                    add(Constant.LOCAL_DATE_TIME);
                    add(Constant.LOCAL_DATE);
                    add(LOCAL_TIME);
                    add(Constant.UUID);
                    add(Constant.BIG_DECIMAL);
                    add(ClassName.OBJECT);
                }
            };
    protected final GenericHelper helper = GenericHelper.INSTANCE;
    protected final OpenApiAnnotationHelper apiHelper = OpenApiAnnotationHelper.INSTANCE;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected ClassNameStrategy classNameStrategy = ClassNameStrategy.DEFAULT;
    protected FieldNameStrategy fieldNameStrategy = FieldNameStrategy.DEFAULT;
    protected SwaggerRunTime swaggerRunTime = SwaggerRunTime.INSTANCE;

    public abstract void process(final Collector collector);

    /**
     * Uses TypeName equality, so boxed Integer is predefined but primitive int is not, and guessed
     * "wire" classes never are.
     */
    public static boolean isPredefinedTypeName(final TypeName typeName) {
        return PREDEFINED_TYPES.contains(typeName);
    }

    /**
     * Each well-known name is accepted with or without the leading dot that descriptor type names
     * carry.
     */
    public static TypeName guessMessageClz(final String typeName, final boolean restrict) {
        switch (typeName) {
            case ".google.protobuf.StringValue":
            case "google.protobuf.StringValue":
                return Constant.STRING;
            case ".google.protobuf.BytesValue":
            case "google.protobuf.BytesValue":
                return Constant.BYTE_ARRAY;
            case ".google.protobuf.DoubleValue":
            case "google.protobuf.DoubleValue":
                return TypeName.DOUBLE.box();
            case ".google.protobuf.FloatValue":
            case "google.protobuf.FloatValue":
                return TypeName.FLOAT.box();
            // Unsigned wrappers map to the same signed boxes as their signed forms: UInt64Value to
            // Long, UInt32Value to Integer.
            case ".google.protobuf.Int64Value":
            case "google.protobuf.Int64Value":
            case ".google.protobuf.UInt64Value":
            case "google.protobuf.UInt64Value":
                return TypeName.LONG.box();
            case ".google.protobuf.Int32Value":
            case ".google.protobuf.UInt32Value":
            case "google.protobuf.Int32Value":
            case "google.protobuf.UInt32Value":
                return TypeName.INT.box();
            case ".google.protobuf.BoolValue":
            case "google.protobuf.BoolValue":
                return TypeName.BOOLEAN.box();
            case ".google.protobuf.Timestamp":
            case "google.protobuf.Timestamp":
                // Always logs; with restrict the generation fails, otherwise the field becomes
                // LocalDateTime.
                _logger.error("please use [hope.alias.field] instead of the [google.protobuf.Timestamp]");
                if (restrict) {
                    throw new WireException("please use [hope.alias.field] instead of the [google.protobuf.Timestamp]");
                }
                return Constant.LOCAL_DATE_TIME;
            case ".google.protobuf.Empty":
            case "google.protobuf.Empty":
                return Constant.EMPTY;
            case ".google.protobuf.Any":
            case "google.protobuf.Any":
                _logger.warn("[.google.protobuf.Any] is not used anymore please do not refer, Any refer must be specific");
                return ClassName.OBJECT;
            // Lowercase format keywords without dots, unlike the protobuf names above.
            case "date-time":
            case "timestamp":
                return Constant.LOCAL_DATE_TIME;
            case "time":
                return Constant.LOCAL_TIME;
            case "date":
                return Constant.LOCAL_DATE;
            case "uuid":
                return Constant.UUID;
            case "big-decimal":
                return Constant.BIG_DECIMAL;
            default:
                String fullPath = typeName;
                // Strips one leading dot, so ".foo.bar.User" is handled as "foo.bar.User".
                if (typeName.startsWith(".")) {
                    fullPath = typeName.substring(1);
                }
                // Example: "foo.proto.v1.User" has protoIdx 3 and goes to standardWay, giving
                // foo.wire.v1.User.
                int protoIdx = fullPath.indexOf(".proto");
                // a path with a '.proto' package segment maps the proto package onto the wire package
                if (protoIdx > 0) {
                    return standardWay(fullPath);
                }
                // Otherwise ".wire" is appended to the guessed package: "foo.bar.User" becomes
                // foo.bar.wire.User, and "foo.bar.Outer.Inner" becomes foo.bar.wire.Inner without
                // the enclosing class. bestGuess throws IllegalArgumentException when no segment
                // looks like a capitalized class name.
                ClassName guess = ClassName.bestGuess(fullPath);
                String pkg = guess.packageName();
                String name = guess.simpleName();
                return ClassName.get(pkg + ".wire", name);
        }
    }

    public static TypeName standardWay(String fullPath) {
        ClassName clz = ClassName.bestGuess(fullPath);
        // Replaces only the first ".proto" segment that is followed by a dot or ends the package,
        // keeping that dot through $1: "foo.proto.v1" gives "foo.wire.v1" and "foo.proto" gives
        // "foo.wire", while a package beginning with "proto" has no leading dot and is left alone.
        return ClassName.get(clz.packageName().replaceFirst("\\.proto(\\.|$)", ".wire$1"), clz.simpleName());
    }

    public static void addGetterAndSetter(final TypeName fieldType, final String fieldName,
                                          final TypeName beanType, final TypeSpec.Builder builder) {
        // Same as the five-argument form without @Override annotations.
        addGetterAndSetter(fieldType, fieldName, beanType, builder, false);
    }

    public static void addGetterAndSetter(final TypeName fieldType, final String fieldName,
                                          final TypeName beanType, final TypeSpec.Builder builder,
                                          final boolean withOverride) {
        // Names depend on the field type only through the strategy, so with DEFAULT_IS a boolean
        // field "active" gets isActive.
        String getMethodName = methodNameStrategy.getMethod(fieldName, fieldType);
        String setMethodName = methodNameStrategy.setMethod(fieldName, fieldType);
        MethodSpec.Builder getBuilder =
                MethodSpec.methodBuilder(getMethodName)
                        .addModifiers(Modifier.PUBLIC)
                        .returns(fieldType);
        // Returns the field by its bare name and does not declare it, so the builder must already
        // have a field named fieldName of fieldType.
        getBuilder.addStatement("return $L", fieldName);
        if (withOverride) {
            getBuilder.addAnnotation(Override.class);
        }
        builder.addMethod(getBuilder.build());
        // The setter returns beanType and ends with "return this", so beanType should be the type
        // being built. For int "count" this gives setCount(int count) { this.count = count; return
        // this; }.
        MethodSpec.Builder setBuilder =
                MethodSpec.methodBuilder(setMethodName)
                        .addModifiers(Modifier.PUBLIC)
                        .addParameter(fieldType, fieldName)
                        .returns(beanType);
        setBuilder.addStatement("this.$L = $L", fieldName, fieldName);
        setBuilder.addStatement("return this");
        if (withOverride) {
            setBuilder.addAnnotation(Override.class);
        }
        builder.addMethod(setBuilder.build());
    }

    public ClassNameStrategy getClassNameStrategy() {
        return classNameStrategy;
    }

    /**
     * These fluent setters return AbstractWriter, so chained calls lose the subclass type.
     */
    public AbstractWriter setClassNameStrategy(ClassNameStrategy classNameStrategy) {
        this.classNameStrategy = classNameStrategy;
        return this;
    }

    public FieldNameStrategy getFieldNameStrategy() {
        return fieldNameStrategy;
    }

    public AbstractWriter setFieldNameStrategy(FieldNameStrategy fieldNameStrategy) {
        this.fieldNameStrategy = fieldNameStrategy;
        return this;
    }

    public MethodNameStrategy getMethodNameStrategy() {
        return methodNameStrategy;
    }

    public AbstractWriter setMethodNameStrategy(MethodNameStrategy methodNameStrategy) {
        // Writes the static field, so the change reaches every writer, not just this one.
        AbstractWriter.methodNameStrategy = methodNameStrategy;
        return this;
    }

    public SwaggerRunTime getSwaggerRunTime() {
        return swaggerRunTime;
    }

    public AbstractWriter setSwaggerRunTime(SwaggerRunTime swaggerRunTime) {
        this.swaggerRunTime = swaggerRunTime;
        return this;
    }

    /**
     * judge the field's type: message and enum fields are resolved through guessMessageClz,
     * other types through the built-in mapper, refined by the schema when one is given.
     *
     * @param fdp field descriptor.
     */
    protected TypeName judgeMetaType(final DescriptorProtos.FieldDescriptorProto fdp,
                                     final JSONSchema schema,
                                     final boolean restrict) {

        // Message and enum fields carry a type name such as ".foo.bar.User", which is resolved as
        // a class and not as a scalar.
        switch (fdp.getType()) {
            case TYPE_MESSAGE:
            case TYPE_ENUM:
                return guessMessageClz(fdp.getTypeName(), restrict);
            default:
                DescriptorProtos.FieldDescriptorProto.Type fdp_type = fdp.getType();
                // Scalar types need a mapping from the helper; a null result stops generation with
                // the type and field name in the message.
                TypeName typeName = helper.buildInMapper(fdp_type);
                if (typeName == null) {
                    throw new WireException("primitive field type not mapper " + fdp_type + " " + fdp.getName());
                }

                // With a schema, the mapped type is passed to bestGuessClzFromSchema, and its
                // result replaces the mapped type.
                if (schema != null) {
                    typeName = AbstractProcessor.bestGuessClzFromSchema(schema, typeName);
                }

                return typeName;
        }
    }

}

/*
 * Turns every enum collected for one proto file into generated code and runtime metadata. process
 * reads the collector's enum context, sorts the entries by name and skips keys that are not enums
 * or enums reported empty. Each remaining enum is registered with swaggerRunTime and gets a
 * private component-builder method on the API collector, plus a call to that method in the
 * collector's init block. Error enums are then handed to ErrorWriterHelper. Every other enum
 * becomes a JavaPoet enum builder with shared fields, constructors, static lookup tables and a
 * schema annotation, and a matching Dictionary is registered with MetaRuntime.INSTANCE.
 */
package hope.proto.wire.poet.writer;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.meta.annotation.Kind;
import hope.common.meta.constant.dictionary.Dictionary;
import hope.common.meta.constant.dictionary.Item;
import hope.proto.wire.poet.api.ApiCollectorBuilder;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaRuntime;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.EnumContext.EnumMeta;
import hope.proto.wire.scanner.context.ProtoContext;
import hope.proto.wire.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;

public class EnumWriter extends AbstractWriter {

    /**
     * Works on the enums of the single proto file described by the collector's ProtoContext.
     * Output goes into the collector's builders and the MetaRuntime singleton rather than being
     * returned.
     */
    @Override
    public void process(Collector collector) {

        EnumContext enumContext = collector.getEnumContext();

        ProtoContext context = collector.getProtoContext();

        // Returning here means no component method, init call or enum type is produced for a proto
        // without enums.
        if (enumContext.empty()) {
            if (Helper.isDebugEnable(logger)) {
                logger.warn("PROTO_EMPTY_OF_ENUMS {}", collector.getProtoContext().getFileName());
            }
            return;
        }
        // Although guarded by the debug check, this message is logged at warn level; the count it
        // reports is the number of entries in allConstants().
        if (Helper.isDebugEnable(logger)) {
            logger.warn("ENUMS_PROTO_HAS_ENUM {}, {}",
                    collector.getProtoContext().getFileName(),
                    enumContext.allConstants().size());
        }

        Map<ContextKey, EnumMeta> allEnums = enumContext.allConstants();

        ApiCollectorBuilder apiCollectorBuilder = collector.getBuilder();
        // The entries are copied into a list so they can be sorted without touching the context's
        // map. Sorting by key name fixes the order of the generated component methods and init
        // calls: keys Status and Color are emitted Color first.
        List<Map.Entry<ContextKey, EnumMeta>> entries = new ArrayList<>(allEnums.entrySet());
        // A failing comparison, such as a null key name, is only logged. Generation then continues
        // in whatever order the map produced, so output order is no longer guaranteed.
        try {
            entries.sort(Comparator.comparing(entry -> entry.getKey().getName()));
        } catch (Throwable throwable) {
            logger.warn("FAIL_SORT_ENUM", throwable);
        }

        entries.forEach((entry) -> {

            ContextKey key = entry.getKey();
            EnumMeta meta = entry.getValue();
            // Only keys typed MetaType.ENUM are generated; any other type is logged and skipped.
            if (MetaType.ENUM != key.getType()) {
                logger.warn("NOT_ENUM_PROTO {} this enum {}", key.getType(), key.getName());
                return;
            }

            // An enum reported empty stops here before registration; processEnumSchema later reads
            // the first item without a check and relies on this filter.
            if (meta.empty()) {

                logger.error("NO_ENUM_ITEMS proto: {}  enum: {}", context.getFileName(), key.getName());
                return;
            }
            // The Java class name is derived from the proto's Java package and the enum name
            // through classNameStrategy.
            ClassName beanType = Helper.giveMeClassName(context.getJavaPkg(), meta.getName(), classNameStrategy);

            boolean isError = meta.isError();
            // An enum counts as the authority enum only when its canonical name equals the class
            // configured in MetaRuntime; an unset value simply never matches.
            boolean isAuthority = StringUtils.equals(beanType.canonicalName(), MetaRuntime.INSTANCE.getAuthorityEnumClass());

            // Registration happens before the error/normal split, so both kinds reach
            // swaggerRunTime with their flags.
            swaggerRunTime.registerEnum(beanType, meta, collector.getProtoContext().getFileName(), isAuthority, isError);

            //region build api --enum component builder
            String componentBuilderMethodName = ApiCollectorBuilder.componentName(beanType);

            // The method body starts empty apart from the comment below; buildEnumComponent fills
            // it in, so the build order here must stay as it is.
            MethodSpec.Builder componentBuilderMethod = MethodSpec.methodBuilder(componentBuilderMethodName)
                    .addModifiers(Modifier.PRIVATE, Modifier.FINAL);


            componentBuilderMethod.addComment(" Build of the component: " + beanType.simpleName() + " proto: " + collector.getProtoContext().getFileName());


            // The same authority and error flags used for swagger registration are passed on,
            // which keeps both views of the enum consistent.
            apiCollectorBuilder.buildEnumComponent(beanType,
                    componentBuilderMethod,
                    meta,
                    collector,
                    isAuthority,
                    isError);


            // The finished method joins the API collector class, and the init statement below
            // calls it by name. For example, a component name x produces an init statement "x();",
            // so the sorted entry order is also the call order.
            apiCollectorBuilder.getApiCollectorBuilder().addMethod(componentBuilderMethod.build());

            apiCollectorBuilder.getApiCollectorInitBuilder().addComment("Build for Enum :" + beanType);

            apiCollectorBuilder.getApiCollectorInitBuilder().addStatement("$L()", componentBuilderMethodName);
            //endregion

            if (isError) {
                // Error enums get no enum type and no Dictionary here; ErrorWriterHelper takes
                // over all of their output.
                if (Helper.isDebugEnable(logger)) {
                    logger.debug("BUILD_ENUM_ERROR proto: {}  enum: {} bean: {}",
                            context.getFileName(), key.getName(), beanType);
                }

                // A fresh helper is created for each error enum, so no helper state carries over
                // between enums.
                ErrorWriterHelper errorWriterHelper = new ErrorWriterHelper();
                errorWriterHelper.process(collector, beanType, meta);
            } else {
                if (Helper.isDebugEnable(logger)) {
                    logger.debug("BUILD_ENUM proto: {}  enum: {}  bean: {}",
                            context.getFileName(), key.getName(), beanType);
                }
                // The generated enum implements ENUMERATION parameterised by its own type, which
                // is what the @Override getters and lookup methods added later satisfy.
                TypeSpec.Builder enumBuilder = TypeSpec.enumBuilder(beanType.simpleName());
                enumBuilder.addSuperinterface(ParameterizedTypeName.get(ENUMERATION, beanType));
                enumBuilder.addModifiers(Modifier.PUBLIC);


                if (meta.isDeprecated()) {
                    enumBuilder.addAnnotation(Deprecated.class);
                }


                addCommonFieldsAndConstructorAndGetter(enumBuilder);


                // The Dictionary mirrors the enum's name, class, description and deprecation. It
                // is registered only at the end of this branch, after the builder has been handed
                // to the collector.
                Dictionary runtimeDictionary = new Dictionary();
                runtimeDictionary.setName(beanType.simpleName())
                        .setJavaClass(beanType.canonicalName())
                        .setDescription(meta.getDescription())
                        .setDeprecated(meta.isDeprecated())
                ;
                /**
                 * Enum占位符
                 */
                enumBuilder.addEnumConstant("NA",
                        TypeSpec
                                .anonymousClassBuilder("$L, $S, $S", "-1",
                                        "Default Placeholder Should NEVER be used",
                                        "默认占位枚举请勿使用")
                                .build());

                // Items are added after the NA placeholder, so NA is always the first constant and
                // takes code -1. The lookup methods generated in staticPart fall back to NA.
                meta.getItems().forEach(enumItem -> {
                    // Only real items enter the runtime Dictionary; the NA placeholder is never
                    // recorded there.
                    Item item = new Item().setTitle(enumItem.getName())
                            .setCode(enumItem.getCode())
                            .setDescription(enumItem.getDescription())
                            .setDescription2(enumItem.getDescription2())
                            .setDeprecated(enumItem.isDeprecated())
                            ;
                    runtimeDictionary.addItem(item);
                    // Deprecated items call the four-argument constructor with true and carry
                    // @Deprecated on their constant. Other items use the three-argument
                    // constructor, which passes false. The code is inserted as a literal ($L),
                    // while the descriptions are quoted strings ($S), where JavaPoet writes a null
                    // value as the literal null.
                    if (enumItem.isDeprecated()) {
                        enumBuilder.addEnumConstant(enumItem.getName(),
                                TypeSpec
                                        .anonymousClassBuilder("$L, $S, $S, $L",
                                                enumItem.getCode(), enumItem.getDescription(),
                                                enumItem.getDescription2(), true)
                                        .addAnnotation(Deprecated.class)
                                        .build());
                    } else {
                        enumBuilder.addEnumConstant(enumItem.getName(),
                                TypeSpec
                                        .anonymousClassBuilder("$L, $S, $S", enumItem.getCode(), enumItem.getDescription(),
                                                enumItem.getDescription2())
                                        .build());
                    }
                });


                // Adds the static lookup tables, the HELPER instance and the instance lookup
                // methods, all keyed by title() and code().
                staticPart(enumBuilder, beanType, beanType.simpleName());

                // Adds the schema annotation listing the item names, which excludes NA.
                processEnumSchema(enumBuilder, meta);

                addTypeSpecTrivialStuff(enumBuilder);

                // Adds one version annotation per listed version, in list order.
                if (notEmpty(meta.getVersions())) {
                    meta.getVersions().forEach(version -> enumBuilder.addAnnotation(version(version).build()));
                }

                // Records the source proto file and enum name on the type, tagged as Kind.ENUM.
                addProtoFromMeta(enumBuilder, context.getFileName(), meta.getName(), Kind.ENUM);

                // The enum is handed over as an unbuilt TypeSpec.Builder keyed by its class name;
                // building and writing it happen elsewhere.
                collector.addEnumBuilder(beanType, enumBuilder);

                MetaRuntime.INSTANCE.addDictionary(runtimeDictionary);

            }
        });
    }


    /**
     * Builds one schema annotation with enumAsRef and nullable fixed, every item name added to the
     * repeated allowableValues member, and the first item as the example. For items RED and GREEN
     * this gives allowableValues {"RED", "GREEN"} and example "RED".
     */
    private void processEnumSchema(TypeSpec.Builder builder, EnumMeta enumMeta) {

        AnnotationSpec.Builder annotationBuilder = AnnotationSpec.builder(A3_ANNOTATION_SCHEMA);
        annotationBuilder.addMember("enumAsRef", "true");
        annotationBuilder.addMember("nullable", "false");
        enumMeta.getItems().forEach(enumItem ->
                annotationBuilder.addMember("allowableValues", "$S", enumItem.getName()));
        // This read requires at least one item; with none, iterator().next() throws
        // NoSuchElementException. process filters out enums reported empty before this point.
        String veryFirst =
                enumMeta.getItems().iterator().next().getName();
        annotationBuilder.addMember("example", "$S", veryFirst);

        // Title and description are added only when non-empty, so blank metadata leaves those
        // members at the annotation's defaults.
        if (notEmpty(enumMeta.getTitle())) {
            annotationBuilder.addMember("title", "$S", enumMeta.getTitle());
        }

        if (notEmpty(enumMeta.getDescription())) {
            annotationBuilder.addMember("description", "$S", enumMeta.getDescription());
        }

        builder.addAnnotation(annotationBuilder.build());


    }


    private void addCommonFieldsAndConstructorAndGetter(TypeSpec.Builder builder) {

        builder.addField(FieldSpec.builder(TypeName.INT, "code")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .build());

        builder.addField(FieldSpec.builder(ClassName.get(String.class), "description")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .build());

        builder.addField(FieldSpec.builder(ClassName.get(String.class), "description2")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .build());

        builder.addField(FieldSpec.builder(TypeName.BOOLEAN, "deprecated")
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                .build());


        // The full constructor assigns all four fields and is the only one that sets them
        // directly.
        builder.addMethod(MethodSpec.constructorBuilder()
                .addParameter(TypeName.INT, "code")
                .addStatement("this.$N = $N", "code", "code")
                .addParameter(String.class, "description")
                .addStatement("this.$N = $N", "description", "description")
                .addParameter(String.class, "description2")
                .addStatement("this.$N = $N", "description2", "description2")
                .addParameter(TypeName.BOOLEAN, "deprecated")
                .addStatement("this.$N = $N", "deprecated", "deprecated")
                .build());

        // The three-argument form delegates with deprecated = false. NA and every non-deprecated
        // item use this form.
        builder.addMethod(MethodSpec.constructorBuilder()
                .addParameter(TypeName.INT, "code")
                .addParameter(String.class, "description")
                .addParameter(String.class, "description2")
                .addStatement("this(code, description, description2, false)")
                .build());

        // The title is the constant's own name, so it matches the names placed in VALUES and
        // NAME_2_ENUM_MAP.
        builder.addMethod(MethodSpec
                .methodBuilder("title")
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class)
                .returns(String.class)
                .addStatement("return name()")
                .build());

        builder.addMethod(MethodSpec
                        .methodBuilder("code")
                        .addModifiers(Modifier.PUBLIC)
                        .addAnnotation(Override.class)
                        .returns(TypeName.INT)
                        .addStatement("return code")
                        .build());

        builder.addMethod(MethodSpec
                .methodBuilder("description")
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class)
                .returns(String.class)
                        .addStatement("return description")
                .build());

        // The generated getter falls back to description when description2 is null. A constant
        // built with ("Red", null) therefore returns "Red" for both getters.
        builder.addMethod(MethodSpec
                .methodBuilder("description2")
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class)
                .returns(String.class)
                .addStatement("return description2 != null ? description2 : description()")
                .build());

        builder.addMethod(MethodSpec
                .methodBuilder("deprecated")
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class)
                .returns(TypeName.BOOLEAN)
                .addStatement("return deprecated")
                .build());

    }


    /**
     * Adds six public static final fields with no initializers. The generated static block assigns
     * each of them exactly once, which Java needs for a blank static final.
     */
    private void staticPart(TypeSpec.Builder builder, ClassName beanType, String clzName) {


        // Upper-case names here are local JavaPoet type names for the field declarations, not
        // generated fields.
        ParameterizedTypeName VALUES = ParameterizedTypeName.get(JAVA_LIST, ClassName.get(String.class));
        ParameterizedTypeName ENUMS = ParameterizedTypeName.get(JAVA_LIST, beanType);
        ParameterizedTypeName CODES = ParameterizedTypeName.get(JAVA_LIST, ClassName.get(Integer.class));
        ParameterizedTypeName NAME_2_ENUM_MAP =
                ParameterizedTypeName.get(JAVA_MAP, ClassName.get(String.class), beanType);
        ParameterizedTypeName CODE_2_ENUM_MAP =
                ParameterizedTypeName.get(JAVA_MAP, ClassName.get(Integer.class), beanType);

        ParameterizedTypeName HELPER =
                ParameterizedTypeName.get(ENUMERATIONS_HELPER, beanType);


        builder.addField(FieldSpec.builder(VALUES, "VALUES").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());
        builder.addField(FieldSpec.builder(ENUMS, "ENUMS").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());
        builder.addField(FieldSpec.builder(CODES, "CODES").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());
        builder.addField(FieldSpec.builder(NAME_2_ENUM_MAP, "NAME_2_ENUM_MAP").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());
        builder.addField(FieldSpec.builder(CODE_2_ENUM_MAP, "CODE_2_ENUM_MAP").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());

        builder.addField(FieldSpec.builder(HELPER, "HELPER").addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());


        // The static block fills temporary collections from values() in declaration order, so NA
        // comes first, and LinkedHashMap keeps that order. If two constants share a code, CODES
        // lists both but CODE_2_ENUM_MAP keeps the later one. Each collection is then published as
        // an unmodifiable wrapper.
        CodeBlock.Builder staticBuilder = CodeBlock.builder()
                .addStatement("List<String> _VALUES = new $T<>()", ArrayList.class)
                .addStatement("List<$L> _ENUMS = new $T<>()", clzName, ArrayList.class)
                .addStatement("List<Integer> _CODES = new $T<>()", ArrayList.class)
                .addStatement("Map<String, $L> _NAME_2_ENUM_MAP = new $T<>()", clzName, LinkedHashMap.class)
                .addStatement("Map<Integer, $L> _CODE_2_ENUM_MAP = new $T<>()", clzName, LinkedHashMap.class)
                .add("for ($L each : $L.values()) {\n", clzName, clzName)
                .addStatement("\t_VALUES.add(each.title())")
                .addStatement("\t_ENUMS.add(each)")
                .addStatement("\t_CODES.add(each.code())")
                .addStatement("\t_NAME_2_ENUM_MAP.put(each.title(), each)")
                .addStatement("\t_CODE_2_ENUM_MAP.put(each.code(), each)")
                .add("}\n")
                .addStatement("VALUES = $T.unmodifiableList(_VALUES)", Collections.class)
                .addStatement("ENUMS = $T.unmodifiableList(_ENUMS)", Collections.class)
                .addStatement("CODES = $T.unmodifiableList(_CODES)", Collections.class)
                .addStatement("NAME_2_ENUM_MAP = $T.unmodifiableMap(_NAME_2_ENUM_MAP)", Collections.class)
                .addStatement("CODE_2_ENUM_MAP = $T.unmodifiableMap(_CODE_2_ENUM_MAP)", Collections.class)

                .add("HELPER =\n")
                .add("new EnumerationsHelper<$L>() {\n\n", clzName)


                .add("@Override\n")
                .add("public $L mapFromCode(int code) {\n", clzName)
                .addStatement("\treturn CODE_2_ENUM_MAP.getOrDefault(code, NA)")
                .add("}\n\n")

                .add("@Override\n")
                .add("public $L mapFromName(String name) {\n", clzName)

                .add("if (name == null || name.isEmpty()) {\n")
                .addStatement("\treturn NA")
                .add("}\n")

                .addStatement("return NAME_2_ENUM_MAP.getOrDefault(name, NA)")
                .add("}\n\n")

                .add("@Override\n")
                .add("public Class<$L> supportClz() {\n", clzName)
                .addStatement("\treturn $L.class", clzName)
                .add("}\n\n")

                .add("@Override\n")
                .add("public List<String> supportValues() {\n")
                .addStatement("return VALUES")
                .add("}\n\n")

                .add("@Override\n")
                .add("public List<$L> supportEnumerations() {\n", clzName)
                .addStatement("return ENUMS")
                .add("}\n\n")

                .add("@Override\n")
                .add("public List<Integer> supportCodes() {\n")
                .addStatement("return CODES")
                .add("}\n\n")

                .addStatement("}")
        ;


        // The block also builds HELPER as an anonymous EnumerationsHelper whose methods read the
        // same static collections. Its mapFromCode and mapFromName return NA for an unknown code,
        // a null or empty name, or an unknown name. The final addStatement("}") closes that class
        // with "};".
        builder.addStaticBlock(staticBuilder.build());

        // These instance methods return the same shared static lists for every constant, so any
        // constant can answer for the whole enum.
        builder.addMethod(MethodSpec.methodBuilder("supportEnumerations")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(ENUMS)
                .addStatement("return ENUMS")
                .build());

        builder.addMethod(MethodSpec.methodBuilder("supportCodes")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(CODES)
                .addStatement("return CODES")
                .build());

        builder.addMethod(MethodSpec.methodBuilder("supportValues")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(VALUES)
                .addStatement("return VALUES")
                .build());

        // Generated mapFromCode first checks the receiver's own code and returns itself on a
        // match; otherwise it looks up the map. For example, RED with code 1 returns RED for 1 and
        // NA for 99.
        builder.addMethod(MethodSpec.methodBuilder("mapFromCode")
                .addAnnotation(Override.class)
                .addParameter(TypeName.INT, "code")
                .addModifiers(Modifier.PUBLIC)
                .returns(beanType)
                .addCode("if (this.code == code) {\n")
                .addStatement("  return this")
                .addCode("}\n\n")
                .addStatement("return  CODE_2_ENUM_MAP.getOrDefault(code, NA)")
                .build());

        // Generated mapFromName returns NA for a null or empty name and for any name that is not a
        // constant title; the match is case-sensitive because it is a plain map lookup.
        builder.addMethod(MethodSpec.methodBuilder("mapFromName")
                .addAnnotation(Override.class)
                .addParameter(ClassName.get(String.class), "name")
                .addModifiers(Modifier.PUBLIC)
                .returns(beanType)
                .addCode("if (name == null || name.isEmpty()) {\n")
                .addStatement("  return NA")
                .addCode("}\n\n")
                .addStatement("return NAME_2_ENUM_MAP.getOrDefault(name, NA)")
                .build());


    }
}

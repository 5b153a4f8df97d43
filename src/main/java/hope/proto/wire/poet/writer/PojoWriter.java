/*
 * Turns each message class in the collector's pojo context into a generated Java bean. Each bean
 * gets protected fields, getters and setters, field and bean annotations, and a swagger component.
 * The writer also adds a private component-building method to the api collector builder and a call
 * to it in the collector's init code. Entries are processed in name order so output is stable.
 * Binary fields are typed by a Multipart type variable, which makes the bean generic, and a bean
 * may have at most one such field. The project's strict wire flag is passed to every judgeMetaType
 * call.
 */
package hope.proto.wire.poet.writer;

import com.google.protobuf.DescriptorProtos;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.TypeVariableName;

import hope.common.meta.annotation.Kind;
import hope.common.meta.project.Project;
import hope.proto.swagger.JSONSchema;
import hope.proto.wire.plugin.PoetExtensionPlugin;
import hope.proto.wire.poet.api.ApiCollectorBuilder;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.annotation.PojoAnnotationProcessor;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.swagger.ComponentBuilder;
import hope.proto.wire.utils.Helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Modifier;

public class PojoWriter extends AbstractWriter {

    /**
     * whether the field is of the binary (upload) kind
     *
     */
    public static boolean isBinary(final PojoContext.ClassFieldMeta cfm) {
        // Either condition alone marks a field binary: a schema format of BINARY, or a proto field
        // of type bytes.
        return JSONSchema.JSONSchemaFormat.BINARY.equals(cfm.getRawSchema().getFormat()) || (DescriptorProtos.FieldDescriptorProto.Type.TYPE_BYTES == cfm.getFieldProto().getType());
    }

    @Override
    public void process(final Collector collector) {
        final PojoContext pojoContext = collector.getPojoContext();
        final boolean restrict = Project.getInstance().getWire().isStrict();
        // Nothing is generated or registered for a proto with no messages.
        if (pojoContext.empty()) {
            if (Helper.isDebugEnable(logger)) {
                logger.debug("PROTO_EMPTY_OF_MESSAGE {}", collector.getProtoContext().getFileName());
            }
            return;
        } else if (Helper.isDebugEnable(logger)) {
            logger.debug("PROTO_HAS_MESSAGE_SIZE {},{}", collector.getProtoContext().getFileName(), pojoContext.allClz().size());
        }

        final Map<ContextKey, PojoContext.ClassMeta> pojoMaps = pojoContext.allClz();
        final ApiCollectorBuilder apiCollectorBuilder = collector.getBuilder();
        // sort by name
        final List<Map.Entry<ContextKey, PojoContext.ClassMeta>> entries = new ArrayList<>(pojoMaps.entrySet());
        try {
            // Sorting by key name keeps generated output stable. Any failure, for instance from a
            // null name, is logged and the entries are processed in map order instead.
            entries.sort(Comparator.comparing(entry -> entry.getKey().getName()));
        } catch (Throwable throwable) {
            logger.warn("FAIL_SORT_BEAN", throwable);
        }
        entries.forEach(row -> {
            final ContextKey key = row.getKey();
            final PojoContext.ClassMeta meta = row.getValue();
            // Only BEAN entries become classes; any other kind is logged and skipped.
            if (MetaType.BEAN != key.getType()) {
                logger.warn("NOT_POJO_KIND_PROTO {},{}", key.getType(), key.getName());
                return;
            }
            final ClassName beanType = Helper.giveMeClassName(meta.getJavaPkg(), meta.getName(), classNameStrategy);
            // The swagger component is registered before the fields are read. Each field adds its
            // schema to cb, and allDone closes it afterwards.
            final ComponentBuilder cb = swaggerRunTime.registerComponent(beanType, meta, collector.getProtoContext().getFileName());
            final String componentBuilderMethodName = ApiCollectorBuilder.componentName(beanType);
            MethodSpec.Builder componentBuilderMethod = MethodSpec.methodBuilder(componentBuilderMethodName).addModifiers(Modifier.PRIVATE, Modifier.FINAL);
            componentBuilderMethod.addComment(" Build of the component: " + beanType.simpleName() + " proto: " + collector.getProtoContext().getFileName());
            //step-0: check
            boolean hasMultipart = false;
            // Counts binary fields before anything is built. A second one throws, and the
            // exception propagates out of forEach, so one bad bean stops the rest of the file.
            for (PojoContext.ClassFieldMeta cfm : meta.getFields()) {
                if (isBinary(cfm)) {
                    if (hasMultipart) {
                        throw new RuntimeException("A bean can not contain two binary kind fields (which is multiple upload), bean: "+beanType.simpleName());
                    }
                    hasMultipart = true;
                }
            }
            //step-1: bean
            TypeSpec.Builder typeBuilder = TypeSpec.classBuilder(beanType);
            PoetExtensionPlugin.INSTANCE.process(beanType, typeBuilder);
            if (hasMultipart) {
                // The type variable is declared only when a binary field exists, because the
                // rebuilt binary field below is typed with it.
                typeBuilder.addTypeVariable(TypeVariableName.get("Multipart"));
            }
            typeBuilder.addModifiers(Modifier.PUBLIC);
            addTypeSpecTrivialStuff(typeBuilder);
            if (meta.isDeprecated()) {
                typeBuilder.addAnnotation(Deprecated.class);
            }
            // add serial id
            typeBuilder.addField(FieldSpec.builder(TypeName.LONG, "serialVersionUID")
                    .addModifiers(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL).initializer("$LL", 0L).build());
            //step-1st: add field
            for (PojoContext.ClassFieldMeta cfm : meta.getFields()) {
                String fieldName = fieldNameStrategy.rename(cfm.getName());
                PojoContext.Complex complex = cfm.getComplex();
                FieldSpec.Builder fieldBuilder = null;
                // Only MAP, NONE and LIST produce a field; any other value leaves fieldBuilder
                // null, and the field is skipped below.
                switch (complex) {
                    case MAP: {
                        //handle map annotation
                        PojoAnnotationProcessor.MapTypes types = cfm.getMapProto();
                        //-- -step-1: find type
                        TypeName keyType = judgeMetaType(types.getKey(), null, restrict);
                        TypeName valueType = judgeMetaType(types.getValue(), null, restrict);
                        final TypeName mapType = ParameterizedTypeName.get(JAVA_MAP, helper.parameterizedTypeChecker(keyType), helper.parameterizedTypeChecker(valueType));
                        //-- -step-2: add field
                        fieldBuilder = FieldSpec.builder(mapType, fieldName, Modifier.PROTECTED);
                        //-- -step-3: add annotation
                        apiHelper.processMapFieldAnnotation(fieldBuilder, cfm, keyType, valueType);
                        //-- -step-4: add swagger
                        cb.processMapField(cfm, keyType, valueType, fieldName);
                        break;
                    }
                    case NONE:
                    case LIST: {
                        TypeName rawType = judgeMetaType(cfm.getFieldProto(), cfm.getRawSchema(), restrict);
                        if (PojoContext.Complex.LIST.equals(complex)) {
                            TypeName listType = ParameterizedTypeName.get(JAVA_LIST, helper.parameterizedTypeChecker(rawType));
                            fieldBuilder = FieldSpec.builder(listType, fieldName, Modifier.PROTECTED);
                            apiHelper.processListFieldAnnotation(fieldBuilder, cfm, rawType);
                        } else {
                            // Single fields use the boxed type, so for example an int proto field
                            // becomes Integer and can hold null.
                            fieldBuilder = FieldSpec.builder(rawType.box(), fieldName, Modifier.PROTECTED);
                            apiHelper.processSingleFieldAnnotation(fieldBuilder, cfm, rawType);
                        }
                        //-- -step-2: add swagger
                        cb.processNormalField(cfm, rawType, PojoContext.Complex.LIST == complex, fieldName);
                        break;
                    }
                    default:
                        break;
                }
                if (fieldBuilder != null) {
                    if (cfm.isDeprecated()) {
                        fieldBuilder.addAnnotation(Deprecated.class);
                    }
                    // A binary field is rebuilt with type Multipart, or List<Multipart> for list
                    // fields. It keeps the original modifiers, gains the Multipart annotation, and
                    // then has every annotation of the first build copied onto it.
                    if (isBinary(cfm)) {
                        logger.warn("BINARY_FILE_FIELD {}", fieldName);
                        FieldSpec fieldSpec = fieldBuilder.build();
                        // ANNOTATION WILL LOST
                        if (fieldSpec.annotations != null && fieldSpec.annotations.size() > 0) {
                            fieldSpec.annotations.toArray();
                        }
                        fieldBuilder = FieldSpec.builder(PojoContext.Complex.LIST == cfm.getComplex() ?
                                ParameterizedTypeName.get(JAVA_LIST, TypeVariableName.get("Multipart"))
                                : TypeVariableName.get("Multipart"), fieldName, fieldSpec.modifiers.toArray(new Modifier[0]))
                                .addAnnotation(ClassName.get("hope.common.service.annotation", "Multipart"));
                        // COPY ANNOTATION
                        if (fieldSpec.annotations != null && fieldSpec.annotations.size() > 0) {
                            for (AnnotationSpec annotation : fieldSpec.annotations) {
                                fieldBuilder.addAnnotation(annotation);
                            }
                        }
                    }

                    final FieldSpec field = fieldBuilder.build();
                    typeBuilder.addField(field);
                    // Accessors use the built field's type, so a binary field gets Multipart-typed
                    // getters and setters.
                    addGetterAndSetter(field.type, fieldName, beanType, typeBuilder);
                }
            }
            //-- -step-2: add swagger meta builder method
            cb.allDone();
            apiHelper.build2String(typeBuilder, beanType.simpleName());
            //-- -step-3: add swagger meta bean annotation
            apiHelper.processBeanAnnotation(typeBuilder, meta);
            //-- -step-4: add call method for component builder for api collector
            apiCollectorBuilder.builderComponent(typeBuilder, beanType, componentBuilderMethod, meta, collector.getProtoContext().getFileName());
            //-- -step-5: add init method call
            apiCollectorBuilder.getApiCollectorInitBuilder().addComment("Build for Component : $L", beanType.canonicalName());
            // The method is added to the collector class and then called by name from its init
            // code. Both use componentBuilderMethodName, which is derived from the bean type.
            apiCollectorBuilder.getApiCollectorBuilder().addMethod(componentBuilderMethod.build());
            apiCollectorBuilder.getApiCollectorInitBuilder().addStatement("$L()", componentBuilderMethodName);
            //-- -step-6: add proto handle
            addProtoFromMeta(typeBuilder, collector.getProtoContext().getFileName(), meta.getName(), Kind.MESSAGE);
            // The bean builder is registered last, after every step above has modified it.
            collector.addBeanBuilder(beanType, typeBuilder);
        });
    }
}

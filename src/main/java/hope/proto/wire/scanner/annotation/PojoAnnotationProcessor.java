/*
 * Turns each message of a parsed proto file into a bean ClassMeta in the collector's PojoContext,
 * unless the file's options mark it as an entity, in which case the whole file goes to
 * EntityAnnotationProcessor instead. For every message it reads the swagger schema and version
 * options, finds nested key/value entry types, and then builds one ClassFieldMeta per field. A
 * repeated field becomes a LIST, or a MAP when its message type matches one of those entry types.
 * The ClassMeta is registered before it is filled, so later steps update the object already held
 * in the context.
 */
package hope.proto.wire.scanner.annotation;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileOptions;

import hope.proto.domain.ProtoKind;
import hope.proto.swagger.JSONSchema;
import hope.proto.swagger.Schema;
import hope.proto.version.Version;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.PkgWalker;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.PojoContext.ClassFieldMeta;
import hope.proto.wire.scanner.context.PojoContext.ClassMeta;
import hope.proto.wire.scanner.context.PojoContext.Complex;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.ExternalDocumentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class PojoAnnotationProcessor extends AbstractProcessor {


    public PojoAnnotationProcessor(Collector collector) {
        super(collector);
    }

    @Override
    public void process(FileDescriptorProto fileDescriptorProto) {
        FileOptions options = fileDescriptorProto.getOptions();
        // The kind comes first from the file options; NA means they gave no answer, so a second
        // pickKind lookup is tried before the file is treated as a plain bean file.
        ProtoKind protoKind = PkgWalker.pickKind(options);
        if (ProtoKind.NA==protoKind){
            protoKind = PkgWalker.pickKind(fileDescriptorProto.getDescriptorForType().getFile());
        }
        // Entity files never reach the bean registration below, because the return stops
        // processing here.
        if (ProtoKind.ENTITY==protoKind){
            //PROCESS AS AN ENTITY
            new EntityAnnotationProcessor(collector).process(fileDescriptorProto);
            return;
        }
        String protoPkg = fileDescriptorProto.getPackage();
        // The Java package is taken directly from the proto package, and the proto package is also
        // used as the profile name in the key.
        String javaPkg = protoPkg;
        final PojoContext pojoContext = collector.getPojoContext();
        final int messageCnt = fileDescriptorProto.getMessageTypeCount();
        for (int i = 0; i < messageCnt; i++) {
            final DescriptorProto messageProto = fileDescriptorProto.getMessageType(i);
            final String messageName = messageProto.getName();
            final ContextKey ck = new ContextKey()
                    .setName(messageName)
                    .setJavaPkg(javaPkg)
                    .setType(MetaType.BEAN)
                    .setProfileName(protoPkg)
                    ;

            //PARSE AND register the clz
            final ClassMeta clzMeta = new ClassMeta();
            clzMeta.setName(messageName).setJavaPkg(javaPkg);
            clzMeta.setProto(messageProto);
            // The entry is put into the shared context while still empty; the option and field
            // steps below change this same instance.
            pojoContext.put(ck, clzMeta);
            //let me collect
            messageProto.getOptions().getAllFields().forEach((messageOptionKey, messageOptionValue) -> {
                final String mokName = messageOptionKey.getFullName();
                switch (mokName) {
                    case "hope.swagger.schema":
                        final Schema schema = (Schema) messageOptionValue;
                        // toSchema converts the proto JSONSchema into a swagger schema; the
                        // converted schema, the proto Schema and the raw JSONSchema are all kept
                        // on the ClassMeta.
                        io.swagger.v3.oas.models.media.Schema _schema = toSchema(schema.getJsonSchema());
                        //process the externalDoc
                        final ExternalDocumentation _external = _external(schema.getExternalDocs());
                        _schema.setExternalDocs(_external);
                        clzMeta.setSchema(_schema);
                        clzMeta.setProtoSchema(schema);
                        clzMeta.setRawSchema(schema.getJsonSchema());
                        break;
                    case "hope.version.msg":
                        List<Version> vs = (List<Version>) messageOptionValue;
                        clzMeta.setVersions(vs);
                        break;
                    default:
                        logger.warn("MESSAGE_OPTION_IGNORE {},{},{}", messageName, mokName, messageOptionValue.getClass());
                }
            });


            //current we not handle the OneOf logic
            final Map<String, MapTypes> nestedMap = new HashMap<>();
            // A nested type counts as a map entry only if it has exactly two fields named key and
            // value. For example, a nested TagsEntry with fields key and value is stored under
            // "TagsEntry", while a nested type with fields id and name is only logged.
            // Collectors.toMap would throw on two fields with the same name.
            messageProto.getNestedTypeList().forEach(it -> {
                Map<String, FieldDescriptorProto>
                        mapped = it.getFieldList().stream().collect(Collectors.toMap(item -> item.getName(), item -> item));
                if (mapped.size() == 2) {
                    final FieldDescriptorProto keyProto = mapped.get("key");
                    final FieldDescriptorProto valueProto = mapped.get("value");
                    if (keyProto != null && valueProto != null) {
                        MapTypes mt = new MapTypes();
                        mt.setKey(keyProto).setValue(valueProto);
                        nestedMap.put(it.getName(), mt);
                        if (Helper.isDebugEnable(logger)) {
                            logger.debug("MAP_TYPE {},{}", messageName, it.getName());
                        }
                    } else {
                        if (Helper.isDebugEnable(logger)) {
                            logger.debug("NESTED_TYPE_IGNORE_NOT_KEY_VALUE_PAIR {}: {}", it.getName(), mapped.keySet());
                        }
                    }
                } else {
                    if (Helper.isDebugEnable(logger)) {
                        logger.debug("NESTED_TYPE_IGNORE {}", it.getName());
                    }
                }
            });

            messageProto.getFieldList().forEach(fieldProto -> {
                //for each Field that can hold fieldProto
                ClassFieldMeta cfm = new ClassFieldMeta();
                cfm.setName(fieldProto.getName()).setFieldProto(fieldProto);
                clzMeta.addField(cfm);
                cfm.setFieldProto(fieldProto);

                final FieldDescriptorProto.Type type = fieldProto.getType();
                boolean repeated = FieldDescriptorProto.Label.LABEL_REPEATED == fieldProto.getLabel();

                // Every repeated field starts as a LIST and is promoted to MAP only if its message
                // type resolves to a recorded entry type; repeated scalars stay LIST.
                if (repeated) {
                    //it may be a list or map
                    cfm.setComplex(Complex.LIST);
                    if (FieldDescriptorProto.Type.TYPE_MESSAGE == type) {
                        //here we may use the nested_map to double check
                        final MapTypes mt = _findMap(fieldProto.getTypeName(), nestedMap);
                        if (mt != null) {
                            cfm.setMapProto(mt).setComplex(Complex.MAP);
                        }
                    }
                }

                // Field options work like message options: a swagger field schema sets both the
                // converted and raw schema, version options set the versions, and anything else is
                // logged.
                fieldProto.getOptions().getAllFields().forEach((fieldOptionKey, fieldOptionValue) -> {
                    switch (fieldOptionKey.getFullName()) {
                        case "hope.swagger.field":
                            hope.proto.swagger.JSONSchema jsonSchema = (JSONSchema) fieldOptionValue;
                            cfm.setSchema(toSchema(jsonSchema));
                            cfm.setRawSchema(jsonSchema);
                            break;
                        case "hope.version.field":
                            List<Version> vs = (List<Version>) fieldOptionValue;
                            cfm.setVersions(vs);
                            break;
                        default:
                            logger.warn("CLZ_FIELD_OPTION_IGNORE {}#{} {} {} {}", messageName, fieldProto.getName(),
                                    fieldOptionKey.getFullName(), fieldOptionValue.getClass());
                    }
                });
            });
            // Oneof declarations are only written to the warn log; their member fields were
            // already added above as ordinary fields.
            if (messageProto.getOneofDeclCount() > 0) {
                messageProto.getOneofDeclList().forEach(it -> {
                    logger.warn("\nONE_OF_NAME {}", it.getName());
                    logger.warn("ONE_OF_OPTIONS {}", it.getOptions());
                    logger.warn("ONE_OF_FIELDS {}", it.getAllFields());
                });
            }
        }
    }

    /**
     * Looks up the entry type first by the full type name, then by the text after the last dot,
     * because nestedMap is keyed by the short nested name. For example, ".pkg.Msg.TagsEntry"
     * misses on the first lookup and then finds "TagsEntry". A name with no dot that misses the
     * first lookup returns null.
     */
    private MapTypes _findMap(final String typeName, final Map<String, MapTypes> nestedMap) {
        MapTypes res = nestedMap.get(typeName);
        if (res == null) {
            //try match by short name
            if (typeName.lastIndexOf('.') >= 0) {
                final String normalizedKey = typeName.substring(typeName.lastIndexOf('.') + 1);
                res = nestedMap.get(normalizedKey);
            }

        }
        return res;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class MapTypes{
        protected FieldDescriptorProto key;
        protected FieldDescriptorProto value;
    }
}

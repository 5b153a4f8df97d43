/*
 * For every top-level message in the proto file, registers entity metadata in the collector's
 * entity context, keyed by message name, package and ENTITY type. It then fills that metadata from
 * the message's table and version options and from each field's column and version options. A
 * field whose type is another message aborts the whole run with a WireException. Repeated and enum
 * fields are flagged, and oneof declarations are only logged.
 */
package hope.proto.wire.scanner.annotation;

import com.google.protobuf.DescriptorProtos;

import hope.proto.persistence.Column;
import hope.proto.persistence.Table;
import hope.proto.version.Version;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EntityContext;

import java.util.List;

/**
 * PROCESS PERSISTENT/ENTITY/ANNOTATIONS
 */
public class EntityAnnotationProcessor extends AbstractProcessor {

    public EntityAnnotationProcessor(Collector collector) {
        super(collector);
    }

    public void process(DescriptorProtos.FileDescriptorProto fileDescriptorProto) {

        final String protoPkg = fileDescriptorProto.getPackage();
        // The Java package is the proto package used unchanged.
        final String javaPkg = protoPkg; // FIXME IT'S A CC WIRE FORMAT TO CONVERT ?
        final EntityContext entityContext = collector.getEntityContext();
        final int messageCnt = fileDescriptorProto.getMessageTypeCount();
        // Only top-level message types are visited; nested message declarations are not walked.
        for (int i = 0; i < messageCnt; i++) {
            final DescriptorProtos.DescriptorProto messageProto = fileDescriptorProto.getMessageType(i);
            final String messageName = messageProto.getName();
            final ContextKey ck = new ContextKey().setName(messageName)
                    .setJavaPkg(javaPkg).setType(MetaType.ENTITY).setProfileName(protoPkg);
            EntityContext.EntityMeta clzMeta = new EntityContext.EntityMeta();
            clzMeta.setName(messageName).setJavaPkg(javaPkg);
            clzMeta.setRawProto(messageProto);
            // Registration happens before options and fields are read, so an entry put here stays
            // in the context even if a later field throws.
            entityContext.put(ck, clzMeta);
            final DescriptorProtos.MessageOptions messageOptions = messageProto.getOptions();
            // getAllFields yields only the options that are set, keyed by descriptor; the switch
            // matches the extension's full name, and each cast relies on that extension's declared
            // type.
            messageOptions.getAllFields().forEach((messageOptionKey, messageOptionValue) -> {
                String mokName = messageOptionKey.getFullName();
                switch (mokName) {
                    case "hope.persistence.table":
                        Table table = (Table) messageOptionValue;
                        clzMeta.setProto(table);
                        break;
                    case "hope.version.msg":
                        // A repeated extension option arrives as a List, hence the unchecked cast.
                        final List<Version> vs = (List<Version>) messageOptionValue;
                        clzMeta.setVersions(vs);
                        break;
                    default:
                        logger.warn("ENTITY_OPTION_IGNORE {},{},{}", messageName, mokName,
                                messageOptionValue.getClass());
                }
            });

            messageProto.getFieldList().forEach(fieldProto -> {
                EntityContext.EntityFieldMeta cfm =
                        new EntityContext.EntityFieldMeta();
                cfm.setName(fieldProto.getName())
                        .setRawProto(fieldProto);
                // The field is attached before the type check, so a rejected field is already on
                // the meta when the exception propagates.
                clzMeta.addField(cfm);
                DescriptorProtos.FieldDescriptorProto.Type type = fieldProto.getType();
                // !!! ASSERT CURRENT ENTITY TYPE NOT REFERENCE ANY OTHER ONE
                if (DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE == type) {
                    // The message names the proto file, the message, the field and the referenced
                    // type, so the offending declaration can be located.
                    final StringBuffer error = new StringBuffer();
                    error.append("Proto file: " + fileDescriptorProto.getName())
                            .append(" Message: " + messageName)
                            .append("  field [" + fieldProto.getName() + "] is reference message type: " + fieldProto.getTypeName() + ",  Not supported yet ");
                    logger.error(error.toString());
                    throw new WireException(error.toString());
                }
                // Repeated fields are marked plural; the enum flag comes from the field's own
                // type.
                boolean repeated = DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED == fieldProto.getLabel();
                cfm.setPlural(repeated);
                cfm.setEnumType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_ENUM == type);
                fieldProto.getOptions().getAllFields().forEach((fieldOptionKey, fieldOptionValue) -> {
                    switch (fieldOptionKey.getFullName()) {
                        case "hope.persistence.column":
                            Column column = (Column) fieldOptionValue;
                            cfm.setColumnProto(column);
                            break;
                        case "hope.version.field":
                            final List<Version> vs = (List<Version>) fieldOptionValue;
                            cfm.setVersions(vs);
                            break;
                        default:
                            logger.warn("ENTITY_FIELD_OPTION_IGNORE {}#{} {} {}", messageName,
                                    fieldProto.getName(), fieldOptionKey.getFullName(), fieldOptionValue.getClass());
                            break;
                    }
                });

            });
            // FIXME ONE_OF HANDLE ? Technique on PERSISTENCE LAYER ?
            if (messageProto.getOneofDeclCount() > 0) {
                // Oneofs produce no metadata; their name, options and fields are only logged as
                // warnings.
                messageProto.getOneofDeclList().forEach(it -> {
                    logger.warn("\nONE_OF_NAME {}", it.getName());
                    logger.warn("ONE_OF_OPTIONS {}", it.getOptions());
                    logger.warn("ONE_OF_FIELDS {}", it.getAllFields());
                });
            }

        }

    }

}

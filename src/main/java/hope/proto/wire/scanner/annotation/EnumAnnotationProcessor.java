/*
 * For every top-level enum in the proto file, registers enum metadata in the collector's enum
 * context, keyed by enum name, package and ENUM type. Enum-level options supply a swagger schema
 * (title, description and the raw schema) and a version list. Each value becomes an item whose
 * code and descriptions come from its constant option when present, and every other option is
 * logged and ignored.
 */
package hope.proto.wire.scanner.annotation;

import com.google.protobuf.DescriptorProtos;

import hope.proto.constant.Meta;
import hope.proto.swagger.JSONSchema;
import hope.proto.version.Version;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaType;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.utils.Helper;

import java.util.List;

public class EnumAnnotationProcessor extends AbstractProcessor {

    public EnumAnnotationProcessor(Collector collector) {
        super(collector);
    }

    public void process(DescriptorProtos.FileDescriptorProto fileDescriptorProto) {

        final String protoPkg = fileDescriptorProto.getPackage();
        // The Java package is the proto package used unchanged.
        final String javaPkg = protoPkg; // FIXME IT'S A CC WIRE FORMAT TO CONVERT ?
        final EnumContext enumContext = collector.getEnumContext();

        final int enum_cnt = fileDescriptorProto.getEnumTypeCount();

        for (int i = 0; i < enum_cnt; i++) {
            final DescriptorProtos.EnumDescriptorProto enumDescriptorProto = fileDescriptorProto.getEnumType(i);
            final String enumName = enumDescriptorProto.getName();
            final ContextKey ck = new ContextKey();
            ck.setName(enumName).setJavaPkg(javaPkg).setType(MetaType.ENUM)
                    .setProfileName(protoPkg);
            EnumContext.EnumMeta enumMeta = new EnumContext.EnumMeta();
            enumMeta.setName(enumName).setJavaPkg(javaPkg).setRawProto(enumDescriptorProto);
            // Registered before options and values are read; the same meta object is then filled
            // in by the steps below.
            enumContext.putConstant(ck, enumMeta);
            DescriptorProtos.EnumOptions enumOptions = enumDescriptorProto.getOptions();
            enumOptions.getAllFields().forEach((enumOptionKey, enumOptionValue) -> {
                final String fName = enumOptionKey.getFullName();
                switch (fName) {
                    case "hope.swagger.enm":
                        // Title and description are copied out, and the whole schema is kept for
                        // later use.
                        JSONSchema schema = (JSONSchema) enumOptionValue;
                        enumMeta.setTitle(schema.getTitle());
                        enumMeta.setDescription(schema.getDescription());
                        enumMeta.setRawSchema(schema);
                        break;
                    case "hope.version.enm":
                        final List<Version> vs = (List<Version>) enumOptionValue;
                        // Versions are stored only when notEmpty accepts the list.
                        if (notEmpty(vs)) {
                            enumMeta.setVersions(vs);
                        }
                        break;
                    default:
                        logger.warn("CAN_NOT_HANDLE_ENUM_OPTION {},{} for enum {}", fName,
                                enumOptionValue.getClass(), enumName);
                }
            });
            // Values are visited in declaration order, so items are added in that same order.
            for (int vi = 0; vi < enumDescriptorProto.getValueCount(); vi++) {
                DescriptorProtos.EnumValueDescriptorProto enumItemProto = enumDescriptorProto.getValue(vi);
                EnumContext.EnumItem enumItem = new EnumContext.EnumItem();
                enumItem.setName(enumItemProto.getName());
                enumItem.setRawProto(enumItemProto);
                enumMeta.addItem(enumItem);
                if (Helper.isDebugEnable(logger)) {
                    logger.debug("PROCESS_ENUM_VALUE {}#{}", enumName, enumItemProto.getName());
                }

                enumItemProto.getOptions().getAllFields().forEach((enumValueOptionKey, enumValueOptionValue) -> {
                    String enumItemOptionKeyName = enumValueOptionKey.getFullName();
                    // Only the constant option is understood; any other value option is logged and
                    // skipped.
                    if (enumItemOptionKeyName.equals("hope.constant.field")) {
                        final Meta meta = (Meta) enumValueOptionValue;
                        // The code and primary description come straight from Meta; the second
                        // description is set only when message2 passes notEmpty.
                        enumItem.setMeta(meta).setCode(meta.getCode()).setDescription(meta.getMessage());
                        if (notEmpty(meta.getMessage2())) {
                            enumItem.setDescription2(meta.getMessage2());
                        }
                    } else {
                        logger.warn("GOT_ENUM_ITEM_OPTION_IGNORE {}#{}, {}, OPTION_TYPE {}",
                                enumName, enumItemProto.getName(), enumItemOptionKeyName, enumValueOptionValue.getClass());
                    }
                });
            }

        }
    }
}

/*
 * Generates, for one error enum read from a proto, a Java enum that implements the ERRORS type and
 * describes the same errors at runtime. The enum has a single INSTANCE constant and one public
 * static Error field per enum item; a static block fills those fields and collects them into a
 * list and a read-only name map. The overridden domain, items and map methods read from these. The
 * same pass builds a runtime Error description with one Item per enum item and registers it with
 * MetaRuntime, using the project's domain on both sides. Only the three-argument process overload
 * does any work; the inherited no-argument one throws.
 */
package hope.proto.wire.poet.writer;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import hope.common.meta.annotation.Kind;
import hope.common.meta.constant.error.Item;
import hope.common.meta.project.Project;
import hope.proto.constant.HttpStatus;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaRuntime;
import hope.proto.wire.scanner.context.EnumContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.lang.model.element.Modifier;

public class ErrorWriterHelper extends AbstractWriter {
    /**
     * PROTO TO JAVA MAP
     */
    public static String mapPhase(hope.proto.constant.Error.Phase phase) {
        // DOMAIN, CONTROLLER and SERVICE pass through by name; any other phase becomes "NA". The
        // result is emitted after the PHASE type in the generated setPhase call, so an unlisted
        // phase produces a reference to PHASE.NA.
        switch (phase) {
            case DOMAIN:
            case CONTROLLER:
            case SERVICE:
                return phase.name();
            default:
                return "NA";
        }
    }

    /**
     * PROTO TO JAVA MAP
     */
    public static String mapSeverity(hope.proto.constant.Error.Severity severity) {
        // ERROR, LOW, WARN and FATAL pass through by name; anything else becomes "NA". The result
        // is used the same way as mapPhase's, but after the SEVERITY type.
        switch (severity) {
            case ERROR:
            case LOW:
            case WARN:
            case FATAL:
                return severity.name();
            default:
                return "NA";
        }
    }

    /**
     * The order of work matters. Fields are declared first. The static-block statements are
     * collected while looping over the items, and the block is closed only after ERRORS_MAP is
     * assigned. The finished builder is then handed to the collector, and the runtime description
     * to MetaRuntime.
     */
    public void process(final Collector collector, final ClassName beanType, final EnumContext.EnumMeta meta) {
        final Project project = Project.getInstance();
        final String domain = project.getDomain();
        TypeSpec.Builder builder = TypeSpec.enumBuilder(beanType.simpleName());
        builder.addSuperinterface(ERRORS);
        builder.addModifiers(Modifier.PUBLIC);
        if (meta.isDeprecated()) {
            builder.addAnnotation(Deprecated.class);
        }
        // The enum is a singleton: its one constant serves as the ERRORS implementation, and all
        // error data lives in static members.
        builder.addEnumConstant("INSTANCE");
        // add static field
        ParameterizedTypeName ERROR_LIST = ParameterizedTypeName.get(JAVA_LIST, ERROR);
        ParameterizedTypeName ERROR_MAP = ParameterizedTypeName.get(JAVA_MAP, STRING, ERROR);
        builder.addField(FieldSpec.builder(ERROR_LIST, "ERRORS")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                .initializer("new $T()", ArrayList.class).build());
        // ERRORS_MAP is a blank final with no initializer. The assignment at the end of the static
        // block is its only assignment, so it must stay there.
        builder.addField(FieldSpec.builder(ERROR_MAP, "ERRORS_MAP")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL).build());

        CodeBlock.Builder staticBuilder = CodeBlock.builder();
        // The static block fills a local LinkedHashMap so that the map keeps item order; it is
        // wrapped as unmodifiable only once every item has been put.
        staticBuilder.addStatement("$T _ERRORS_MAP = new $T<>()", ERROR_MAP, LinkedHashMap.class);
        // add undefined
        builder.addField(FieldSpec.builder(ERROR, "UNDEFINED")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                .initializer("$T.unknown().setDomain($S).setTitle($S)", ERROR, domain, "UNDEFINED").build());

        // runtime
        hope.common.meta.constant.error.Error runTimeError = new hope.common.meta.constant.error.Error();
        // The runtime Error mirrors the generated enum: simple name, canonical class, description,
        // domain and deprecation flag.
        runTimeError.setName(beanType.simpleName())
                .setJavaClass(beanType.canonicalName())
                .setDescription(meta.getDescription())
                .setDomain(domain)
                .setDeprecated(meta.isDeprecated());

        // Each item yields a runtime Item and a generated field plus its setter statements. Both
        // get the same code, title, phase, severity and HTTP status.
        meta.getItems().forEach(enumItem -> {
            final int code = enumItem.getCode();
            final String description = enumItem.getDescription();
            final String description2 = enumItem.getDescription2();
            final hope.proto.constant.Error metaError = enumItem.getMeta().getError();
            Item runtimeErrorItem = new Item();
            runtimeErrorItem.setCode(code)
                .setDescription(description)
                .setDescription2(description2)
                .setDeprecated(enumItem.isDeprecated())
                .setPhase(mapPhase(metaError.getPhase()))
                .setSeverity(mapSeverity(metaError.getSeverity()))
                .setTips(metaError.getTips());

            // The item name becomes the field name and the map key, so item names must be valid
            // Java identifiers and distinct within the enum.
            FieldSpec.Builder fieldBuilder = FieldSpec.builder(ERROR, enumItem.getName())
                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                    .initializer("new $T()", ERROR);
            if (enumItem.isDeprecated()) {
                fieldBuilder.addAnnotation(Deprecated.class);
            }
            builder.addField(fieldBuilder.build());
            staticBuilder.addStatement("$L.setDomain($S)", enumItem.getName(), domain);
            staticBuilder.addStatement("$L.setCode($L)", enumItem.getName(), code);
            // The generated setters for description and description2 are emitted only when the
            // value is non-empty, while the runtime Item receives both unconditionally.
            if (!isEmpty(description)) {
                staticBuilder.addStatement("$L.setDescription($S)", enumItem.getName(), description);
            }
            if (!isEmpty(description2)) {
                staticBuilder.addStatement("$L.setDescription2($S)", enumItem.getName(), description2);
            }
            // If no title is given, the item name is used. For example, an item NOT_FOUND with an
            // empty title gets the title "NOT_FOUND" in both the generated field and the runtime
            // Item.
            if (!isEmpty(metaError.getTitle())) {
                staticBuilder.addStatement("$L.setTitle($S)", enumItem.getName(), metaError.getTitle());
                runtimeErrorItem.setTitle(metaError.getTitle());
            } else {
                staticBuilder.addStatement("$L.setTitle($S)", enumItem.getName(), enumItem.getName());
                runtimeErrorItem.setTitle(enumItem.getName());
            }
            if (!isEmpty(metaError.getTips())) {
                staticBuilder.addStatement("$L.setTips($S)", enumItem.getName(), metaError.getTips());
            }
            staticBuilder.addStatement("$L.setPhase($T.$L)", enumItem.getName(), PHASE, mapPhase(metaError.getPhase()));
            staticBuilder.addStatement("$L.setSeverity($T.$L)", enumItem.getName(), SEVERITY, mapSeverity(metaError.getSeverity()));
            // HTTP status is set only when it is present and is neither UNDEFINE nor UNRECOGNIZED;
            // otherwise neither side gets one.
            if (metaError.getHttpStatus() != null && metaError.getHttpStatus() != HttpStatus.UNDEFINE && metaError.getHttpStatus() != HttpStatus.UNRECOGNIZED) {
                staticBuilder.addStatement("$L.setHttpStatus($T.$L)", enumItem.getName(), HTTP_STATUS, metaError.getHttpStatus().name());
                runtimeErrorItem.setHttpStatus(metaError.getHttpStatus().name());
            }
            // Keyed by item name, so map("NOT_FOUND") returns the NOT_FOUND field. A name with no
            // entry falls back to UNDEFINED through getOrDefault.
            staticBuilder.addStatement("_ERRORS_MAP.put($S, $L)", enumItem.getName(), enumItem.getName());
            staticBuilder.addStatement("ERRORS.add($L)", enumItem.getName());
            runTimeError.addItem(runtimeErrorItem);
        });
        staticBuilder.addStatement("ERRORS_MAP = $T.unmodifiableMap(_ERRORS_MAP)", Collections.class);
        builder.addStaticBlock(staticBuilder.build());

        // add method override
        builder.addMethod(MethodSpec.methodBuilder("domain").addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class).returns(String.class).addStatement("return $S", domain).build());
        // items returns the ERRORS list field itself, filled in item order by the static block.
        builder.addMethod(MethodSpec.methodBuilder("items").addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class).returns(ERROR_LIST).addStatement("return ERRORS").build());
        builder.addMethod(MethodSpec.methodBuilder("map").addModifiers(Modifier.PUBLIC)
                .addAnnotation(Override.class).returns(ERROR)
                .addParameter(String.class, "name")
                .addStatement("return ERRORS_MAP.getOrDefault(name, UNDEFINED)").build());

        // Proto origin is attached before the builder is registered, since the collector receives
        // the builder as it is at that point.
        addProtoFromMeta(builder, collector.getProtoContext().getFileName(), meta.getName(), Kind.ENUM);
        collector.addErrorBuilder(beanType, builder);
        MetaRuntime.INSTANCE.addError(runTimeError);
    }

    @Override
    public void process(Collector collector) {
        // Error enums need a bean type and enum meta, so this entry point refuses to run.
        throw new IllegalStateException("ErrorWriterHelper#process not work");
    }
}

/*
 * Builds a single OpenAPI document in memory while proto-derived classes, enums and services are
 * registered into the `INSTANCE` singleton. The constructor hands the per-kind component maps to
 * one `Components` object, and the registration methods write schemas into the `schemas` map.
 * `registerVariant` records wrapper suffixes per base schema, and `build()` later turns them into
 * generated schemas. `build()` then stamps a project view as the `x-hope-project` extension and
 * returns the same `OpenAPI` instance. `build()` should therefore run after all registrations, and
 * `mergerApi` before it.
 */
package hope.proto.wire.swagger;

import com.squareup.javapoet.ClassName;

import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectStatus;
import hope.common.meta.project.ProjectViewBuilder;
import hope.proto.swagger.JSONSchema;
import hope.proto.version.Version;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.scanner.context.EnumContext;
import hope.proto.wire.scanner.context.PojoContext;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.links.Link;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public enum SwaggerRunTime implements Extension, Constant {
    INSTANCE;

    static final Logger logger = LoggerFactory.getLogger(SwaggerRunTime.class);

    private final OpenAPI api;

    private final Components components;

    // Schemas keyed by simple class name in insertion order; given to `components` in the
    // constructor and checked for duplicates by the register methods.
    private final Map<String, Schema> schemas = new LinkedHashMap<>();

    private final Map<String, ApiResponse> responses = new LinkedHashMap<>();

    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    private final Map<String, Example> examples = new LinkedHashMap<>();

    private final Map<String, RequestBody> requestBodies = new LinkedHashMap<>();

    private final Map<String, Header> headers = new LinkedHashMap<>();

    private final Map<String, SecurityScheme> securitySchemes = new LinkedHashMap<>();

    private final Map<String, Link> links = new LinkedHashMap<>();

    private final Map<String, Callback> callbacks = new LinkedHashMap<>();

    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, Object> extensions = new LinkedHashMap<>();

    private final ExternalDocumentation externalDocs = null;

    private final List<Server> servers = null;

    private final List<SecurityRequirement> security = null;

    // Package-visible so builders created with `this` can add path items to the document.
    final Paths paths;

    private final Schema pageRequest;

    // Query parameter that points by `$ref` at the `PageRequest` parameter component registered in
    // the constructor.
    final Parameter pageParameter;

    // Base schema name to the suffixes requested for it, for example `User` to {`List`, `Result`};
    // the set drops duplicate requests and keeps their order for `build()`.
    private final Map<String, Set<String>> componentVariant = new LinkedHashMap<>();


    // Order matters: the maps are bound before `components` is attached. The `pageRequest` schema
    // exists before the `PageRequest` parameter embeds it. `enrichComponents` runs last, so it
    // sees the bound maps.
    SwaggerRunTime() {
        api = new OpenAPI();
        components = new Components();
        components.setSchemas(schemas);
        components.responses(responses);
        components.setParameters(parameters);
        components.setRequestBodies(requestBodies);
        components.setHeaders(headers);
        components.setExamples(examples);
        components.setSecuritySchemes(securitySchemes);
        components.setLinks(links);
        components.setCallbacks(callbacks);
        components.setExtensions(extensions);

        api.components(components);

        paths = new Paths();
        api.setPaths(paths);

        pageRequest = pageRequest();

        pageParameter = new Parameter();
        pageParameter.setIn("query");
        pageParameter.setName("pageRequest");
        pageParameter.set$ref("PageRequest");

        final Parameter pageRequestParameter = new Parameter();
        pageRequestParameter.setDescription("Page Request parameter");
        pageRequestParameter.setIn("query");
        pageRequestParameter.setName("pageRequest");
        pageRequestParameter.setSchema(pageRequest);
        parameters.put("PageRequest", pageRequestParameter);

        enrichComponents(this.components);
    }

    // Walks the documents in list order. `info`, external docs, extensions and security are
    // replaced, so the last document carrying a non-empty value wins, while tags from every
    // document are appended. A null or empty list changes nothing. If this runs after `build()`, a
    // document with extensions replaces the map holding `x-hope-project`.
    public void mergerApi(final List<OpenAPI> apis) {
        if (apis != null && !apis.isEmpty()) {
            for (OpenAPI oneApi : apis) {
                if (oneApi.getInfo() != null) {
                    api.setInfo(oneApi.getInfo());
                }
                if (oneApi.getTags() != null && !oneApi.getTags().isEmpty()) {
                    oneApi.getTags().forEach(api::addTagsItem);
                }
                if (oneApi.getExternalDocs() != null) {
                    api.setExternalDocs(oneApi.getExternalDocs());
                }
                if (oneApi.getExtensions() != null && !oneApi.getExtensions().isEmpty()) {
                    api.setExtensions(oneApi.getExtensions());
                }
                if (oneApi.getSecurity() != null && !oneApi.getSecurity().isEmpty()) {
                    api.setSecurity(oneApi.getSecurity());
                }
            }
        }
    }

    public OpenAPI getApi() {
        return api;
    }

    public Paths getPaths() {
        return paths;
    }

    // Each recorded suffix becomes a schema named component plus suffix; for `User` with {`List`,
    // `PageableResult`} it adds `UserList` (array of `$ref` `User`), `UserPageable` and
    // `UserPageableResult`. Suffixes outside the known five are only logged. The project view and
    // its refreshed timestamp are attached afterwards, and the live `api` is returned, so a second
    // call rewrites the same schema keys.
    public OpenAPI build() {
        if (!componentVariant.isEmpty()) {
            componentVariant.forEach((component, variants) -> {
                Schema exist = components.getSchemas().get(component);
                for (String variant : variants) {
                    switch (variant) {
                        case "List" -> {
                            // auto generate List type
                            ArraySchema arraySchema = new ArraySchema();
                            Schema listInner = new Schema();
                            listInner.set$ref(component);
                            arraySchema.setItems(listInner);
                            components.addSchemas(component.concat("List"), arraySchema);
                        }
                        case "ListResult" -> {
                            // auto generate ListResult
                            ObjectSchema listResult = partialWrapperSchema();
                            ArraySchema listResultArray = new ArraySchema();
                            Schema listResultItem = new Schema();
                            listResultItem.set$ref(component);
                            listResultArray.setItems(listResultItem);
                            listResultArray.setDescription("信息载体");
                            listResult.addProperty("data", listResultArray);
                            components.addSchemas(component.concat("ListResult"), listResult);
                        }
                        case "Pageable", "PageableResult" -> {
                            // auto generate Page Result

                            boolean hasPageable = components.getSchemas().containsKey(component.concat("Pageable"));
                            if (!hasPageable) {
                                ObjectSchema pageable = partialPageableSchema();
                                ArraySchema pageableArray = new ArraySchema();
                                Schema pageableItem = new Schema();
                                pageableItem.set$ref(component);
                                pageableArray.setItems(pageableItem);
                                pageableArray.setDescription("信息载体");
                                pageable.addProperty("data", pageableArray);
                                components.addSchemas(component.concat("Pageable"), pageable);
                            }
                            if ("PageableResult".equals(variant)) {
                                // `PageableResult` wraps a reference to the `Pageable` schema
                                // rather than repeating its fields, so that schema must exist
                                // first, which the check above guarantees.
                                ObjectSchema pageableWrapper = partialWrapperSchema();
                                Schema pageableRef = new Schema();
                                pageableRef.set$ref(component.concat("Pageable"));
                                pageableWrapper.addProperty("data", pageableRef);
                                components.addSchemas(component.concat("PageableResult"), pageableWrapper);
                            }
                        }
                        case "Result" -> {
                            // auto generate Result
                            ObjectSchema wrapper = partialWrapperSchema();
                            Schema self = new Schema();
                            self.set$ref(component);
                            wrapper.addProperty("data", self);
                            components.addSchemas(component.concat("Result"), wrapper);
                        }
                        default -> logger.error("unknown variant for the component: " + component + " variant: " + variant);
                    }
                }
            });
        }
        Project project = Project.getInstance();

        // A separate view of the project singleton passed through four erase steps is what gets
        // embedded, rather than the project object itself.
        Project projectView = ProjectViewBuilder.builder(project).eraseBuilder().eraseWire().eraseCompiler().eraseStub().build();

        ProjectStatus projectStatus = projectView.getStatus();
        // A view without status gets a fresh one so the update timestamp always has a home.
        if (projectStatus == null) {
            projectStatus = new ProjectStatus();
            projectView.setStatus(projectStatus);
        }
        projectStatus.setUpdatedTimestamp(Helper.now());

        api.addExtension("x-hope-project", projectView);

        return api;
    }

    // Both arguments may be bare names or `#/components/schemas/...` refs; only the last path
    // segment is compared. The variant must strictly extend the component name, and the remainder
    // is stored as the suffix. For example, `#/components/schemas/User` with `UserPageableResult`
    // stores `PageableResult`. `User` with `User` or `Order` throws `WireException`, while `User`
    // with `Username` is accepted with suffix `name`, which `build()` only logs. Returns `this`
    // for chaining.
    public SwaggerRunTime registerVariant(final String component, final String variant) {
        String componentName = component;
        String variantName = variant;
        if (component.startsWith("#/components/schemas/")) {
            componentName = component.substring(component.lastIndexOf('/') + 1);
        }
        if (variant.startsWith("#/components/schemas/")) {
            variantName = variant.substring(variant.lastIndexOf('/') + 1);
        }

        if (variantName.length() > componentName.length() && variantName.startsWith(componentName)) {
            String suffix = variantName.substring(componentName.length());
            componentVariant.computeIfAbsent(componentName, s -> new LinkedHashSet<>()).add(suffix);
            return this;
        } else {
            throw new WireException("Variant Must has component name as prefix "
                    + "variant: " + variant
                    + "  component: " + component);
        }
    }

    /**
     * Registers a class as an object schema component.
     *
     * @param beanType
     * @param classMeta
     */
    public ComponentBuilder registerComponent(final ClassName beanType, final PojoContext.ClassMeta classMeta, final String protoFrom) {
        // Keys use the simple name, so `a.User` and `b.User` collide and the second registration
        // throws.
        String name = beanType.simpleName();
        if (schemas.containsKey(name)) {
            throw new WireException(
                    "Exist class name: " + beanType.canonicalName()
                            + " please make sure class name isolate from each other even with different packages");
        }
        Schema schema = new ObjectSchema();
        schema.setName(name);

        // Fills description, title, external docs, runtime meta and versions before the
        // deprecation flag, which can only force `true` on top of what the swagger schema set.
        commonPopup(schema, classMeta.getSchema(), classMeta.getRawSchema(), classMeta.getProtoSchema(), classMeta.getVersions(), beanType, protoFrom);

        if (classMeta.isDeprecated()) {
            schema.setDeprecated(true);
        }
        // The `ComponentBuilder` wraps this same schema object that is stored, so properties it
        // adds end up in the stored schema.
        schemas.put(name, schema);
        return new ComponentBuilder(this, schema);
    }

    public void registerEnum(final ClassName beanType, final EnumContext.EnumMeta enumMeta, final String protoFrom,
                             boolean authority, boolean error) {
        String name = beanType.simpleName();
        // Re-registering a name is tolerated only for names in `_PREDEFINED_CLZ`, and then the new
        // schema replaces the earlier one.
        if (schemas.containsKey(name) && !_PREDEFINED_CLZ.contains(name)) {
            throw new WireException(
                    "Duplicate enum name: " + beanType.canonicalName()
                            + " please make sure enum class name isolate from each other even with different packages, same name always introduce extra understanding effort");
        }
        Schema schema = new Schema();
        schema.setName(name);

        // The returned map is the value stored under `x-hope-rt-meta`, so the `enum`,
        // `authorityEnum` and `errorEnum` flags added next go inside that extension.
        Map<String, Object> enumExtensions = commonPopup(
                schema, null, enumMeta.getRawSchema(), null, enumMeta.getVersions(), beanType, protoFrom);
        enumExtensions.put("enum", true);
        if (authority) {
            enumExtensions.put("authorityEnum", true);
        }
        if (error) {
            enumExtensions.put("errorEnum", true);
        }
        if (enumMeta.isDeprecated()) {
            schema.setDeprecated(true);
        }
        // Each constant becomes a `oneOf` branch whose title, const and example are all the
        // constant name. Code, secondary description and error data go in `x-enum-item`.
        List<Schema> items = new ArrayList<>();
        String defaultItem = null;
        for (EnumContext.EnumItem item : enumMeta.getItems()) {
            Schema itemSchema = new Schema();
            itemSchema.setTitle(item.getName());
            itemSchema.setConst(item.getName());
            itemSchema.setDescription(item.getDescription());
            Map<String, Object> itemExtension = new LinkedHashMap<>();
            itemSchema.addExtension("x-enum-item", itemExtension);

            itemExtension.put("code", item.getCode());
            if (notEmpty(item.getDescription2())) {
                itemExtension.put("description2", item.getDescription2());
            }
            // Phase, severity and tips are copied only for error enums whose item carries error
            // metadata, and each only when present.
            if (error && item.getMeta().getError() != null) {
                hope.proto.constant.Error metaError = item.getMeta().getError();
                if (metaError.getPhase() != null) {
                    itemExtension.put("phase", metaError.getPhase().name());
                }
                if (metaError.getSeverity() != null) {
                    itemExtension.put("severity", metaError.getSeverity().name());
                }
                if (notEmpty(metaError.getTips())) {
                    itemExtension.put("tips", metaError.getTips());
                }

            }
            if (item.isDeprecated()) {
                itemSchema.setDeprecated(true);
            }
            itemSchema.setExample(item.getName());
            items.add(itemSchema);

            // The first declared constant becomes the schema default; with no items the default
            // stays null and `oneOf` is empty.
            if (defaultItem == null) {
                defaultItem = itemSchema.getTitle();
            }
        }
        schema.setOneOf(items);
        schema.setDefault(defaultItem);
        schema.setTitle(name);
        schema.setDescription(enumMeta.getDescription());

        // label schema as enum type
        schema.addExtension("x-hope-enum-type", "true");

        schemas.put(name, schema);
    }

    // Accepts a bare name or a ref path and looks up the part after the last `/`, so
    // `#/components/schemas/Color` reads key `Color`. Returns constant names in declaration order.
    // It returns an empty list for blank input, unknown names or schemas not marked as enums.
    public List<String> enumItems(final String name) {
        if (name == null || name.isBlank()) {
            return Collections.emptyList();
        }
        int lstIdx = name.lastIndexOf("/");
        String key;
        if (lstIdx >= 0) {
            key = name.substring(lstIdx + 1);
        } else {
            key = name;
        }

        Schema possibleEnumSchema = schemas.get(key);
        if (possibleEnumSchema != null && "true".equals(possibleEnumSchema.getExtensions().get("x-hope-enum-type"))) {
            List<Schema> items = possibleEnumSchema.getOneOf();
            if (items != null) {
                List res = new ArrayList<>();
                for (Schema item : items) {
                    res.add(item.getTitle());
                }
                return res;
            }
        }
        return Collections.emptyList();
    }

    // Only builds the class name and a `ServiceBuilder` bound to this runtime; the builder does
    // the actual registration.
    public ServiceBuilder registerService(final String pkg, final String clz, final RpcContext.Rpc rpc) {
        ClassName className = ClassName.get(pkg, clz);
        return new ServiceBuilder(this, className);
    }

    // Applies sources in a fixed precedence: the swagger schema overwrites description and title
    // when non-empty, the JSON schema then fills only blanks, and the proto schema contributes
    // external docs. It then attaches the `x-hope-rt-meta` map with the canonical class name and
    // `protoFrom` and returns it for callers to extend. It adds the `x-hope-version` list only
    // when versions exist.
    private Map<String, Object> commonPopup(final Schema schema,
                                            final io.swagger.v3.oas.models.media.Schema swaggerSchema,
                                            final JSONSchema rawSchema,
                                            final hope.proto.swagger.Schema protoSchema,
                                            final List<Version> versions, final ClassName beanType, final String protoFrom) {
        if (swaggerSchema != null) {
            enrichClassSchema(schema, swaggerSchema);
        }

        // JSON Schema
        if (rawSchema != null) {
            enrichClassSchemaFromJSONSchema(schema, rawSchema);
        }

        if (protoSchema != null) {
            enrichClassSchemaFromProtoSchema(schema, protoSchema);
        }


        Map<String, Object> runtimeMeta = new LinkedHashMap<>();
        runtimeMeta.put("clz", beanType.canonicalName());
        runtimeMeta.put("protoFrom", protoFrom);
        schema.addExtension("x-hope-rt-meta", runtimeMeta);

        if (versions != null && !versions.isEmpty()) {
            schema.addExtension("x-hope-version", versions.stream().map(version -> converter(version)).collect(Collectors.toList()));
        }
        return runtimeMeta;

    }

    private void enrichClassSchemaFromJSONSchema(final io.swagger.v3.oas.models.media.Schema schema,
                                                 final JSONSchema jsonSchema) {

        // Only fills gaps, so values already taken from the swagger schema are kept.
        if (isEmpty(schema.getDescription()) && notEmpty(jsonSchema.getDescription())) {
            schema.setDescription(jsonSchema.getDescription());
        }
        if (isEmpty(schema.getTitle()) && notEmpty(jsonSchema.getTitle())) {
            schema.setTitle(jsonSchema.getTitle());
        }

    }
    private void enrichClassSchema(final io.swagger.v3.oas.models.media.Schema schema,
                                   final io.swagger.v3.oas.models.media.Schema swaggerSchema) {
        // description
        if (notEmpty(swaggerSchema.getDescription())) {
            schema.setDescription(swaggerSchema.getDescription());
        }

        // deprecated

        if (swaggerSchema.getDeprecated() != null) {
            schema.setDeprecated(swaggerSchema.getDeprecated());
        }

        // title

        if (notEmpty(swaggerSchema.getTitle())) {
            schema.setTitle(swaggerSchema.getTitle());
        }
    }

    private void enrichClassSchemaFromProtoSchema(final io.swagger.v3.oas.models.media.Schema schema,
                                                  final hope.proto.swagger.Schema protoSchema) {

        // externalDoc
        if (protoSchema.getExternalDocs() != null
                && protoSchema.getExternalDocs() != hope.proto.swagger.ExternalDocumentation.getDefaultInstance()) {
            hope.proto.swagger.ExternalDocumentation protoEd = protoSchema.getExternalDocs();
            ExternalDocumentation ed = new ExternalDocumentation();
            ed.setDescription(protoEd.getDescription());
            ed.setUrl(protoEd.getUrl());
            schema.setExternalDocs(ed);
        }

    }


    // Copies only non-empty text fields; `REMOVE` and `ADD` map to the same types and every other
    // type becomes `MODIFY`.
    private hope.common.meta.version.Version converter(final Version version) {
        hope.common.meta.version.Version res = new hope.common.meta.version.Version();
        if (notEmpty(version.getVersion())) {
            res.setVersion(version.getVersion());
        }
        if (notEmpty(version.getMessage())) {
            res.setMessage(version.getMessage());
        }
        if (notEmpty(version.getTimestamp())) {
            res.setTimestamp(version.getTimestamp());
        }
        if (notEmpty(version.getTrack())) {
            res.setTrack(version.getTrack());
        }
        if (notEmpty(version.getUpdatedBy())) {
            res.setUpdatedBy(version.getUpdatedBy());
        }

        switch (version.getType()) {
            case REMOVE -> res.setType(hope.common.meta.version.Type.REMOVE);
            case ADD -> res.setType(hope.common.meta.version.Type.ADD);
            default -> res.setType(hope.common.meta.version.Type.MODIFY);
        }
        return res;
    }

}

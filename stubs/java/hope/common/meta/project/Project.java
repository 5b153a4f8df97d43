// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.project;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import hope.common.meta.artifact.Artifact;

/** The project the generator runs for, read from the -Dinput.args JSON and merged with hope-wire.json. */
public class Project {
    private static final ObjectMapper PRINTER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static volatile Project instance;

    private String name;
    private String description;
    private String domain;
    private String packageName;
    private String module;
    private String application;
    private String apiRoot;
    private String identifier;
    private String type;
    private ProjectWire wire;
    private ProjectBuilder builder;
    private Artifact artifact;
    private ProjectPersistence persistence;
    private ProjectStatus status;
    private ProjectAuthority authority;
    private Object stub;
    private Object compiler;

    public static Project getInstance() {
        return instance;
    }

    public static void setInstance(Project project) {
        instance = project;
    }

    /** Pretty JSON of this project, for logs and messages; never throws. */
    public String nicePrint() {
        try {
            return PRINTER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (Exception e) {
            return "Project{name=" + name + ", domain=" + domain + ", packageName=" + packageName + "}";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApiRoot() {
        return apiRoot;
    }

    public void setApiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ProjectWire getWire() {
        return wire;
    }

    public void setWire(ProjectWire wire) {
        this.wire = wire;
    }

    public ProjectBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(ProjectBuilder builder) {
        this.builder = builder;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public void setArtifact(Artifact artifact) {
        this.artifact = artifact;
    }

    public ProjectPersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(ProjectPersistence persistence) {
        this.persistence = persistence;
    }

    public ProjectStatus getStatus() {
        return status;
    }

    public void setStatus(ProjectStatus status) {
        this.status = status;
    }

    public ProjectAuthority getAuthority() {
        return authority;
    }

    public void setAuthority(ProjectAuthority authority) {
        this.authority = authority;
    }

    public Object getStub() {
        return stub;
    }

    public void setStub(Object stub) {
        this.stub = stub;
    }

    public Object getCompiler() {
        return compiler;
    }

    public void setCompiler(Object compiler) {
        this.compiler = compiler;
    }
}

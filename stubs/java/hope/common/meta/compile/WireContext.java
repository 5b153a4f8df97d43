// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.compile;

import hope.common.meta.project.ProjectAuthority;
import hope.common.meta.project.ProjectPersistence;
import io.swagger.v3.oas.models.OpenAPI;

/** The content of src/main/resources/hope-wire.json. */
public class WireContext {
    private String packageName;
    private String name;
    private String description;
    private String domain;
    private String application;
    private String apiRoot;
    private String module;
    private String type;
    private ProjectPersistence persistence;
    private boolean deprecated;
    private String createdAt;
    private String updatedAt;
    private String createdBy;
    private String updatedBy;
    private String deprecatedReason;
    private String deprecatedSince;
    private String deprecatedBy;
    private ProjectAuthority authority;
    private OpenAPI api;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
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

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ProjectPersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(ProjectPersistence persistence) {
        this.persistence = persistence;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getDeprecatedReason() {
        return deprecatedReason;
    }

    public void setDeprecatedReason(String deprecatedReason) {
        this.deprecatedReason = deprecatedReason;
    }

    public String getDeprecatedSince() {
        return deprecatedSince;
    }

    public void setDeprecatedSince(String deprecatedSince) {
        this.deprecatedSince = deprecatedSince;
    }

    public String getDeprecatedBy() {
        return deprecatedBy;
    }

    public void setDeprecatedBy(String deprecatedBy) {
        this.deprecatedBy = deprecatedBy;
    }

    public ProjectAuthority getAuthority() {
        return authority;
    }

    public void setAuthority(ProjectAuthority authority) {
        this.authority = authority;
    }

    public OpenAPI getApi() {
        return api;
    }

    public void setApi(OpenAPI api) {
        this.api = api;
    }

    @Override
    public String toString() {
        return "WireContext{packageName=" + packageName + ", name=" + name + ", domain=" + domain
                + ", application=" + application + ", module=" + module + ", apiRoot=" + apiRoot + "}";
    }
}

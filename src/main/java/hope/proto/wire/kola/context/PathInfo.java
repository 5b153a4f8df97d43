/*
 * Mutable description of one endpoint: its path, HTTP verb, method name, request and response
 * JavaPoet types, and flags. Most setters return this for chaining; setActionByName and
 * setDeprecated return nothing.
 */
package hope.proto.wire.kola.context;

import com.squareup.javapoet.TypeName;

public class PathInfo {
    protected String path;
    /**
     * Defaults to POST, while setActionByName falls back to GET, so an unset action and a bad name
     * end up different.
     */
    protected HttpMethod action = HttpMethod.POST;
    protected String method;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    protected boolean wrapper = true;
    protected boolean pageable = false;

    protected boolean inputPlural = false;
    protected boolean outputPlural = false;

    /**
     * Held as JavaPoet TypeName, so a request or response type can be parameterized or primitive,
     * not only a class.
     */
    protected TypeName requestClz;
    protected TypeName responseClz;

    protected boolean emptyBody = false;
    private boolean multipart = false;
    /**
     * Stays at the Java default of false until setDeprecated is called.
     */
    private boolean deprecated;

    public String getPath() {
        return path;
    }

    /**
     * ServiceInfo.getOrCreate sets this to its map key; changing it later does not move the entry
     * in that map.
     */
    public PathInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public HttpMethod getAction() {
        return action;
    }

    public PathInfo setAction(HttpMethod action) {
        this.action = action;
        return this;
    }

    /**
     * valueOf needs the exact upper-case name, so "PUT" gives PUT, but "put", null or any unknown
     * name gives GET.
     */
    public void setActionByName(final String name) {
        try {
            action = HttpMethod.valueOf(name);
        } catch (Throwable throwable) {
            action = HttpMethod.GET;//default GET
        }
    }

    public String getMethod() {
        return method;
    }

    public PathInfo setMethod(String method) {
        this.method = method;
        return this;
    }

    public boolean isWrapper() {
        return wrapper;
    }

    public PathInfo setWrapper(boolean wrapper) {
        this.wrapper = wrapper;
        return this;
    }

    public boolean isPageable() {
        return pageable;
    }

    public PathInfo setPageable(boolean pageable) {
        this.pageable = pageable;
        return this;
    }

    public boolean isInputPlural() {
        return inputPlural;
    }

    public PathInfo setInputPlural(boolean inputPlural) {
        this.inputPlural = inputPlural;
        return this;
    }

    public boolean isOutputPlural() {
        return outputPlural;
    }

    public PathInfo setOutputPlural(boolean outputPlural) {
        this.outputPlural = outputPlural;
        return this;
    }

    public TypeName getRequestClz() {
        return requestClz;
    }

    public PathInfo setRequestClz(TypeName requestClz) {
        this.requestClz = requestClz;
        return this;
    }

    public TypeName getResponseClz() {
        return responseClz;
    }

    public PathInfo setResponseClz(TypeName responseClz) {
        this.responseClz = responseClz;
        return this;
    }

    public boolean isEmptyBody() {
        return emptyBody;
    }

    public PathInfo setEmptyBody(boolean emptyBody) {
        this.emptyBody = emptyBody;
        return this;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public PathInfo setMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}

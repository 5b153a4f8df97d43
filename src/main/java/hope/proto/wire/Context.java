/*
 * Holds process-wide generation settings in a single enum constant, so every class reads the same
 * flags through Context.INSTANCE without passing them around. Main fills the boolean flags from
 * argument, system-property or environment values before the project file is read. It stores the
 * parsed wire metadata only after that metadata has been merged into the project. Every flag
 * starts false and the metadata starts null. Each setter except setGenerateKola returns the
 * instance, so those calls can be chained.
 */
package hope.proto.wire;

import hope.common.meta.compile.WireContext;

public enum Context {
    INSTANCE;
    private boolean buildVerbose = false;
    private boolean generatedVersion = false;
    private boolean generatedTime = false;
    private boolean skipProtoCheck = false;
    /**
     * Parsed content of resources/hope-wire.json, which stays null until Main stores it after the
     * merge step.
     */
    private WireContext wireMeta;
    private boolean fromProto = false;
    private boolean ignoreWireSource = false;
    private boolean forceOverwrite = false;
    private boolean generateKola = false;

    /**
     * True only when the metadata has been set and carries an api section, so before setWireMeta
     * runs this is always false.
     */
    public boolean hasOpenApiInfo() {
        return wireMeta != null && wireMeta.getApi() != null;
    }

    public boolean isBuildVerbose() {
        return buildVerbose;
    }

    public Context setBuildVerbose(boolean buildVerbose) {
        this.buildVerbose = buildVerbose;
        return this;
    }

    public boolean isGeneratedVersion() {
        return generatedVersion;
    }

    public Context setGeneratedVersion(boolean generatedVersion) {
        this.generatedVersion = generatedVersion;
        return this;
    }

    public boolean isGeneratedTime() {
        return generatedTime;
    }

    public Context setGeneratedTime(boolean generatedTime) {
        this.generatedTime = generatedTime;
        return this;
    }

    public boolean isSkipProtoCheck() {
        return skipProtoCheck;
    }

    public Context setSkipProtoCheck(boolean skipProtoCheck) {
        this.skipProtoCheck = skipProtoCheck;
        return this;
    }

    public boolean isFromProto() {
        return fromProto;
    }

    public Context setFromProto(boolean fromProto) {
        this.fromProto = fromProto;
        return this;
    }

    public WireContext getWireMeta() {
        return wireMeta;
    }

    public Context setWireMeta(WireContext wireMeta) {
        this.wireMeta = wireMeta;
        return this;
    }

    public boolean isIgnoreWireSource() {
        return ignoreWireSource;
    }

    public Context setIgnoreWireSource(boolean ignoreWireSource) {
        this.ignoreWireSource = ignoreWireSource;
        return this;
    }

    public boolean isForceOverwrite() {
        return forceOverwrite;
    }

    public Context setForceOverwrite(boolean forceOverwrite) {
        this.forceOverwrite = forceOverwrite;
        return this;
    }

    public boolean getGenerateKola() {
        return generateKola;
    }

    public void setGenerateKola(boolean generateKola) {
        this.generateKola = generateKola;
    }
}

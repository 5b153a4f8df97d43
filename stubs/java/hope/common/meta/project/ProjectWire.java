// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.meta.project;

public class ProjectWire {
    private boolean debug;
    private boolean strict;
    private boolean keepProto;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isKeepProto() {
        return keepProto;
    }

    public void setKeepProto(boolean keepProto) {
        this.keepProto = keepProto;
    }
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.track;

import java.util.ArrayList;
import java.util.List;

/** The content of a version.json: the current version and the earlier ones, latest first. */
public class VersionTrack {
    private Version current;
    private List<Version> previous = new ArrayList<>();

    public Version getCurrent() {
        return current;
    }

    public void setCurrent(Version current) {
        this.current = current;
    }

    public List<Version> getPrevious() {
        return previous;
    }

    public void setPrevious(List<Version> previous) {
        this.previous = previous;
    }
}

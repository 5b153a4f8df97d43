// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract;

import hope.kola.contract.api.ThenVerification;
import hope.kola.contract.api.WhenRequest;

/**
 * A named request (when) and the checks on its response (then); a feature's background has the same shape.
 */
public class Scenario {
    private final String name;
    private final WhenRequest when;
    private final ThenVerification then;

    public Scenario(String name, WhenRequest when, ThenVerification then) {
        this.name = name;
        this.when = when;
        this.then = then;
    }

    public String getName() {
        return name;
    }

    public WhenRequest getWhen() {
        return when;
    }

    public ThenVerification getThen() {
        return then;
    }
}

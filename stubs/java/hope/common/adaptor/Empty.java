// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.adaptor;

public class Empty {
}

// Stand-in for the maker's hope.common library, which can't be had: only the members this project calls.
package hope.common.enumeration;

public interface Enumeration<T> {

    interface EnumerationsHelper<T> {
    }
}

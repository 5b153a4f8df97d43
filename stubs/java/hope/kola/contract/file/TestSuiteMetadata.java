// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract.file;

import hope.kola.contract.Feature;

import java.nio.file.Path;
import java.util.List;

/**
 * One suite file: its path, its folder relative to the scan root written with dots (null at the root),
 * and the features it holds.
 */
public record TestSuiteMetadata(Path path, String possiblePkgName, List<Feature> features) {}

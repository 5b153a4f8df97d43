/*
 * Decides whether an enricher applies to a class; by default nothing matches.
 */
package hope.proto.wire.plugin;

import com.squareup.javapoet.ClassName;

public interface ClassFilter {
    default boolean support(ClassName className) {
        return false;
    }
}

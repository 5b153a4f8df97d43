/*
 * Adds to ClassFilter a hook that alters a generated type and does nothing by default; Factory
 * builds one from a parsed extension.
 */
package hope.proto.wire.plugin;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

public interface ClassEnricher extends ClassFilter {
    default void enrich(TypeSpec.Builder builder, ClassName className) {
    }

    @FunctionalInterface
    interface Factory {
        ClassEnricher from(PoetProperties.PoetExtension extension);
    }
}

/*
 * Names the two extension kinds that may appear before the bar in a property key; each carries a
 * factory that builds its matching processor.
 */
package hope.proto.wire.plugin;

import hope.proto.wire.plugin.interal.ClassNameEnrichProcessor;
import hope.proto.wire.plugin.interal.PackageEnrichProcessor;

public enum Type {
    PACKAGE(
            extension -> new PackageEnrichProcessor(extension)
    ),
    CLASS(
            extension -> new ClassNameEnrichProcessor(extension)
    );

    final ClassEnricher.Factory enricherFactory;

    Type(final ClassEnricher.Factory enricherFactory) {
        this.enricherFactory = enricherFactory;
    }
}

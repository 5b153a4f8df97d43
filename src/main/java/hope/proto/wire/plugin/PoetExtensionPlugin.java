/*
 * Singleton that loads wire-poet.properties from the classpath once and turns it into
 * PoetProperties. For each generated class, process applies the first enricher that matches it. A
 * missing file only logs at debug and leaves an empty configuration, so hasEnricher is false.
 */
package hope.proto.wire.plugin;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public enum PoetExtensionPlugin {
    INSTANCE;

    final PoetProperties poetProperties;

    PoetExtensionPlugin() {
        Properties properties = new Properties();
        try (InputStream in = PoetExtensionPlugin.class.getClassLoader().getResourceAsStream("wire-poet.properties")) {
            // When the resource is absent, getResourceAsStream returns null and load throws; the
            // catch below absorbs that.
            properties.load(in);
        } catch (Throwable e) {
            LoggerFactory.getLogger(PoetExtensionPlugin.class).debug("NO_WIRE_EXTENSION " + "wire-poet.properties");
        }
        poetProperties = PoetProperties.fromProperties(properties);
    }

    public boolean hasEnricher() {
        return poetProperties.hasEnricher();
    }

    public void process(final ClassName className, final TypeSpec.Builder tb) {
        try {
            // Failures while enriching are logged and swallowed, so the class is still generated,
            // only without the extra supertypes.
            poetProperties.enrichPicker(className).enrich(tb, className);
        } catch (Throwable throwable) {
            LoggerFactory.getLogger(PoetExtensionPlugin.class).warn("enrich extension fail {}", className,
                    throwable);
        }
    }

    public PoetProperties getPoetProperties() {
        return poetProperties;
    }
}

/*
 * Parses extension entries from Properties and turns each one into a ClassEnricher through its
 * Type's factory. For each generated class, the first enricher whose filter accepts it is picked.
 * Parsing never throws: malformed keys, unknown types and failed factories are skipped or logged.
 * enrichPicker falls back to the no-op NOTHING, so callers always receive an enricher.
 */
package hope.proto.wire.plugin;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoetProperties {
    /**
     * Shared no-op enricher: support stays false and enrich does nothing.
     */
    protected final static ClassEnricher NOTHING = new ClassEnricher() {
    };

    protected final List<PoetExtension> extensions;

    protected final List<ClassEnricher> enrichers;

    protected final boolean hasEnricher;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public PoetProperties(List<PoetExtension> extensions) {
        this.extensions = extensions;
        this.enrichers = new ArrayList<>();
        //解析扩展
        for (PoetExtension each : this.extensions) {
            try {
                // A failing factory, for example one given an invalid regex, drops only this
                // extension; the others still load.
                enrichers.add(each.type.enricherFactory.from(each));
            } catch (Throwable throwable) {
                logger.warn("fail parse enricher {}", each, throwable);
            }
        }
        //简单判断一下增强是不是有值，没有快速跳过
        this.hasEnricher = !enrichers.isEmpty();
    }

    /**
     * Returns null instead of throwing for any name other than PACKAGE or CLASS; valueOf is
     * case-sensitive, so package is rejected.
     */
    private static Type possibleType(final String type) {
        try {
            return Type.valueOf(type);
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static PoetProperties fromProperties(final Properties properties) {
        List<PoetExtension> extensions = new ArrayList<>();
        properties.forEach((k, v) -> {
            try {
                // Properties can hold entries that are not strings; these casts then throw and the
                // empty catch skips the entry.
                String name = (String) k;
                String value = (String) v;
                // Keys take the form TYPE|pattern, and idx > 0 requires a non-empty type before
                // the first bar. The value's second character must be a colon. For example, key
                // CLASS|.*Dto with value c:com.x.Base;i:com.x.Api yields a CLASS extension with
                // one superclass and one interface.
                int idx = name.indexOf("|");
                if (idx > 0 && value.length() > 2 && value.charAt(1) == ':') {
                    String typeName = name.substring(0, idx);
                    Type possibleType = possibleType(typeName);
                    if (null != possibleType) {
                        PoetExtension extension = new PoetExtension();
                        extension.setType(possibleType);
                        // Each semicolon-separated segment names one supertype; only the first
                        // must carry a prefix, and later segments without one become interfaces.
                        String[] valueParts = value.split(";");
                        for (String ev : valueParts) {
                            boolean isInterface = true;
                            //处理ev看看有没有前缀，c 给 class，否则都是接口
                            String realEV = ev;
                            // A segment of two characters or fewer, or one with no colon second,
                            // is kept whole as an interface name.
                            if (ev.length() > 2 && ev.charAt(1) == ':') {
                                // Any prefix letter other than c, such as i, marks an interface.
                                isInterface = 'c' != ev.charAt(0);
                                realEV = ev.substring(2);
                            }
                            extension.addValue(!isInterface, realEV);
                        }
                        if (!extension.values.isEmpty()) {
                            // Everything after the first bar, including any later bars, becomes
                            // the regex key.
                            extension.setKey(name.substring(idx + 1));
                            extensions.add(extension);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        });

        return new PoetProperties(extensions);
    }

    public boolean hasEnricher() {
        return hasEnricher;
    }

    protected void enrich(TypeSpec.Builder builder, ClassName className) {

    }

    /**
     * Enrichers are tried in the order Properties iteration produced them, which a Hashtable does
     * not tie to the file order; if two patterns match one class, which wins is not fixed.
     */
    protected ClassEnricher enrichPicker(ClassName className) {
        if (hasEnricher) {
            for (ClassEnricher ce : enrichers) {
                if (ce.support(className)) {
                    return ce;
                }
            }
        }
        return NOTHING;
    }

    /**
     * One supertype: clz true means superclass, false means interface.
     */
    public static record PoetValue(boolean clz, String name) {
    }

    public static class PoetExtension {
        protected Type type;
        protected String key;
        protected List<PoetValue> values = new ArrayList<>();

        public String getKey() {
            return key;
        }

        public PoetExtension setKey(String key) {
            this.key = key;
            return this;
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", PoetExtension.class.getSimpleName() + "[", "]")
                    .add("type=" + type)
                    .add("key='" + key + "'")
                    .add("values=" + values)
                    .toString();
        }

        public Type getType() {
            return type;
        }

        public PoetExtension setType(Type type) {
            this.type = type;
            return this;
        }

        public List<PoetValue> getValues() {
            return values;
        }

        public PoetExtension addValue(PoetValue value) {
            values.add(value);
            return this;
        }

        public PoetExtension addValue(boolean clz, String name) {
            values.add(new PoetValue(clz, name));
            return this;
        }
    }
}

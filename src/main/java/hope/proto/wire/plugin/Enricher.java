/*
 * Changes a JavaPoet type builder in place. The nested ClassEnricher adds one named type, either
 * as the superclass or as an extra super-interface.
 */
package hope.proto.wire.plugin;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

public interface Enricher {
    void enrich(TypeSpec.Builder classBuilder);

    class ClassEnricher implements Enricher {
        protected final ClassName clz;
        /**
         * 是类否则是接口
         */
        protected final boolean isClz;

        public ClassEnricher(String className) {
            this(className, false);
        }

        public ClassEnricher(String className, boolean isClz) {
            // bestGuess throws on a name it cannot parse; AbstractEnrichProcessor catches that and
            // drops the entry.
            this.clz = ClassName.bestGuess(className);
            this.isClz = isClz;
        }

        @Override
        public void enrich(TypeSpec.Builder clzBuilder) {
            if (isClz) {
                clzBuilder.superclass(clz);
            } else {
                clzBuilder.addSuperinterface(clz);
            }
        }
    }
}

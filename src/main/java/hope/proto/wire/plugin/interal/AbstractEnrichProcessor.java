/*
 * Turns one extension's supertype names into Enricher instances and applies all of them to a
 * matching builder. hasEnricher starts false, so subclasses must set it in their constructor. A
 * subclass that leaves it false adds nothing, even when it matches.
 */
package hope.proto.wire.plugin.interal;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeSpec;

import hope.proto.wire.plugin.ClassEnricher;
import hope.proto.wire.plugin.ClassFilter;
import hope.proto.wire.plugin.Enricher;
import hope.proto.wire.plugin.PoetProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public abstract class AbstractEnrichProcessor implements ClassFilter, ClassEnricher {

    protected final PoetProperties.PoetExtension extension;

    protected final List<Enricher> enricherList;

    protected boolean hasEnricher;

    public AbstractEnrichProcessor(final PoetProperties.PoetExtension extension) {
        this.extension = extension;
        this.enricherList = new ArrayList<>();
        for (PoetProperties.PoetValue pv : extension.getValues()) {
            try {
                // A name that bestGuess rejects is dropped with a warning; the remaining entries are
                // kept.
                enricherList.add(new Enricher.ClassEnricher(pv.name(), pv.clz()));
            } catch (Throwable e) {
                LoggerFactory.getLogger(AbstractEnrichProcessor.class).warn("enricher dropped {}", pv.name(), e);
            }
        }
    }

    @Override
    public void enrich(final TypeSpec.Builder builder, final ClassName className) {
        if (hasEnricher) {
            for (Enricher e : enricherList) {
                // Applied in the order the values were listed in the property value.
                e.enrich(builder);
            }
        }
    }
}

/*
 * Fills one JavaPoet class builder from a single Feature, which is either the suite's top-level
 * class or one nested class. It marks the class disabled when the feature is ignored or in
 * progress, and copies the description into Javadoc. It hands the background and each scenario to
 * segment builders, which all receive this instance. Those builders share the existMethods name
 * set. "_initBackGround" is reserved at construction, so nextIdx starts at 1.
 */
package hope.proto.wire.kola.poe;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.Feature;
import hope.proto.wire.kola.poe.segment.BackgroundBuilder;
import hope.proto.wire.kola.poe.segment.ScenarioBuilder;
import hope.proto.wire.kola.poe.util.Constant;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FeatureBuilder implements Constant {
    public final SuiteBuilder                   suiteBuilder;
    public       Set<String> existMethods = new HashSet<>();

    /**
     * Returns the set size, so a repeated name does not advance it: after construction 1, after
     * methodAdded("a") 2, after "a" again still 2.
     */
    public int nextIdx() {

        return existMethods.size();
    }

    public void methodAdded(final String name) {


        existMethods.add(name);
    }

    public boolean methodExist(final String name) {

        return existMethods.contains(name);
    }

    public FeatureBuilder(SuiteBuilder suite) {
        this.suiteBuilder = suite;
        existMethods.add("_initBackGround");
    }

    public void build(final Feature feature, final TypeSpec.Builder clzBuilder) {
        var ignore = feature.isIgnore() || feature.isInProgress();
        if (ignore) {
            clzBuilder.addAnnotation(Junit5.Disabled);
        }
        if (StringUtils.isNotBlank(feature.getDescription())) {
            clzBuilder.addJavadoc(feature.getDescription());
        }
        if (feature.getBackground() != null) {
            new BackgroundBuilder(this).process(feature, clzBuilder);
        }
        if (feature.hasTags()) {
            var tags = feature.getTags();
            var ab   = AnnotationSpec.builder(Kola.ActiveOnTags);
            // Repeated addMember calls on one name gather every tag into that member's array.
            tags.activeTags().forEach(it -> ab.addMember("enables", "$S", it).build());
            tags.ignoreTags().forEach(it -> ab.addMember("disables", "$S", it).build());
            clzBuilder.addAnnotation(ab.build());
        }
        var scenarios = feature.getScenarios();
        if (scenarios != null && !scenarios.isEmpty()) {
            // Scenario indexes restart at 0 for each feature.
            var idx = 0;
            for (var scenario : scenarios) {
                new ScenarioBuilder(this).process(scenario, clzBuilder, idx++);
            }
        }
    }
}

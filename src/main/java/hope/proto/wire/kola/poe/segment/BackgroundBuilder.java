/*
 * Emits one public `@BeforeEach` method on the feature's test class and fills it by reusing
 * ScenarioBuilder's `segment` on the feature's background. The background's request and checks are
 * therefore generated by the same code as any scenario's.
 */
package hope.proto.wire.kola.poe.segment;

import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.Feature;
import hope.proto.wire.kola.poe.FeatureBuilder;
import hope.proto.wire.kola.poe.util.Constant;

import javax.lang.model.element.Modifier;

/**
 * Runs the feature's background before each of its scenarios, in the _initBackGround method that
 * FeatureBuilder reserves.
 */
public class BackgroundBuilder implements Constant {
    protected final FeatureBuilder featureBuilder;

    public BackgroundBuilder(final FeatureBuilder featureBuilder) {
        this.featureBuilder = featureBuilder;
    }

    public void process(final Feature feature, final TypeSpec.Builder clzBuilder) {
        var method = MethodSpec.methodBuilder("_initBackGround")
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Junit5.BeforeEach);
        // A new ScenarioBuilder sharing this featureBuilder writes the body. `process()` is
        // bypassed, so the fixed name is never checked or recorded with `methodAdded`. The
        // background must name a registered service and method, or the Segment constructor throws
        // WireException.
        new ScenarioBuilder(featureBuilder).segment(feature.getBackground(), method);
        clzBuilder.addMethod(method.build());
    }
}

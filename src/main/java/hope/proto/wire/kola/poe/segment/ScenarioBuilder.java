/*
 * Builds a scenario's test method in two steps. `process()` picks a unique name through
 * featureBuilder's name registry and counter. `segment()` then declares the RestAssured `request`
 * and hands the method to Segment, whose base class writes the remaining statements through the
 * `path`, `httpMethod` and `processRequestBody` hooks. Segment resolves the endpoint once, in its
 * constructor, from the KolaContextFromRuntime singleton. A scenario naming an unknown service or
 * method throws WireException, and no method is added to the class.
 */
package hope.proto.wire.kola.poe.segment;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.Scenario;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.kola.context.KolaContextFromRuntime;
import hope.proto.wire.kola.context.PathInfo;
import hope.proto.wire.kola.context.ServiceInfo;
import hope.proto.wire.kola.poe.FeatureBuilder;
import hope.proto.wire.kola.poe.util.Constant;
import hope.proto.wire.kola.poe.util.Helper;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds one ordered JUnit 5 test method per scenario; the request goes to the path and verb registered
 * in KolaContextFromRuntime for the service and method the scenario names.
 */
public class ScenarioBuilder implements Constant {
    protected final FeatureBuilder featureBuilder;

    public ScenarioBuilder(final FeatureBuilder featureBuilder) {
        this.featureBuilder = featureBuilder;
    }

    public void process(final Scenario scenario, final TypeSpec.Builder clzBuilder, final int idx) {
        // `nextIdx()` is consumed here only for a blank name, giving for example `Scenario3` when
        // it returns 3.
        var name = StringUtils.isNotBlank(scenario.getName())
                ? Helper.scenarioMethodName(scenario.getName())
                : "Scenario" + featureBuilder.nextIdx();
        // A name already taken gets `_` plus another counter value: `createOrder` becomes
        // `createOrder_4` if `nextIdx()` returns 4. The suffixed name is not checked again.
        if (featureBuilder.methodExist(name)) {
            name = name + "_" + featureBuilder.nextIdx();
        }
        // Recorded before the body is built, so later scenarios of the same feature see this name
        // as taken.
        featureBuilder.methodAdded(name);
        var method = MethodSpec.methodBuilder(name)
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(Junit5.Test)
                .addAnnotation(AnnotationSpec.builder(Junit5.Order).addMember("value", "$L", idx).build());
        segment(scenario, method);
        clzBuilder.addMethod(method.build());
    }

    /**
     * Declares the request the segment fills, then emits the scenario's request and checks.
     */
    void segment(final Scenario scenario, final MethodSpec.Builder method) {
        // Must come first: the statements Segment adds refer to the local `request`, such as
        // `request.body(...)` below.
        method.addStatement("final $T request = $T.given()", Restassured.RequestSpecification, Restassured.RestAssured);
        new Segment(this, scenario).process(method);
    }

    static class Segment extends AbstractScenarioSegmentBuilder {
        private final PathInfo pathInfo;

        Segment(final ScenarioBuilder scenarioBuilder, final Scenario scenario) {
            super(scenarioBuilder, scenario);
            var when = scenario.getWhen();
            // A missing when and a when without a service both end as null, so they share the one
            // WireException below.
            ServiceInfo service = when == null || when.getService() == null
                    ? null
                    : KolaContextFromRuntime.INSTANCE.service(when.getService());
            if (service == null) {
                throw new WireException("kola scenario '" + scenario.getName() + "': no generated service named "
                        + (when == null ? null : when.getService()));
            }
            // `when` cannot be null here, because a null when leaves service null and throws
            // above.
            pathInfo = service.getPathByMethod(when.getMethod()).orElseThrow(() -> new WireException(
                    "kola scenario '" + scenario.getName() + "': service " + service.getClz() + " has no method " + when.getMethod()));
        }

        @Override
        protected String path() {
            return pathInfo.getPath();
        }

        @Override
        protected String httpMethod() {
            // The enum constant's name in lower case, e.g. `POST` gives `post`, which the
            // generated call uses as `.post(path)`.
            return pathInfo.getAction().name().toLowerCase();
        }

        @Override
        protected void processRequestBody(final MethodSpec.Builder method) {
            var when = scenario.getWhen();
            // Without JSON the request gets no body at all. Body overrides are only applied on top
            // of JSON.
            if (when.getJson() != null) {
                addJson(when, method);
                if (when.body != null && !when.body.values().isEmpty()) {
                    // Skipped when body is null or empty, so the JSON is sent as `addJson` wrote
                    // it.
                    enrichJson(when, method);
                }
                // Emitted after any enrichment statements, so the overrides are in the string that
                // is sent.
                method.addStatement("request.body(parsedRequest.jsonString())");
            }
        }
    }
}

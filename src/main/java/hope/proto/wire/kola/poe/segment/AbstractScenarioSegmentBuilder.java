/*
 * Emits the statements of one generated test method for a scenario. process fixes the order. It
 * declares path from the subclass's path(), then adds the when part: headers, cookies, parameters,
 * multipart parts and body. It then sends the request with httpMethod() and emits response
 * assertions. The emitted code uses a variable named request that process never declares, so the
 * method builder must already declare it. The response variable comes from processUrl, so every
 * response assertion depends on that statement coming first.
 */
package hope.proto.wire.kola.poe.segment;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;

import hope.kola.contract.Scenario;
import hope.kola.contract.api.ResponseBodyVerification;
import hope.kola.contract.api.ThenVerification;
import hope.kola.contract.api.WhenRequest;
import hope.proto.wire.kola.poe.util.Constant;
import hope.proto.wire.kola.poe.util.Helper;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScenarioSegmentBuilder implements Constant {
    protected final ScenarioBuilder scenarioBuilder;
    protected final Scenario        scenario;

    public AbstractScenarioSegmentBuilder(ScenarioBuilder scenarioBuilder, Scenario scenario) {
        this.scenarioBuilder = scenarioBuilder;
        this.scenario        = scenario;
    }

    /**
     * Subclasses supply the request path; process emits it as a string literal.
     */
    protected abstract String path();

    /**
     * Emits the trimmed JSON as a Java text block. Doubling backslashes keeps JSON escapes intact
     * after text-block escape processing: \" in the JSON is written as \\" and reads back as \" at
     * run time. It then declares parsedRequest and appends it to the _requests field.
     */
    protected void addJson(final WhenRequest request, final MethodSpec.Builder method) {
        var bcb = CodeBlock.builder();
        bcb.add("String requestJson =  \"\"\"\n");
        bcb.add("$L", request.getJson().trim().replace("\\", "\\\\"));
        bcb.addStatement("\n\"\"\"");
        method.addCode(bcb.build());
        method.addStatement("final $T parsedRequest =  $T.parse(requestJson)", Jayway.DocumentContext, Jayway.JsonPath);
        method.addStatement("_requests.add(parsedRequest)");
        method.addComment("Enrich the parsed json");
    }

    /**
     * Wraps each body value in an anonymous Consumer of DocumentContext whose accept calls
     * setValue(path, req, code), then calls it on parsedRequest at once. addJson must run earlier
     * in the same method to declare parsedRequest. With no values, an empty accept is still
     * emitted and called.
     */
    protected void enrichJson(final WhenRequest request, final MethodSpec.Builder method) {
        var body   = request.body;
        var values = body.values();
        var bodyScript = TypeSpec.anonymousClassBuilder("")
                .addSuperinterface(ParameterizedTypeName.get(ClassName.get(Consumer.class), Jayway.DocumentContext));
        var sb = MethodSpec.methodBuilder("accept")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .addParameter(ParameterSpec.builder(Jayway.DocumentContext, "req").addModifiers(Modifier.FINAL).build());
        for (var value : values) {
            var path = value.property();
            sb.addStatement("setValue($S, req, $L)", Helper.jsonPathEnrich(path), value.code().build());
        }
        bodyScript.addMethod(sb.build());
        method.addStatement("$L.accept(parsedRequest)", bodyScript.build());
    }

    public void process(final MethodSpec.Builder method) {
        method.addStatement("String path = $S", path());
        var whenRequest = scenario.getWhen();
        // Without a when part, every request step is skipped, but the request is still sent and
        // the response still checked.
        if (whenRequest != null) {
            processRequestHeader(method);
            processRequestCookies(method);
            processRequestParameters(method);
            processRequestMultipart(method);
            processRequestBody(method);
        }
        processUrl(method);
        processResponse(method);
    }

    /**
     * Response assertions are emitted only when the scenario has a then part.
     */
    protected void processResponse(final MethodSpec.Builder method) {
        var thenVerification = scenario.getThen();
        if (thenVerification != null) {
            method.addComment("Response verification");
            processResponseCode(thenVerification, method);
            processResponseHeader(thenVerification, method);
            processResponseCookie(thenVerification, method);
            processResponseBody(thenVerification, method);
        }
    }

    /**
     * The body is parsed once into parsedResponse. idx counts every verification, including those
     * without assertions, so it matches the list position: in [no assert, assert] the second gets
     * 1.
     */
    protected void processResponseBody(final ThenVerification andVerification, final MethodSpec.Builder method) {
        if (andVerification.hasPathVerification()) {
            method.addStatement("final $T parsedResponse =  $T.parse(response.getBody().asString())", Jayway.DocumentContext, Jayway.JsonPath);
            var idx = 0;
            for (var bodyVerification : andVerification.pathVerifyList()) {
                if (bodyVerification.hasAssert()) {
                    processResponseBodyVerificationDetail(andVerification, method, bodyVerification, idx);
                }
                idx++;
            }
        }
    }

    protected void processResponseBodyVerificationDetail(final ThenVerification and, final MethodSpec.Builder method, final ResponseBodyVerification verification, final int idx) {
        ResponseBodyVerificationBuilder.process(and, method, verification, idx);
    }

    /**
     * An explicit status wins over expectSuccess: status 201 emits isEqualTo(201). Otherwise true
     * expects 200–299 and false expects anything outside that range.
     */
    protected void processResponseCode(final ThenVerification andVerification, final MethodSpec.Builder method) {
        if (andVerification.status() != null) {
            method.addStatement("$T.assertThat(response.statusCode()).isEqualTo($L)", AssertJ.Assertions, andVerification.status());
        } else if (andVerification.expectSuccess() != null) {
            if (andVerification.expectSuccess()) {
                method.addComment("Expect response success");
                method.addStatement("$T.assertThat(response.statusCode()).isGreaterThanOrEqualTo(200).isLessThan(300)", AssertJ.Assertions);
            } else {
                method.addComment("Expect response fail");
                method.addStatement("$T.assertThat(response.statusCode() < 200 || response.statusCode() >= 300).isTrue()", AssertJ.Assertions);
            }
        }
    }

    /**
     * Each header's assertion chain is spliced after assertThat(response.header(name)); entries
     * without an assertion emit nothing.
     */
    protected void processResponseHeader(final ThenVerification andVerification, final MethodSpec.Builder method) {
        if (andVerification.hasHeaders()) {
            var headers = andVerification.headers();
            headers.entries().forEach(it -> {
                if (it.hasAssert()) {
                    method.addStatement("$T.assertThat(response.header($S)).$L", AssertJ.Assertions, it.name(), it.stringAssert().code().build());
                }
            });
        }
    }

    protected void processResponseCookie(final ThenVerification andVerification, final MethodSpec.Builder method) {
        if (andVerification.hasCookies()) {
            var cookies = andVerification.cookies();
            for (var entry : cookies.entries()) {
                if (entry.hasAssert()) {
                    method.addStatement("$T.assertThat(response.cookie($S)).$L", AssertJ.Assertions, entry.name(), entry.stringAssert().code().build());
                }
            }
        }
    }

    protected void processRequestBody(final MethodSpec.Builder method) {

    }

    /**
     * Each file becomes one MultiPartSpecBuilder part. Non-blank inline content wins and is
     * encoded as UTF-8; otherwise the generated code calls resource(url). The mime type, file name
     * and control name are set only when non-blank.
     */
    protected void processRequestMultipart(final MethodSpec.Builder method) {
        var whenRequest = scenario.getWhen();
        if (whenRequest.getMultipart() != null) {
            if (whenRequest.getMultipart().hasFiles()) {
                var multipart = whenRequest.getMultipart();
                var files     = multipart.getFiles();
                for (var file : files) {
                    method.addComment("Add Multiple");
                    var cb = CodeBlock.builder();
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(file.getContent())) {
                        cb.add("new $T($S.getBytes($T.UTF_8))", Restassured.MultiPartSpecBuilder, file.getContent(), StandardCharsets.class);
                    } else {
                        cb.add("new $T(resource($S))", Restassured.MultiPartSpecBuilder, file.getUrl());
                    }
                    if (StringUtils.isNotBlank(file.getMimeType())) {
                        cb.add(".mimeType($S)", file.getMimeType());
                    }
                    if (StringUtils.isNotBlank(file.getFileName())) {
                        cb.add(".fileName($S)", file.getFileName());
                    }
                    if (StringUtils.isNotBlank(file.getControlName())) {
                        cb.add(".controlName($S)", file.getControlName());
                    }
                    cb.add(".build()");
                    method.addStatement("request.multiPart($L)", cb.build());
                }
            }
        }
    }

    /**
     * Names are emitted as string literals and values as code expressions, so a value can be
     * computed when the test runs.
     */
    protected void processRequestHeader(final MethodSpec.Builder method) {
        var whenRequest = scenario.getWhen();
        var headers     = whenRequest.getHeaders();
        if (headers != null) {
            if (headers.hasEntries()) {
                headers.entries().forEach(hv -> method.addStatement("request.header($S, $L)", hv.name(), hv.code().build()));

            }
        }
    }

    protected void processRequestCookies(final MethodSpec.Builder method) {
        var whenRequest = scenario.getWhen();
        var cookies     = whenRequest.getCookies();
        if (cookies != null) {
            if (cookies.hasEntries()) {
                cookies.entries().forEach(hv -> method.addStatement("request.cookie($S, $L)", hv.name(), hv.code().build()));
            }
        }
    }

    /**
     * Page and size are emitted as literals. Sorts are joined into one sort parameter: name desc
     * and id asc give "name,desc|id,asc". Queries become request params and paths become path
     * params.
     */
    protected void processRequestParameters(final MethodSpec.Builder method) {
        var whenRequest = scenario.getWhen();
        if (whenRequest.getPageable() != null) {
            var pageable = whenRequest.getPageable();
            if (pageable.page() != null) {
                method.addStatement("request.param($S, $L)", "page", pageable.page());
            }
            if (pageable.size() != null) {
                method.addStatement("request.param($S, $L)", "size", pageable.size());
            }
            if (pageable.hasSort()) {
                var sortString = pageable.sorts()
                        .stream()
                        .map(it -> it.field() + "," + (it.desc() ? "desc" : "asc"))
                        .collect(Collectors.joining("|"));
                method.addStatement("request.param($S, $S)", "sort", sortString);
            }
        }
        if (whenRequest.getQueries() != null && whenRequest.getQueries().hasEntries()) {
            whenRequest.getQueries().entries().forEach(it -> method.addStatement("request.param($S, $L)", it.name(), it.code().build()));
        }
        if (whenRequest.getPaths() != null && whenRequest.getPaths().hasEntries()) {
            whenRequest.getPaths().entries().forEach(it -> method.addStatement("request.pathParam($S, $L)", it.name(), it.code().build()));
        }
    }

    /**
     * Defaults to GET; subclasses return another RestAssured verb name, which is used as the
     * method called on the request spec.
     */
    protected String httpMethod() {
        return "get";
    }

    /**
     * Sends the request through RestAssured using the spec built above and declares the response
     * variable that the assertions read.
     */
    protected void processUrl(final MethodSpec.Builder method) {
        method.addStatement("final $T response = $T.given().spec(request).$L(path)", Restassured.Response, Restassured.RestAssured, httpMethod());
    }
}

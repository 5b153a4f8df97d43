// Stand-in for the maker's hope.kola.contract library, which can't be had: only the members this project calls.
package hope.kola.contract.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.javapoet.CodeBlock;

import hope.kola.contract.Feature;
import hope.kola.contract.Scenario;
import hope.kola.contract.api.ResponseBodyVerification;
import hope.kola.contract.api.ThenVerification;
import hope.kola.contract.api.WhenRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Finds every *.json suite under a folder, recursively and sorted by path, and reads each one with
 * Jackson: one feature object, or an array of them.
 */
public class FeatureFileScanner {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final File dir;

    public FeatureFileScanner(File dir) {
        this.dir = dir;
    }

    public List<TestSuiteMetadata> findAll() {
        Path root = dir.toPath().toAbsolutePath();
        List<TestSuiteMetadata> suites = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                String rel = root.relativize(file.getParent()).toString();
                String pkg = rel.isEmpty() ? null : rel.replace(File.separatorChar, '.');
                suites.add(new TestSuiteMetadata(file, pkg, list(MAPPER.readTree(file.toFile()), FeatureFileScanner::feature)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("fail to read kola suites under " + root, e);
        }
        return suites;
    }

    static Feature feature(JsonNode n) {
        JsonNode tags = n.path("tags");
        return new Feature(text(n, "name"), text(n, "description"),
                n.hasNonNull("priority") ? n.get("priority").intValue() : null,
                n.path("ignore").asBoolean(), n.path("inProgress").asBoolean(),
                new Feature.Tags(list(tags.path("active"), JsonNode::asText), list(tags.path("ignore"), JsonNode::asText)),
                n.hasNonNull("background") ? scenario(n.get("background")) : null,
                list(n.path("scenarios"), FeatureFileScanner::scenario));
    }

    static Scenario scenario(JsonNode n) {
        return new Scenario(text(n, "name"),
                n.hasNonNull("when") ? when(n.get("when")) : null,
                n.hasNonNull("then") ? then(n.get("then")) : null);
    }

    static WhenRequest when(JsonNode n) {
        JsonNode json = n.path("json");
        JsonNode pageable = n.get("pageable");
        return new WhenRequest(text(n, "service"), text(n, "method"),
                entries(n.path("headers")), entries(n.path("cookies")), entries(n.path("queries")), entries(n.path("paths")),
                pageable == null ? null : new WhenRequest.Pageable(
                        pageable.hasNonNull("page") ? pageable.get("page").intValue() : null,
                        pageable.hasNonNull("size") ? pageable.get("size").intValue() : null,
                        list(pageable.path("sort"), s -> new WhenRequest.Sort(text(s, "field"), s.path("desc").asBoolean()))),
                json.isMissingNode() || json.isNull() ? null : json.isTextual() ? json.asText() : json.toString(),
                new WhenRequest.Body(fields(n.path("body"), e -> new WhenRequest.BodyValue(e.getKey(), literal(e.getValue())))),
                new WhenRequest.Multipart(list(n.path("multipart"), f -> new WhenRequest.Part(text(f, "content"),
                        text(f, "url"), text(f, "mimeType"), text(f, "fileName"), text(f, "controlName")))));
    }

    static ThenVerification then(JsonNode n) {
        return new ThenVerification(n.hasNonNull("status") ? n.get("status").intValue() : null,
                n.hasNonNull("expectSuccess") ? n.get("expectSuccess").asBoolean() : null,
                assertEntries(n.path("headers")), assertEntries(n.path("cookies")),
                fields(n.path("body"), e -> new ResponseBodyVerification(e.getKey(), literal(e.getValue()))));
    }

    static WhenRequest.Entries entries(JsonNode n) {
        return new WhenRequest.Entries(fields(n, e -> new WhenRequest.Entry(e.getKey(), literal(e.getValue()))));
    }

    static ThenVerification.AssertEntries assertEntries(JsonNode n) {
        return new ThenVerification.AssertEntries(fields(n, e -> new ThenVerification.AssertEntry(e.getKey(),
                e.getValue().isNull() ? null
                        : new ThenVerification.StringAssert(CodeBlock.builder().add("isEqualTo($S)", e.getValue().asText())))));
    }

    /** The Java literal of a JSON value; an object or array becomes the string of its JSON text. */
    static CodeBlock.Builder literal(JsonNode v) {
        if (v.isNull()) {
            return CodeBlock.builder().add("null");
        } else if (v.isLong() || v.isBigInteger()) {
            return CodeBlock.builder().add("$LL", v.asText());
        } else if (v.isNumber() || v.isBoolean()) {
            return CodeBlock.builder().add("$L", v.asText());
        }
        return CodeBlock.builder().add("$S", v.isTextual() ? v.asText() : v.toString());
    }

    static String text(JsonNode n, String key) {
        return n.hasNonNull(key) ? n.get(key).asText() : null;
    }

    /** The elements of an array, or the node itself when it is a single object; none when missing. */
    static <T> List<T> list(JsonNode n, Function<JsonNode, T> f) {
        List<T> out = new ArrayList<>();
        if (n.isArray()) {
            n.forEach(it -> out.add(f.apply(it)));
        } else if (!n.isMissingNode() && !n.isNull()) {
            out.add(f.apply(n));
        }
        return out;
    }

    static <T> List<T> fields(JsonNode n, Function<Map.Entry<String, JsonNode>, T> f) {
        List<T> out = new ArrayList<>();
        n.properties().forEach(e -> out.add(f.apply(e)));
        return out;
    }
}

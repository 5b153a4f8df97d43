/*
 * Test helper for runs of Main on a private copy of the example project. The constructor copies
 * `example/` into a given directory and rewrites project.json to point there. `edit`, `read`,
 * `json` and `exists` all resolve file names against that copy.
 */
package hope.proto.wire;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A fresh copy of example/ whose project JSON points builder.dir at the copy; run() starts Main as the
 * build plugin does, with the example's compiled protos on the test classpath.
 */
final class ExampleProject {
    /**
     * `edit` writes back through this mapper without pretty printing, so edited files lose their
     * original layout.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    final Path dir;

    ExampleProject(final Path parent) throws IOException {
        // Absolute, so the paths written into project.json do not depend on the working directory.
        dir = parent.resolve("example").toAbsolutePath();
        // Relative to the working directory, so these tests have to start from the project root.
        final Path source = Paths.get("example");
        try (Stream<Path> files = Files.walk(source)) {
            // `Files.walk` yields a directory before its contents, so each parent exists before
            // files are copied into it.
            for (Path from : (Iterable<Path>) files::iterator) {
                // Resolving the relative part as a String avoids `Path.resolve(Path)` rejecting a
                // path from another file system provider.
                final Path to = dir.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // Fails if the target exists, so the parent directory has to be fresh for each
                    // copy.
                    Files.copy(from, to);
                }
            }
        }
        // project.json must hold an object under `builder`, or this cast fails.
        edit("project.json", project -> ((ObjectNode) project.get("builder"))
                .put("dir", dir.toString())
                .put("buildDir", dir.resolve("build").toString()));
    }

    ExampleProject edit(final String file, final Consumer<ObjectNode> change) throws IOException {
        final ObjectNode node = (ObjectNode) json(file);
        change.accept(node);
        Files.writeString(dir.resolve(file), MAPPER.writeValueAsString(node));
        return this;
    }

    void run(final String... flags) {
        // Slot 0 holds the project pointer; the caller's flags follow in the order given.
        final String[] args = new String[flags.length + 1];
        args[0] = "-Dinput.args=" + dir.resolve("project.json");
        System.arraycopy(flags, 0, args, 1, flags.length);
        // Main runs in this JVM, so its exceptions reach the caller, which the failure tests catch
        // with `assertThrows`.
        Main.main(args);
    }

    String read(final String file) {
        try {
            return Files.readString(dir.resolve(file));
        } catch (IOException e) {
            // Unchecked, so `read` can be called inside assertions and lambdas without a throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }

    JsonNode json(final String file) throws IOException {
        return MAPPER.readTree(read(file));
    }

    boolean exists(final String file) {
        return Files.exists(dir.resolve(file));
    }
}

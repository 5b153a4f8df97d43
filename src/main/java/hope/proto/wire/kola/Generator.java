/*
 * Turns Kola test suites found under src/test/resources/kola into Java test sources. start() scans
 * that directory and passes each suite to a SuiteBuilder. It then empties src/kolaTest/java and
 * writes every contract tester held by ContractTesterCollector there through Poet. Whatever the
 * scan finds, it finally creates a JUnit 5 properties file when the project has none. All paths
 * are resolved from the project builder's directory.
 */
package hope.proto.wire.kola;

import com.squareup.javapoet.ClassName;

import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectBuilder;
import hope.kola.contract.file.FeatureFileScanner;
import hope.kola.contract.file.TestSuiteMetadata;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.kola.poe.SuiteBuilder;
import hope.proto.wire.kola.poe.collector.ContractTesterCollector;
import hope.proto.wire.kola.poe.collector.ContractTypeBuilder;
import hope.proto.wire.poet.Poet;
import hope.proto.wire.utils.Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * let's generate source now!
 */
public final class Generator {
    static final Logger logger = LoggerFactory.getLogger(Generator.class);
    static final String junit5Order = """
            # ClassOrderer$OrderAnnotation sorts classes based on their @Order annotation
            junit.jupiter.testclass.order.default=org.junit.jupiter.api.ClassOrderer$OrderAnnotation
            """;
    final Project project = Project.getInstance();
    final Path kolaPath;
    final File kolaDir;

    public Generator() {
        ProjectBuilder projectBuilder = project.getBuilder();
        kolaPath = Paths.get(projectBuilder.getDir(), "src", "test", "resources", "kola").toAbsolutePath();
        kolaDir = kolaPath.toFile();
    }

    /**
     * Removes everything inside file, depth first, but keeps file itself; file must be an existing
     * directory, because listFiles returns null otherwise.
     */
    public static void deleteDirectory(File file) {
        for (File sub : file.listFiles()) {
            if (sub.isDirectory()) {
                deleteDirectory(sub);
            }
            sub.delete();
        }
    }

    public void start() {
        if (kolaDir.exists() && kolaDir.isDirectory()) {
            FeatureFileScanner scanner = new FeatureFileScanner(kolaDir);
            List<TestSuiteMetadata> features = scanner.findAll();
            // When no suites are found, nothing is built and the output directory is left
            // untouched.
            if (features == null || features.isEmpty()) {

            } else {
                for (TestSuiteMetadata suite : features) {
                    handle(suite);
                }
                // Prepared only after every suite is handled, so the old generated files are
                // removed just before write runs.
                Path path = kolaTestOutputDir(project);
                write(path);
            }
        } else {
            logger.warn("No Kola test resources under " + kolaDir.getAbsolutePath());
        }
        // Runs on every path through start(), including when the kola directory is missing.
        checkJ5Config(project);
    }

    /**
     * Writes each collected tester into path under its own package name; a null or empty
     * collection writes nothing.
     */
    void write(final Path path) {
        Map<ClassName, ContractTypeBuilder> testers = ContractTesterCollector.INSTANCE.getTests();
        if (testers != null && !testers.isEmpty()) {
            testers.forEach(
                    (clz, builder) ->
                            Poet.tryBestWrite(path, clz.packageName(), builder.builder())
            );
        }
    }

    /**
     * Never overwrites an existing file; any failure is logged, not thrown, so generation
     * continues.
     */
    private void checkJ5Config(final Project project) {
        try {
            Path j5Config = Paths.get(project.getBuilder().getDir(), "src", "test", "resources", "junit-platform.properties");
            File file = j5Config.toFile();
            if (!file.exists()) {
                Files.write(j5Config, junit5Order.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable throwable) {
            logger.warn("fail check junit-platform.properties", throwable);
        }
    }

    /**
     * A missing directory is created and an existing one is emptied; a non-directory at that path
     * stops generation with a WireException.
     */
    private Path kolaTestOutputDir(final Project project) {
        Path outputDir = Paths.get(project.getBuilder().getDir(), "src", "kolaTest", "java");
        if (Helper.isDebugEnable(logger)) {
            logger.warn("PREPARE_KOLA_TEST_DIR {}", outputDir.toAbsolutePath());
        }
        File file = outputDir.toFile();
        if (!file.exists()) {
            file.mkdirs();
        } else if (!file.isDirectory()) {
            throw new WireException("out put directory exist while not a directory it is a file or others " + file);
        } else {
            deleteDirectory(file);
            // Do kola test file pre cleaning
        }
        if (Helper.isDebugEnable(logger)) {
            logger.debug("KOLA_TESTER_OUTPUT_DIRECTORY_PREPARE_DONE {}", outputDir);
        }
        return outputDir;
    }

    /**
     * Each suite gets its own SuiteBuilder, which is built immediately.
     */
    void handle(final TestSuiteMetadata featureMetadata) {
        SuiteBuilder suiteBuilder = new SuiteBuilder(featureMetadata);
        suiteBuilder.build();
    }
}

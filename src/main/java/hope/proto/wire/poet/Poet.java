/*
 * Runs one code-generation pass over every scanned collector. It runs the collector callbacks,
 * counts models and APIs, and lints them, stopping before any output is touched if lint fails. It
 * then clears and refills the generated source directory, writes dictionary, error, authority and
 * project JSON files into resources, and finally runs swagger versioning and, optionally, the kola
 * generator. The enum singleton shares one ObjectMapper and six counters across these steps. The
 * counters are reset at the start of write() and read later by saveLint.
 */
package hope.proto.wire.poet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;

import hope.common.meta.constant.AbstractConstant;
import hope.common.meta.constant.authority.DomainAuthority;
import hope.common.meta.constant.dictionary.Dictionary;
import hope.common.meta.constant.dictionary.DomainDictionary;
import hope.common.meta.constant.error.DomainError;
import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectStatus;
import hope.common.meta.project.ProjectViewBuilder;
import hope.common.service.persistence.PersistenceContext;
import hope.proto.wire.Context;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.guardian.Manager;
import hope.proto.wire.kola.Generator;
import hope.proto.wire.lint.LintEngine;
import hope.proto.wire.lint.LintReport;
import hope.proto.wire.lint.LintViolation;
import hope.proto.wire.plugin.PoetExtensionPlugin;
import hope.proto.wire.poet.api.ApiCollectorBuilder;
import hope.proto.wire.poet.writer.EntityWriter;
import hope.proto.wire.poet.writer.EnumWriter;
import hope.proto.wire.poet.writer.PojoWriter;
import hope.proto.wire.poet.writer.ServiceWriter;
import hope.proto.wire.poet.writer.utils.PersistenceJsonHelper;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.CollectorCallback;
import hope.proto.wire.scanner.CollectorManager;
import hope.proto.wire.scanner.MetaRuntime;
import hope.proto.wire.scanner.context.ContextKey;
import hope.proto.wire.scanner.context.RpcContext;
import hope.proto.wire.swagger.SwaggerRunTime;
import hope.proto.wire.swagger.VersionManager;
import hope.proto.wire.utils.Helper;
import hope.proto.wire.validation.Violation;

import io.swagger.v3.oas.models.OpenAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single shared instance, so the counters and mapper below are the same objects for every call to
 * write().
 */
public enum Poet implements Constant {
    INSTANCE;
    final static Logger logger = LoggerFactory.getLogger(Poet.class);

    /**
     * Used twice: as the only .gitignore entry when wire sources are not ignored, and as the file
     * name of the generated readme in src/main.
     */
    final static String IGNORE = "README_wire.md";

    /**
     * .gitignore content used when wire sources are ignored; besides the readme it also lists the
     * wire/ directory.
     */
    final static String IGNORE_WITH_WIRE =
            "README_wire.md\n\n######################\n# wire\n######################\nwire/\n\n";

    /**
     * Leading part of every generated readme. It opens a shell code fence that is left open here
     * and closed by README_FULL or buildReadme.
     */
    final static String README_HEADER = "## Wire\n\n"
            + "Detail please refer to the wire plugin official document.\n\n"
            + "**wire** package will not be committed to the git as this is auto generated package.\n\n"
            + "## Tips\n\n" +
            "```shell\n"
            + "\nWINDOW: .\\gradlew.bat\nMAC:    sh gradlew\n\n----\n\n";

    /**
     * Readme for a build with no parent builder, so the Gradle commands carry no project prefix.
     */
    final static String README_FULL = new StringBuilder()
            .append(README_HEADER)
            .append("\n\n#run it as standalone task\n.\\gradlew.bat clean wire -x test -x wireTest")
            .append("\n#run it as part of build task\n.\\gradlew.bat clean build  -x test\n\n").append("```").toString();

    final Project project = Project.getInstance();

    final SwaggerRunTime swaggerRunTime = SwaggerRunTime.INSTANCE;

    /**
     * Serializes all JSON outputs of this class; its inclusion rule is set once in the
     * constructor.
     */
    final ObjectMapper mapper = new ObjectMapper();

    /**
     * Per-run totals summed over all collectors in write() and passed to the lint report. Each one
     * is reset to zero at the start of every run.
     */
    final AtomicInteger pojoSum = new AtomicInteger(0);
    final AtomicInteger entitySum = new AtomicInteger(0);
    final AtomicInteger enumSum = new AtomicInteger(0);
    final AtomicInteger errSum = new AtomicInteger(0);
    final AtomicInteger svcSum = new AtomicInteger(0);
    final AtomicInteger apiSum = new AtomicInteger(0);

    /**
     * The second setSerializationInclusion call replaces the first in Jackson, so NON_EMPTY is the
     * rule in effect. It omits nulls as well as empty strings, collections and maps.
     */
    Poet() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    /**
     * Deletes everything beneath the directory but keeps the directory itself, recursing first so
     * each subdirectory is emptied before its own delete. Callers must pass an existing directory,
     * because listFiles returns null for anything else.
     */
    public static void deleteDirectory(File file) {
        for (File sub : file.listFiles()) {
            if (sub.isDirectory()) {
                deleteDirectory(sub);
            }
            sub.delete();
        }
    }

    public static void tryBestWrite(final Path outputDir,
                                    final String pkgName,
                                    TypeSpec.Builder builder) {
        final TypeSpec ts = builder.build();
        JavaFile.Builder javaFileBuilder = JavaFile.builder(pkgName, ts);
        javaFileBuilder.addFileComment("@formatter:off");
        JavaFile javaFile = javaFileBuilder.build();
        try {
            if (Helper.isDebugEnable(logger)) {
                logger.debug("WRITE_TO {},{}", outputDir, pkgName);
            }
            javaFile.writeTo(outputDir);
        } catch (IOException e) {
            logger.error("FAIL_WRITE_JAVA_FILE {}", ts.name, e);
            throw new WireException(e);
        }
    }

    public void write() {

        final CollectorManager cm = CollectorManager.INSTANCE;
        // Resets the counters so that a second run in the same JVM does not add to the previous
        // totals.
        Stream.of(pojoSum, entitySum, enumSum, errSum, svcSum, apiSum).forEach(sum -> sum.set(0));

        if (Helper.isDebugEnable(logger)) {
            logger.debug("\n\n\nTRY_PROCESS_PROTO_FILES\n{}\n\n", String.join("\n\t", cm.collectors().keySet()));
            logger.debug("Has poet extension {}", PoetExtensionPlugin.INSTANCE.hasEnricher());
        }

        final EnumWriter enumWriter = new EnumWriter();
        final PojoWriter pojoWriter = new PojoWriter();
        final EntityWriter entityWriter = new EntityWriter();
        final ServiceWriter serviceWriter = new ServiceWriter();

        // Every later pass iterates this same map, so callbacks, linting, writers and file output
        // all see the collectors in one consistent order.
        final Map<String, Collector> sortedCollectors = Helper.sortMe(cm.collectors());

        // Collector callbacks append to this list. It is only logged as a warning later and never
        // stops the run.
        List<Violation> violations = new ArrayList<>();

        // Callbacks run before counting and linting. Throwable is caught, so one failing callback,
        // even with an Error, is logged and the remaining callbacks still run.
        sortedCollectors.forEach((s, collector) -> {
            List<CollectorCallback> callbacks = collector.getCollectorCallbackList();
            if (callbacks != null && !callbacks.isEmpty()) {
                for (CollectorCallback callback : callbacks) {
                    try {
                        callback.callback(collector, violations);
                    } catch (Throwable throwable) {
                        logger.warn("Collector callback fail", throwable);
                    }
                }
            }
        });

        // Tallies per collector. svcSum adds the number of RPC entries and apiSum adds the sum of
        // their sizes; for example, two entries of size 3 and 4 add 2 to svcSum and 7 to apiSum.
        sortedCollectors.forEach((s, collector) -> {
            pojoSum.addAndGet(collector.getPojoContext().size());
            Map<ContextKey, RpcContext.Rpc> rpc = collector.getRpcContext().allRpc();
            svcSum.addAndGet(rpc.size());
            apiSum.addAndGet(rpc.values().stream()
                    .map(it -> it.size())
                    .reduce(0, (a, b) -> a + b)
            );
            entitySum.addAndGet(collector.getEntityContext().size());
            enumSum.addAndGet(collector.getEnumContext().constantSize());
            errSum.addAndGet(collector.getEnumContext().errorSize());
        });

        if (!violations.isEmpty()) {
            logger.warn("VIOLATIONS {}", violations);
        }

        LintEngine lintEngine = LintEngine.INSTANCE;
        // The lint engine is a shared singleton that accumulates violations across every collector
        // before passed() and getViolations() are read.
        sortedCollectors.forEach((s, collector) -> lintEngine.lint(collector));

        List<LintViolation> lintViolations = lintEngine.getViolations();

        // The report is saved before the pass check, so a failing build still leaves report.html
        // and report.json to inspect.
        saveLint(lintViolations);

        // Failing lint throws before any writer runs and before wireOutputDir clears
        // src/main/wire, so the previously generated sources stay in place.
        if (!lintEngine.passed()) {
            throw new WireException(
                    "fail lint check, please check lint report: " + Paths.get(
                            project.getBuilder().getDir(),
                            "build",
                            "reports",
                            "api-lint",
                            "report.html"
                    )
            );
        }

        // Lint passed but reported violations: the build continues with only a warning pointing at
        // the same report path.
        if (!lintViolations.isEmpty()) {
            logger.warn("Api lint warning [" + lintViolations.size() + "] report: " + Paths.get(
                    project.getBuilder().getDir(),
                    "build",
                    "reports",
                    "api-lint",
                    "report.html"
            ));
        }

        // The writers only fill the collectors' in-memory builder maps; nothing reaches disk until
        // the output directory has been prepared below.
        sortedCollectors.forEach((s, collector) -> {
            enumWriter.process(collector);
            pojoWriter.process(collector);
            entityWriter.process(collector);
            serviceWriter.process(collector);
        });

        // Runs after all writers have filled their builders and before the output directory is
        // cleared.
        Manager.INSTANCE.check();

        // Empties src/main/wire and rewrites .gitignore and the readme. Everything generated from
        // here on lands in the freshly cleared directory.
        final Path outputDir = wireOutputDir(project);

        sortedCollectors.forEach((s, collector) -> {
            collector.getBeanBuilderMap().forEach((clz, builder) -> {
                // A builder is written when force-overwrite is set or when
                // Helper.shouldOverWriteSafeCheck allows it for that class; otherwise the class is
                // skipped without any message.
                if (Context.INSTANCE.isForceOverwrite() || Helper.shouldOverWriteSafeCheck(
                        collector,
                        outputDir,
                        clz
                )) {
                    tryBestWrite(outputDir, clz.packageName(), builder);
                }
            });
            collector.getEnumBuilderMap().forEach((clz, builder) -> {
                if (Context.INSTANCE.isForceOverwrite() || Helper.shouldOverWriteSafeCheck(
                        collector,
                        outputDir,
                        clz
                )) {
                    tryBestWrite(outputDir, clz.packageName(), builder);
                }
            });
            // Persistence output is optional per collector and is only produced when the collector
            // has a persistence context.
            final PersistenceContext persistenceContext = collector.getPersistenceContext();
            if (persistenceContext != null) {
                processDomain(persistenceContext);
            }
        });

        // Runs once, after all collectors are processed, because it needs the complete
        // dictionaries and errors. It throws on duplicated error codes, which stops the run before
        // the API classes are written.
        flushConstants();

        final ApiCollectorBuilder api = ApiCollectorBuilder.getInstance();

        // Configured OpenAPI info is merged into both the API collector and the swagger runtime,
        // so the generated API classes and the swagger output start from the same document.
        if (Context.INSTANCE.hasOpenApiInfo()) {
            final List<OpenAPI> mergedApi = Collections.singletonList(Context.INSTANCE.getWireMeta().getApi());
            api.mergerApi(mergedApi);
            swaggerRunTime.mergerApi(mergedApi);
        }

        // The API collector class and the module class below are both written into the API bean
        // package under src/main/wire.
        TypeSpec.Builder apiBuilder = api.getFullApiCollectorBuilder();
        final String apiPkgName = api.getBeanPkg();

        addTypeSpecTrivialStuff(apiBuilder);

        tryBestWrite(outputDir, apiPkgName, apiBuilder);

        TypeSpec.Builder moduleBuilder = api.getApiModuleBuilder();

        addTypeSpecTrivialStuff(moduleBuilder);

        tryBestWrite(
                outputDir,
                apiPkgName,
                moduleBuilder
        );

        // Registers the generated module class by its canonical name in the service-loader file.
        generateServiceLocator(project, api.getModuleCN().canonicalName());

        // The module test builder gets the same common additions but is written to
        // src/wireTest/java rather than the wire directory.
        addTypeSpecTrivialStuff(api.getApiModuleTestBuilder());

        generateModuleGuardian(project, apiPkgName, api.getApiModuleTestBuilder());

        // Swagger failures are swallowed inside processOpenApiSwagger, so the project metadata and
        // kola steps still run.
        processOpenApiSwagger();

        generateProjectMetaDataInfo(project);

        // The kola generator runs last, only when its flag is set; otherwise a warning records
        // that it was skipped.
        if (Context.INSTANCE.getGenerateKola()) {
            logger.warn("kola generator begin");
            new Generator().start();
        } else {
            logger.warn("kola flag is false not trigger");
        }

    }

    /**
     * Catches Throwable and only logs it, so a failure in swagger version processing never fails
     * the build.
     */
    private void processOpenApiSwagger() {
        try {
            VersionManager.INSTANCE.process();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            logger.error("fail handle the swagger process", throwable);
        }
    }

    private void flushConstants() {
        final MetaRuntime meta = MetaRuntime.INSTANCE;

        // One timestamp is shared by all three domain containers, so their lastBuildTime values
        // match.
        final String now = Helper.now();

        meta.getDomainDictionaries()
                .setDomain(project.getDomain())
                .setVersion(project.getArtifact().getVersion())
                .setLastBuildTime(now);

        meta.getDomainErrors()
                .setDomain(project.getDomain())
                .setVersion(project.getArtifact().getVersion())
                .setLastBuildTime(now);

        meta.getDomainAuthorities()
                .setDomain(project.getDomain())
                .setVersion(project.getArtifact().getVersion())
                .setLastBuildTime(now);

        // Each JSON file is written twice: once at the resources root and once in a subdirectory
        // named after the application.
        final Path dictionaryPath = Paths
                .get(project.getBuilder().getDir(), "src", "main", "resources", "hope-domain-dictionaries.json")
                .toAbsolutePath();

        final Path appDictionaryPath = Paths
                .get(project.getBuilder().getDir(),
                        "src",
                        "main",
                        "resources",
                        project.getApplication(),
                        "hope-domain-dictionaries.json")
                .toAbsolutePath();

        final Path errorPath = Paths
                .get(project.getBuilder().getDir(), "src", "main", "resources", "hope-domain-errors.json")
                .toAbsolutePath();

        final Path appErrorPath = Paths
                .get(project.getBuilder().getDir(),
                        "src",
                        "main",
                        "resources",
                        project.getApplication(),
                        "hope-domain-errors.json")
                .toAbsolutePath();

        final Path authorityPath = Paths
                .get(project.getBuilder().getDir(), "src", "main", "resources", "hope-domain-authorities.json")
                .toAbsolutePath();

        final Path appAuthorityPath = Paths
                .get(project.getBuilder().getDir(),
                        "src",
                        "main",
                        "resources",
                        project.getApplication(),
                        "hope-domain-authorities.json")
                .toAbsolutePath();

        // the dictionary backing the authority enum is moved over to the domain authorities
        if (meta.getAuthorityEnumClass() != null) {
            // Finds the first dictionary whose Java class equals the authority enum class and
            // copies its metadata into the domain authorities. Its items are mapped title to name,
            // description to expression, and description2 to description.
            DomainDictionary dictionary = meta.getDomainDictionaries();
            List<Dictionary> all = dictionary.getDictionaries();
            Iterator<Dictionary> iterator = all.iterator();
            Dictionary next;
            while (iterator.hasNext()) {
                next = iterator.next();
                if (meta.getAuthorityEnumClass().equals(next.getJavaClass())) {
                    DomainAuthority domainAuthority = meta.getDomainAuthorities();
                    domainAuthority
                            .setJavaClass(next.getJavaClass())
                            .setDescription(next.getDescription())
                            .setDeprecated(next.isDeprecated())
                            .setDomain(project.getDomain())
                            .setVersion(project.getArtifact().getVersion())
                            .setLastBuildTime(now)
                            .setName(next.getName());

                    next.getItems().forEach(item -> {
                        domainAuthority.addItem(
                                new hope.common.meta.constant.authority.Item()
                                        .setName(item.getTitle())
                                        .setExpression(item.getDescription())
                                        .setDeprecated(item.isDeprecated())
                                        .setCode(item.getCode())
                                        .setDescription(item.getDescription2())
                        );
                    });
                    // Removing through the iterator avoids a ConcurrentModificationException. It
                    // keeps the authority enum from also appearing in the dictionaries JSON; break
                    // stops after the first match.
                    iterator.remove();
                    break;
                }
            }
        }

        // Groups every error item by code across all error enums, so a code reused anywhere ends
        // up in one list.
        Map<Integer, List<hope.common.meta.constant.error.Item>> errorMap = new HashMap<>();

        meta.getDomainErrors().getErrors().forEach(it -> {
            it.getItems().forEach(item -> {
                errorMap.computeIfAbsent(item.getCode(), k -> new ArrayList<>()).add(item);
            });
        });

        // Each code with more than one item logs one error and adds one to the count. For example,
        // code 1001 used in two enums gives one log line and a count of 1, and the throw below
        // fires before any JSON file is written.
        AtomicInteger count = new AtomicInteger();
        errorMap.entrySet().stream().filter(it -> it.getValue().size() > 1)
                .forEach(it -> {
                    logger.error("DUPLICATED_ERROR_CODE {}", it.getKey() + " ITEMS: " + it.getValue());
                    count.getAndIncrement();
                });

        if (count.get() > 0) {
            throw new WireException("DUPLICATED_ERROR_CODE_COUNT " + count.get());
        }

        try {
            DomainDictionary dd = meta.getDomainDictionaries();

            // Dictionaries are sorted by name to keep the JSON order stable; the sort is wrapped
            // in Helper.safeCall.
            if (dd.getDictionaries() != null && !dd.getDictionaries().isEmpty()) {
                Helper.safeCall(() -> {
                    dd.getDictionaries().sort(Comparator.comparing(AbstractConstant::getName));
                });
            }

            // The same serialized string goes to both the root and the application path, so the
            // two copies are identical.
            String dictionaryJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(dd);
            _safeWrite(dictionaryPath, dictionaryJson);
            _safeWrite(appDictionaryPath, dictionaryJson);

            DomainError de = meta.getDomainErrors();
            if (de.getErrors() != null && !de.getErrors().isEmpty()) {
                Helper.safeCall(() -> {
                    de.getErrors().sort(Comparator.comparing(AbstractConstant::getName));
                });
            }

            String errorJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(de);
            _safeWrite(errorPath, errorJson);
            _safeWrite(appErrorPath, errorJson);

            String authorityJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(meta.getDomainAuthorities());
            _safeWrite(authorityPath, authorityJson);
            _safeWrite(appAuthorityPath, authorityJson);

        } catch (Throwable throwable) {
            throw new WireException("fail generate the projects enum meta data", throwable);
        }
    }

    private void processDomain(PersistenceContext persistenceContext) {
        PersistenceJsonHelper.write(persistenceContext);
    }

    /**
     * The target is outside src/main/wire, so wireOutputDir's cleanup never deletes this test
     * class; it is simply overwritten on each run.
     */
    private void generateModuleGuardian(final Project project,
                                        final String pkgName,
                                        final TypeSpec.Builder builder) {
        final Path path = Paths.get(
                project.getBuilder().getDir(), "src", "wireTest", "java");
        tryBestWrite(path, pkgName, builder);
    }

    private void generateProjectMetaDataInfo(final Project project) {
        try {
            Path appMetaPath = Paths.get(project.getBuilder().getDir(),
                    "src",
                    "main",
                    "resources",
                    project.getApplication(),
                    "hope-project-meta.json");
            // Builds a view of the project with the builder, wire, stub and compiler parts erased,
            // and serializes that view instead of the full project.
            Project projectView = ProjectViewBuilder.builder(project)
                    .eraseBuilder()
                    .eraseWire()
                    .eraseStub()
                    .eraseCompiler()
                    .build();

            ProjectStatus projectStatus = projectView.getStatus();

            // Status is created when missing, so the build timestamp always has a place to go.
            if (projectStatus == null) {
                projectStatus = new ProjectStatus();
                projectView.setStatus(projectStatus);
            }

            projectStatus.setLastBuildTimestamp(Helper.now());

            String projectStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(projectView);

            Path rootMetaPath = Paths.get(project.getBuilder().getDir(),
                    "src",
                    "main",
                    "resources",
                    "hope-project-meta.json");

            // Only JsonProcessingException is caught here; a WireException from _safeWrite
            // propagates unchanged.
            _safeWrite(appMetaPath, projectStr);
            _safeWrite(rootMetaPath, projectStr);

        } catch (JsonProcessingException e) {
            throw new WireException("fail generate the project json", e);
        }
    }

    private void generateServiceLocator(final Project project, final String className) {
        Path path = Paths.get(
                project.getBuilder().getDir(),
                "src",
                "main",
                "resources",
                "META-INF",
                "services",
                "hope.common.service.Module");
        // Creates the file and its parent directories when absent; the write then replaces its
        // whole content with this single class name.
        _createFile(path);
        _safeWrite(path, className);
    }

    /**
     * Overwrites src/main/.gitignore with one of the two ignore templates, chosen by the
     * ignore-wire-source flag. It then writes README_wire.md next to it.
     */
    private void littleInit(final Project project) {

        Path ignorePath = Paths.get(project.getBuilder().getDir(), "src", "main", ".gitignore");

        _createFile(ignorePath);

        if (Context.INSTANCE.isIgnoreWireSource()) {
            _safeWrite(ignorePath, IGNORE_WITH_WIRE);
        } else {
            _safeWrite(ignorePath, IGNORE);
        }

        ignorePath = Paths.get(project.getBuilder().getDir(), "src", "main", IGNORE);

        _safeWrite(ignorePath, buildReadme(project));
    }

    private void saveLint(List<LintViolation> lintViolations) {
        Path lintReport = Paths.get(
                project.getBuilder().getDir(),
                "build",
                "reports",
                "api-lint",
                "report.html");

        // "[]" is written when there are no violations or when converting them to JSON fails, so
        // report.json always holds a JSON array.
        String jsonReport = "[]";

        if (lintViolations != null && !lintViolations.isEmpty()) {
            try {
                jsonReport = LintViolation.toJson(lintViolations);
            } catch (Throwable e) {
                logger.warn("fail save lint to json", e);
            }
        }

        // The HTML report is always written, even with no violations, and it uses the counters
        // filled earlier in write().
        _safeWrite(lintReport, LintReport.generate(
                pojoSum.get(),
                svcSum.get(),
                apiSum.get(),
                entitySum.get(),
                enumSum.get(),
                errSum.get(),
                lintViolations,
                project));

        lintReport = Paths.get(
                project.getBuilder().getDir(),
                "build",
                "reports",
                "api-lint",
                "report.json");

        _safeWrite(lintReport, jsonReport);
    }

    /**
     * Creates missing parent directories, then writes the text with Files.writeString's default
     * options, which create the file or truncate an existing one. Any failure is logged and
     * rethrown as WireException.
     */
    private void _safeWrite(final Path path, final String content) {
        File file = path.toFile();
        try {
            if (!file.exists() && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            Files.writeString(path, content);

        } catch (Exception e) {
            logger.error("FAIL_WRITE_IGNORE_FILE {}", path, e);
            throw new WireException(e);
        }
    }

    /**
     * Only acts when the file is absent: it makes the parent directories and an empty file. A
     * false result from createNewFile is logged as a warning, and an IOException aborts with
     * WireException.
     */
    private void _createFile(final Path path) {
        File file = path.toFile();
        if (!file.exists()) {
            try {
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (!file.createNewFile()) {
                    logger.warn("FAIL_IGNORE_FILE {}", path);
                }
            } catch (IOException e) {
                logger.error("FAIL_CREATE_IGNORE_FILE {}", path, e);
                throw new WireException(e);
            }
        }
    }

    /**
     * Returns src/main/wire under the builder directory. A missing directory is created; an
     * existing non-directory throws; an existing directory has all its contents deleted. The
     * ignore file and readme are rewritten either way.
     */
    private Path wireOutputDir(final Project project) {
        final Path outputDir = Paths.get(project.getBuilder().getDir(), "src", "main", "wire");
        if (Helper.isDebugEnable(logger)) {
            logger.warn("PREPARE_OUT_PUT_DIR {}", outputDir.toAbsolutePath());
        }
        File file = outputDir.toFile();
        if (!file.exists()) {
            file.mkdirs();
        } else {
            if (!file.isDirectory()) {
                throw new WireException("out put directory exist while not a directory it is a file or others " + file);
            } else {
                deleteDirectory(file);
            }
        }
        if (Helper.isDebugEnable(logger)) {
            logger.debug("WIRE_OUT_PUT_DIRECTORY_PREPARE_DONE {}", outputDir);
        }

        littleInit(project);

        return outputDir;
    }

    /**
     * Inside a multi-project build the commands are prefixed with the project name. For a project
     * named order this gives ".\gradlew.bat order:clean wire -x test -x wireTest"; otherwise the
     * fixed README_FULL is returned.
     */
    private String buildReadme(final Project project) {
        if (project.getBuilder().getParent() != null) {
            return new StringBuilder()
                    .append(README_HEADER)
                    .append("\n\n#run it as standalone task\n" +
                            ".\\gradlew.bat " + project.getName() + ":clean wire -x test -x wireTest")
                    .append(
                            "\n\n"
                                    + "#run it as part of build task\n" +
                                    ".\\gradlew.bat " + project.getName() + ":clean build  -x test\n\n")
                    .append("```")
                    .toString();
        }

        return README_FULL;
    }

}

/*
 * Command-line entry point that loads and validates the project description and then runs the
 * package walker. It first puts the boolean flags into Context and reads the JSON file named by
 * input.args into the Project singleton. It then reads src/main/resources/hope-wire.json under the
 * builder directory, merges it into that same Project and stores it in Context. After checking the
 * domain, package name, module or name, and persistence, it either stops in wire debug mode or
 * starts PkgWalker. The flags and both files must be in place before the walk begins.
 */
package hope.proto.wire;

import hope.common.helper.CommandParser;
import hope.common.meta.artifact.Artifact;
import hope.common.meta.compile.WireContext;
import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectBuilder;
import hope.common.meta.project.ProjectPersistence;
import hope.common.meta.project.ProjectWire;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.scanner.PkgWalker;
import hope.proto.wire.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    /**
     * Substrings that may not appear anywhere in the package name; the name is lowered before
     * comparing.
     */
    protected static Set<String> reserved = Set.of("proto", "wire");
    static Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Reads the project JSON at path, parses it into a Project and installs it as the global
     * instance. It returns the raw text so main can echo it in debug mode. IO failures are logged
     * and rethrown unchecked, and a file that is empty or only whitespace is rejected before
     * parsing.
     */
    public static String readFrom(final String path) {
        String body;
        try {
            body = Files.readString(Paths.get(path));
        } catch (IOException  e) {
            logger.error("fail read  {}", path, e);
            throw new RuntimeException(e);
        }
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("the input argument file is empty please check carefully " + path);
        }

        Project project = JsonParser.INSTANCE.parser(body, Project.class);
        if (Helper.isDebugEnable(logger))
            logger.debug("Parsed : {},  Project {}", body, project.nicePrint());
        Project.setInstance(project);
        return body;
    }

    public static void main(String[] args) {
        Map<String, String> parsed = CommandParser.parser(args);
        boolean verbose = getBoolean("buildVerbose", parsed, false);
        if (verbose) {
            debug(args);
        }
        // The input path is looked up in the parsed arguments first, then as the input.args system
        // property, then as an environment variable; a blank value counts as missing at each step.
        String path = parsed.get("-Dinput.args");
        if (path == null || path.isBlank())
            path = System.getProperty("input.args");
        if (path == null || path.isBlank())
            path = System.getenv("input.args");
        if (path == null || path.isBlank()) {
            throw new WireException("please pass the argument json path to here as -Dinput.args=/tmp/dir/create.json");
        }

        // Flags are stored before any file is read, each resolved through getBoolean with false as
        // the default; the kola flag sets generateKola.
        Context.INSTANCE.setBuildVerbose(verbose);
        Context.INSTANCE.setGeneratedVersion(getBoolean("generatedVersion", parsed, false));
        Context.INSTANCE.setGeneratedTime(getBoolean("generatedTime", parsed, false));
        Context.INSTANCE.setIgnoreWireSource(getBoolean("ignoreWireSource", parsed, false));
        Context.INSTANCE.setForceOverwrite(getBoolean("forceOverwrite", parsed, false));
        Context.INSTANCE.setGenerateKola(getBoolean("kola", parsed, false));
        Context.INSTANCE.setSkipProtoCheck(getBoolean("skipProtoCheck", parsed, false));

        String projectConfigJsonBody = readFrom(path);
        Project project = Project.getInstance();
        if (Helper.isDebugEnable(logger))
            logger.debug("Project identify [1] {}", System.identityHashCode(project));
        // The wire, builder and artifact sections are all required; the builder's dir also locates
        // hope-wire.json below.
        ProjectWire pw = project.getWire();
        if (pw == null) {
            throw new WireException("project [wire logic] not defined");
        }
        ProjectBuilder pb = project.getBuilder();
        if (pb == null) {
            throw new WireException("project [build logic] not defined");
        }
        Artifact artifact = project.getArtifact();
        if (artifact == null) {
            throw new WireException("project [artifact logic] not defined");
        }

        // verify
        Path mPath = Paths.get(project.getBuilder().getDir(), "src", "main", "resources", "hope-wire.json");
        // The path is resolved against the builder directory, so dir /work/app gives
        // /work/app/src/main/resources/hope-wire.json, which must exist and be readable.
        File file = mPath.toFile();
        if (!file.exists() || !file.canRead())
            throw new WireException(
                    "All meta data move to @[resources/hope-wire.json] since the 2023-11-11 after 0.1.2-RELEASE, located: "
                            + mPath.toAbsolutePath());
        try {
            String hopeWireJsonBody = Files.readString(mPath);
            if (Helper.isDebugEnable(logger))
                logger.debug("[resources/hope-wire.json][3]: \n{}", hopeWireJsonBody);
            WireContext wireMeta = JsonParser.INSTANCE.parser(hopeWireJsonBody, WireContext.class);
            if (Helper.isDebugEnable(logger)) {
                logger.debug("Wire Meta[1]:\n {}", wireMeta);
                logger.debug("Project Original[1]:\n{}", project.nicePrint());
                logger.debug("Project identify [2] {}", System.identityHashCode(project));
            }
            // The merge runs before the validation below, so the domain, package and module checks
            // see values from either file.
            Helper.mergerMeta(project, wireMeta);
            if (Helper.isDebugEnable(logger)) {
                logger.debug("Project identify [3] {}", System.identityHashCode(project));
                logger.debug("Project Merged[2]:\n{}", project.nicePrint());
            }

            // fromProto is forced to false on this path, and the metadata is kept so
            // hasOpenApiInfo can inspect it later.
            Context.INSTANCE.setFromProto(false);
            Context.INSTANCE.setWireMeta(wireMeta);
        } catch (Throwable e) {
            throw new WireException("Fail read the [resources/hope-wire.json] " + mPath, e);
        }

        logger.debug("Project identify [4] {}", System.identityHashCode(project));
        if (Constant.INSTANCE.isEmpty(project.getDomain())) {
            throw new WireException("No domain set @[resources/hope-wire.json], this is mandatory, from "
                    + mPath.toAbsolutePath() + " " + project.nicePrint());
        }
        if (Constant.INSTANCE.isEmpty(project.getPackageName())) {
            throw new WireException(
                    "No package name found @[hope-wire.json], project must has a root package name other wise you will be doom from"
                            + mPath.toAbsolutePath());
        }

        // The name is trimmed before the checks, so a trailing space passes but a trailing dot is
        // rejected.
        String pkg = project.getPackageName().trim();
        if (pkg.endsWith(".")) {
            throw new WireException("packageName can not end with dot: [" + pkg + "]");
        }


        // Matching is a substring test on the lowered name, so com.example.Wireless fails because
        // it contains wire, and com.example.protocols fails on proto.
        String lowerPkg = pkg.toLowerCase();
        for (String rv : reserved) {
            if (lowerPkg.contains(rv)) {
                throw new WireException(reserved + " reserved keywords please do not contain any of them in your package name: [" + pkg + "]");
            }
        }


        // At least one of module and name is required; when module is empty, the name is copied
        // into it.
        if (Constant.INSTANCE.isEmpty(project.getModule()) && Constant.INSTANCE.isEmpty(project.getName())) {
            throw new WireException("No module|name specify @[hope-wire.json] from " + mPath.toAbsolutePath()
                    + " now " + project.nicePrint());
        }
        if (Constant.INSTANCE.isEmpty(project.getModule())) {
            logger.warn("No Module specified, we use the name as module");
            project.setModule(project.getName());
        }
        // A missing persistence section is replaced with ProjectPersistence.DEFAULT rather than
        // rejected.
        if (project.getPersistence() == null) {
            logger.warn("NO_PERSISTENCE_SPECIFIC_SO_WE_DEFAULT_IT");
            project.setPersistence(ProjectPersistence.DEFAULT);
        }
        if (verbose)
            logger.debug("Project Got:\n{}", Project.getInstance().nicePrint());


        // In wire debug mode the run ends after validation and logs the raw project JSON without
        // walking packages.
        if (project.getWire().isDebug()) {
            logger.warn("ALL_VERIFY_OK_SMOCK_PASSED, AS in debug mode, we skip further actions");
            logger.warn("config:  \n{}\n\n", projectConfigJsonBody);
            return;
        }
        new PkgWalker().walk();
        return;

    }

    /**
     * Checks -Dname in the parsed arguments, then the system property name, then the environment
     * variable name, and returns the first value equal to true or false, ignoring case. Any other
     * value keeps the search going: -DbuildVerbose=yes is skipped and the system property is tried
     * next. If nothing matches, defaultBoolean is returned.
     */
    final static boolean getBoolean(final String name, Map<String, String> parsed, final boolean defaultBoolean) {
        String got = parsed.get("-D" + name);
        if (got != null) {
            if ("true".equalsIgnoreCase(got))
                return true;
            if ("false".equalsIgnoreCase(got))
                return false;
        }

        got = System.getProperty(name);
        if (got != null) {
            if ("true".equalsIgnoreCase(got))
                return true;
            if ("false".equalsIgnoreCase(got))
                return false;
        }

        got = System.getenv(name);
        if (got != null) {
            if ("true".equalsIgnoreCase(got))
                return true;
            if ("false".equalsIgnoreCase(got))
                return false;
        }

        return defaultBoolean;
    }

    /**
     * Builds padded two-column lines for the arguments, environment and system properties on every
     * call, but logs the text only when debug logging is on.
     */
    protected static void debug(String[] args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            sb.append("\n\n---arguments--\n\n");
            sb.append(String.join("\n", args));
        } else {
            sb.append("\nno arguments passed by\n");
        }
        if (!System.getenv().isEmpty()) {
            sb.append("\n\n---env---\n\n");
            System.getenv().forEach((key, value) -> {
                sb.append(String.format("%-42s  %-96s\n", key, value));
            });
        }
        if (System.getProperties() != null) {
            sb.append("\n\n---Properties---\n\n");
            System.getProperties().forEach((key, value) -> {
                sb.append(String.format("%-42s  %-96s\n", key, value));
            });

        }
        if (logger.isDebugEnabled())
            logger.debug(sb.toString());
    }
}

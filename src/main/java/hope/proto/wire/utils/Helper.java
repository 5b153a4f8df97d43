/*
 * Static helpers for the code generator: they map proto Java packages to generated "wire"
 * packages, decide whether a generated class file must be rewritten, and merge project metadata
 * into the Project model. The rewrite decision runs shouldOverWriteSafeCheck, then
 * checkExistClassMeta, which locates the existing file with absoluteClzFileFromDir and reads its
 * recorded version with getProtoVersion. giveMeClassName uses judgePkg, while mergerMeta uses
 * judgePkg2 for the authority enum class. Several methods read or update shared singletons
 * (Project, MetaRuntime, Manager, Context), so their results depend on what was set on those
 * beforehand.
 */
package hope.proto.wire.utils;

import com.google.protobuf.UInt64Value;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import hope.common.adaptor.Empty;
import hope.common.meta.compile.WireContext;
import hope.common.meta.project.Project;
import hope.common.meta.project.ProjectAuthority;
import hope.common.meta.project.ProjectPersistence;
import hope.common.meta.project.ProjectStatus;
import hope.proto.swagger.JSONSchema;
import hope.proto.wire.Context;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.guardian.Manager;
import hope.proto.wire.poet.Constant;
import hope.proto.wire.poet.strategy.ClassNameStrategy;
import hope.proto.wire.proto.UnwrapHelper;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.MetaRuntime;
import hope.proto.wire.scanner.context.ProtoContext;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Helper {

    protected static final Logger logger = LoggerFactory.getLogger(Helper.class);

    /**
     * Marker type: a TypeName equal to this is treated by qualifyClz as "no class".
     */
    static final ClassName EMPTY = ClassName.get(Empty.class);

    /**
     * Captures the quoted value after pluginVersion = in a generated file; whitespace around '='
     * is allowed, but the value may not contain spaces or quotes.
     */
    static Pattern pattern = Pattern.compile("pluginVersion\\s*=\\s*\"([^\"\\s]+)\"");


    public static boolean qualifyClz(TypeName typeName) {
        return typeName != null && !EMPTY.equals(typeName);
    }

    public static boolean isEmpty(final String given){
        return given == null || given.isBlank();
    }

    public static boolean notEmpty(final String given){
        return given != null && !given.isBlank();
    }

    /**
     * Runs the task and discards any Throwable, including Errors, so the caller always continues.
     */
    public static void safeCall(Runnable runnable){
        try{
            runnable.run();
        }catch (Throwable e) {

        }
    }

    /**
     * Returns a TreeMap copy ordered by natural key order; null or empty input is returned as is,
     * and if the keys cannot be compared the ClassCastException is caught and the original map
     * comes back unsorted.
     */
    public static <K,V> Map<K,V> sortMe(final Map<K,V> old) {
        try{
            if(old == null || old.isEmpty()){
                return old;
            }
            // Raw TreeMap: the key type is not checked to be Comparable at compile time, which is
            // why the catch above is needed.
            return new TreeMap(old);
        }catch (Throwable e) {
            return old;
        }
    }

    /**
     * if required by blank & empty meta
     */
    public static boolean easyRequiredPick(final JSONSchema jsonSchema){
        // Counts as required when either flag reports a false value from UnwrapHelper, or when a
        // minimum length above zero is set; for example minLength 1 with no flags yields true.
        boolean notBlank = UnwrapHelper.hasBooleanValueFalse(jsonSchema.getBlank());
        boolean notEmpty =  UnwrapHelper.hasBooleanValueFalse(jsonSchema.getEmpty());
        if(notBlank || notEmpty){
            return true;
        }
        UInt64Value minLength = jsonSchema.getMinLength();
        if(minLength != null){
            if (minLength.getValue() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first pluginVersion value found in the body, or null for null, blank or
     * non-matching text; a body containing pluginVersion = "v1" gives v1.
     */
    public static String getProtoVersion(final String body){
        if(body == null || body.isBlank()){
            return null;
        }

        Matcher matcher = pattern.matcher(body);
        if (matcher.find()) {
            String version = matcher.group(1);
            return version;
        }
        return null;
    }

    /**
     * Maps a class to its source path under the directory, e.g. com.a.B becomes dir/com/a/B.java;
     * a nested class com.a.B.C becomes dir/com/a/B/C.java because the canonical name is split on
     * every dot.
     */
    public static Path absoluteClzFileFromDir(final Path path, final ClassName clz){
        String[] pieces = clz.canonicalName().split("[.]");
        pieces[pieces.length -1] = pieces[pieces.length -1] + ".java";
        return Paths.get(path.toAbsolutePath().toString(), pieces).toAbsolutePath();
    }

    /**
     * Returns (lastModified, version) for an existing generated file; a missing path or a
     * directory gives (-1, null), and a read failure or no match keeps the timestamp but leaves
     * the version null.
     */
    public static Pair<Long, String> checkExistClassMeta(Path outputDir, ClassName clz){
        Path oldPath = Helper.absoluteClzFileFromDir(outputDir, clz);
        File oldFile = oldPath.toFile();
        long lastModified = -1L;
        String version = null;
        if(oldFile.exists() && oldFile.isFile()){
            lastModified = oldFile.lastModified();
            try{
                String body = Files.readString(oldPath);
                version = Helper.getProtoVersion(body);
            }catch (Throwable e) {

            }
        }
        return Pair.of(lastModified, version);
    }


    /**
     * Decides whether an existing generated class file should be rewritten,
     * based on its modification time and the plugin version it was generated with.
     */
    public static boolean shouldOverWriteSafeCheck(final Collector collector, final Path outputDir, final ClassName clz){
        final ProtoContext protoContext = collector.getProtoContext();
        try{
            // A non-positive source timestamp means nothing is known about the source, so the
            // class is always rewritten.
            if(protoContext.getSourceModifiedTimestamp() > 0){
                Pair<Long, String> meta = checkExistClassMeta(outputDir, clz);
                // A positive left value means the generated file exists.
                if(meta.getLeft() > 0){
                    // Rewrite when the file is not at least 7000 ms newer than the source; e.g.
                    // source at 10000 and file at 15000 gives 15000 < 17000, so it is regenerated,
                    // while a file at 20000 falls through to the version check.
                    if(meta.getLeft() < protoContext.getSourceModifiedTimestamp() + 7000L){
                        if(isDebugEnable(logger)){
                            logger.debug("CLS_REFRESH_TIME_OUT_OF_DATE {}  ( {} < {} )", clz, meta.getLeft(), protoContext.getSourceModifiedTimestamp());
                        }
                        return true;
                    }

                    // A differing or absent recorded version forces a rewrite; only an equal
                    // version keeps the file.
                    String pluginVersion = Project.getInstance().getBuilder().getPluginVersion();
                    if(pluginVersion != null){
                        if(!pluginVersion.equals(meta.getRight())){
                            if(isDebugEnable(logger)){
                                logger.debug("CLZ_PLUGIN_VERSION_CHANGED {} ( {} {} )", clz, pluginVersion, meta.getRight());
                            }
                            return true;
                        }else{
                            if(isDebugEnable(logger)){
                                logger.debug("CLS_NOT_CHANGED {}", clz);
                            }
                            return false;
                        }
                    }
                }
                // Reached when the file is missing or the build has no plugin version; either way
                // the class is rewritten.
                if(isDebugEnable(logger)){
                    logger.debug("CLS_MAY_NOT_EXIST_NO_TIMESTAMP {}", clz);
                }
                return true;
            }
            return true;
        }catch (Throwable e) {
            // Any failure while checking defaults to rewriting.
            return true;
        }
    }

    /**
     * Copies non-empty fields from the meta onto the project, leaving existing project values when
     * the meta field is empty.
     */
    public static void mergerMeta(final Project project, final WireContext meta) {
        if (Constant.INSTANCE.notEmpty(meta.getPackageName())) {
            project.setPackageName(meta.getPackageName());
        }

        if (Constant.INSTANCE.notEmpty(meta.getName())) {
            project.setName(meta.getName());
        }

        if (Constant.INSTANCE.notEmpty(meta.getDescription())) {
            project.setDescription(meta.getDescription());
        }

        if (Constant.INSTANCE.notEmpty(meta.getDomain())) {
            project.setDomain(meta.getDomain());
        }

        if (Constant.INSTANCE.notEmpty(meta.getApplication())) {
            project.setApplication(meta.getApplication());
        }

        if (meta.getApiRoot() != null && !meta.getApiRoot().isBlank()) {
            project.setApiRoot(meta.getApiRoot());
        }

        // Module falls back to the name when no module is given.
        if (Constant.INSTANCE.notEmpty(meta.getModule())) {
            project.setModule(meta.getModule());
        } else if (Constant.INSTANCE.notEmpty(meta.getName())) {
            project.setModule(meta.getName());
        }

        // Persistence settings are copied into a fresh ProjectPersistence rather than assigned
        // directly.
        if (meta.getPersistence() != null) {
            ProjectPersistence projectPersistence = new ProjectPersistence();
            projectPersistence.setIdentifyType(meta.getPersistence().getIdentifyType());
            projectPersistence.setTenantType(meta.getPersistence().getTenantType());
            projectPersistence.setFormat(meta.getPersistence().getFormat());
            projectPersistence.setUpper(meta.getPersistence().getUpper());
            project.setPersistence(projectPersistence);
        }

        // Type and status are overwritten unconditionally, even when the meta values are null.
        project.setType(meta.getType());

        ProjectStatus projectStatus = new ProjectStatus();
        project.setStatus(projectStatus);
        projectStatus.setDeprecated(meta.isDeprecated());
        projectStatus.setCreatedTimestamp(meta.getCreatedAt());
        projectStatus.setUpdatedTimestamp(meta.getUpdatedAt());
        projectStatus.setUpdatedBy(meta.getUpdatedBy());
        projectStatus.setCreatedBy(meta.getCreatedBy());
        projectStatus.setDeprecatedReason(meta.getDeprecatedReason());
        projectStatus.setDeprecatedSince(meta.getDeprecatedSince());
        projectStatus.setDeprecatedBy(meta.getDeprecatedBy());

        if (meta.getAuthority() != null) {
            ProjectAuthority authority = meta.getAuthority();
            ProjectAuthority pa = new ProjectAuthority();
            if (Constant.INSTANCE.notEmpty(authority.getEnumClass())) {
                // The enum class is mapped to its wire package and recorded in MetaRuntime and
                // Manager, keyed by the original name.
                final String enumClz = Helper.judgePkg2(authority.getEnumClass());
                pa.setEnumClass(enumClz);
                logger.warn("AUTHORITY_ENUM_CLASS JAVA_CLASS: {}, PROTO_CLASS: {}", enumClz, authority.getEnumClass());
                MetaRuntime.INSTANCE.setAuthorityEnumClass(enumClz);
                Manager.INSTANCE.registerEnumClassCheck(authority.getEnumClass(), enumClz);
            }
            // Zero is accepted; a negative prefix aborts the merge with IllegalStateException,
            // after the earlier fields have already been applied.
            if (authority.getCodePrefix() >= 0) {
                pa.setCodePrefix(authority.getCodePrefix());
                MetaRuntime.INSTANCE.setDomainAuthoritiesCodeOffset(authority.getCodePrefix());
            } else {
                throw new IllegalStateException("Project Meta's Authority Code Prefix( [authority.codePrefix] from {PROJECT_ID}/src/main/resources/hope-wire.json) should be >=0; while got " + authority.getCodePrefix());
            }
            project.setAuthority(pa);
        }

        if (meta.getApi() != null) {
            OpenAPI api = meta.getApi();
            Info info = api.getInfo();
            if(info != null) {
                // Title and description come from the project after the merge above, so this block
                // must stay last; the version is set only when an artifact exists.
                info.setTitle(project.getName());
                info.setDescription(project.getDescription());
                if (project.getArtifact() != null) {
                    info.setVersion(project.getArtifact().getVersion());
                }
            }
        }
    }

    /**
     * Debug output needs both a verbose build and a debug-enabled logger.
     */
    public static boolean isDebugEnable(final Logger logger){
        return Context.INSTANCE.isBuildVerbose() && logger.isDebugEnabled();
    }

    /**
     * A new formatter per call, using the default time zone.
     */
    public static String now(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * pkg e.g. com.example.app.proto  --> com.example.app.wire
     */
    public static String judgePkg(final String pkg){
        // The regex replaces only a ".proto" segment followed by a dot or the end: com.x.proto.y
        // becomes com.x.wire.y. Without it, wire is inserted before the last segment (com.x
        // becomes com.wire.x), and a single segment app becomes wire.app.
        if(pkg != null && !pkg.isBlank()){
            int protoIdx = pkg.indexOf(".proto");
            if(protoIdx > 0){
                return pkg.replaceFirst("\\.proto(\\.|$)", ".wire$1");
            }
            int lastDot = pkg.lastIndexOf(".");
            if(lastDot > 0){
                return pkg.substring(0, lastDot) + ".wire." + pkg.substring(lastDot+1);
            }
            return "wire." + pkg;
        }
        throw new WireException("package name can not be blank, please set the option java_package = \"xxx.xxx.proto.xxx.xxx\"; in every single proto files");
    }

    /**
     * Same mapping as judgePkg, except that a name already containing ".wire" after its first
     * character is returned unchanged, so an already mapped class is not mapped twice.
     */
    public static String judgePkg2(final String pkg){
        if(pkg != null && !pkg.isBlank()){
            int protoIdx = pkg.indexOf(".proto");
            if(protoIdx > 0){
                return pkg.replaceFirst("\\.proto(\\.|$)", ".wire$1");
            }
            if(pkg.indexOf(".wire") > 0){
                return pkg;
            }
            int lastDot = pkg.lastIndexOf(".");
            if(lastDot > 0){
                return pkg.substring(0, lastDot) + ".wire." + pkg.substring(lastDot+1);
            }
            return "wire." + pkg;
        }
        throw new WireException("package name can not be blank, please set the option java_package = \"xxx.xxx.proto.xxx.xxx\"; in every single proto files");
    }

    /**
     * The simple name is renamed by the strategy; judgePkg throws WireException for a blank
     * package.
     */
    public static ClassName giveMeClassName(final String javaPkg, final String name, final ClassNameStrategy strategy){
        String clzName = strategy.rename(name);
        return ClassName.get(judgePkg(javaPkg), clzName);
    }




}

/*
 * Writes the collected persistence model as pretty-printed JSON to <builder
 * dir>/src/main/resources/<domain>/entity/<version>.json, using the current project's settings.
 * The JSON is produced once. VersionHelper then decides whether this is the first run or one with
 * a version history and calls back into the anonymous Callback, which writes the file and works
 * out the previous version. Afterwards flushVersion records the current version.
 */
package hope.proto.wire.poet.writer.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import hope.common.meta.project.Project;
import hope.common.persistence.Table;
import hope.common.service.persistence.PersistenceContext;
import hope.common.track.Version;
import hope.common.track.VersionTrack;
import hope.proto.wire.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceJsonHelper {



    /**
     * This mapper is shared and is also handed to VersionHelper.
     */
    public static final ObjectMapper jsonMapper = new ObjectMapper();
    static {
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The second call replaces the first, so NON_EMPTY applies; it omits nulls as well as
        // empty strings and collections.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    static final Logger logger = LoggerFactory.getLogger(PersistenceJsonHelper.class);

    public static void write(PersistenceContext persistenceContext) {
        Project project = Project.getInstance();
        String entityDir = Paths.get(project.getBuilder().getDir(),
                "src","main","resources",project.getDomain(),"entity").toAbsolutePath().toString();
        String currentVersion = project.getArtifact().getVersion();
        {
            // The directory is created up front because Files.write in safeFlushOrm does not
            // create missing parent directories.
            File dir = new File(entityDir);
            if( !dir.exists()) {
                dir.mkdirs();
            }
            }


        try{
            Map<String, Table> tables = persistenceContext.getTables();
            if( tables != null && !tables.isEmpty()){
                // Copying the tables into a TreeMap sorts them by name, so the JSON has a stable
                // order from run to run. If sorting fails, the failure is only logged and the
                // original map is kept.
                persistenceContext.setTables(new TreeMap<>(tables));
            }
        }catch (Throwable throwable)    {
            logger.warn("FAIL_SORT_TABLES",throwable);
        }

        String latestOrm;
        try {
            // The JSON is serialised before any callback runs, so every write uses the same
            // snapshot. A serialisation failure throws before anything is written.
            latestOrm = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(persistenceContext);
        }catch (JsonProcessingException e){
            throw new RuntimeException(e);
        }
        VersionHelper.Callback callback = new VersionHelper.Callback() {
            @Override
            public void veryFirstTime() {
                safeFlushOrm(latestOrm,entityDir,currentVersion);
            }

            @Override
            public void withPreviousVersion(VersionTrack versionTrack) {
                // Picks the version to compare against. For example, with current 1.2 and a track
                // whose current is also 1.2 and previous list [1.1], the result is 1.1. If the
                // track's current is 1.1, that value is used directly. If the versions match and
                // the previous list is empty, the result stays null and no comparison is made.
                String previousVersion = null;
                if(currentVersion.equals(versionTrack.getCurrent().getVersion())){
                    if(!versionTrack.getPrevious().isEmpty()){
                        previousVersion = ((Version) versionTrack.getPrevious().get(0)).getVersion();
                    }
                }else{
                    previousVersion = versionTrack.getCurrent().getVersion();
                }
                safeFlushOrm(latestOrm,entityDir,currentVersion);
                if( previousVersion != null){
                    doCompare(entityDir,previousVersion,persistenceContext);
                }
            }
        };
        VersionHelper vh = new VersionHelper(entityDir,callback,jsonMapper);
        // process triggers the callback, which writes the file, before flushVersion records the
        // version. Any exception from either step, including the RuntimeException from
        // safeFlushOrm, is logged rather than propagated.
        try {
            vh.process();
            vh.flushVersion(currentVersion);
        }catch (Exception exception){
            logger.error("FAIL_FLUSH_VERSION ",exception);
        }

    }

    private static void doCompare(final String dir, final String previous,final PersistenceContext current) {

    }

    private static void safeFlushOrm(final String orm,final String dir, final String version)  {
        // For version 1.0.0 this resolves to <entityDir>/1.0.0.json. Writing the same version
        // again overwrites the existing file, because Files.write creates or truncates by default.
        Path path = Paths.get(dir,version + ".json");
        if(Helper.isDebugEnable(logger)) {
            logger.debug("FLUSH_ORM {}", path);
        }
        try {
            Files.write(path, orm.getBytes(StandardCharsets.UTF_8));
        }catch (IOException e){
            throw new RuntimeException(e);
        }
    }
}

/*
 * Writes the built OpenAPI document to disk together with a `version.json` history record.
 * `process` calls `SwaggerRunTime.build()` and sorts the result, so all registrations must be done
 * first. It then reads any existing track from `<builder
 * dir>/src/main/resources/<application>/swagger` and chooses between starting a fresh track,
 * refreshing the current entry or pushing it into the history. `flush` writes the document as
 * `<version>.json`, copies it to `src/main/resources/swagger.json` and then rewrites
 * `version.json`.
 */
package hope.proto.wire.swagger;

import com.fasterxml.jackson.databind.ObjectMapper;

import hope.common.meta.project.Project;
import hope.common.track.Version;
import hope.common.track.VersionTrack;
import hope.proto.wire.utils.Helper;

import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VersionManager {
    INSTANCE;

    static final Logger logger = LoggerFactory.getLogger(VersionManager.class);

    /**
     * The artifact version is compared with the track's current entry. A missing file or entry
     * starts a new track. The same version without history starts a new track that keeps the
     * original created time. The same version with history only refreshes the update time. A new
     * version becomes current, with the old entry inserted at index 0 of `previous`; for example,
     * a track on 1.0.0 with the artifact at 1.1.0 becomes current 1.1.0 with previous [1.0.0,
     * ...].
     */
    public void process() throws Exception {

        SwaggerRunTime swaggerRunTime = SwaggerRunTime.INSTANCE;

        Project project = Project.getInstance();

        String currentVersion = project.getArtifact().getVersion();

        OpenAPI api = swaggerRunTime.build();

        Sorter.sort(api);

        ObjectMapper jsonMapper = Json31.mapper();

        String swaggerDir = Paths.get(project.getBuilder().getDir(), "src", "main", "resources",
                project.getApplication(), "swagger").toAbsolutePath().toString();
        File dir = new File(swaggerDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Path version = Paths.get(swaggerDir, "version.json");
        File fileVersion = version.toFile();
        VersionTrack vt = null;
        if (fileVersion.exists()) {
            if (Helper.isDebugEnable(logger)) {
                logger.warn("VERSION_EXIST {}", version.toAbsolutePath());
            }
            // A malformed `version.json` makes this throw, ending `process` before anything is
            // written.
            vt = jsonMapper.readValue(fileVersion, VersionTrack.class);
        }

        if (vt == null || vt.getCurrent() == null) {
            if (Helper.isDebugEnable(logger)) {
                logger.debug("VERY_FIRST_TIME_FLUSH_VERSION");
            }
            veryFirstVersionWrite(null, currentVersion, swaggerDir, api);
        } else {
            Version current = vt.getCurrent();
            if (Helper.isDebugEnable(logger)) {
                logger.debug("HISTORY_EXIST_VERSION {}  NOW_VERSION {}", current.getVersion(), currentVersion);
            }
            if (current.getVersion().equals(currentVersion)) {
                if (vt.getPrevious() == null || vt.getPrevious().isEmpty()) {
                    if (Helper.isDebugEnable(logger)) {
                        logger.debug("SAME_LATEST_NO_PREVIOUS");
                    }
                    veryFirstVersionWrite(current, currentVersion, swaggerDir, api);
                } else {
                    Version previous = vt.getPrevious().get(0);
                    if (Helper.isDebugEnable(logger)) {
                        logger.debug("SAME_LATEST_PREVIOUS_DIFFERENT_PREVIOUS {}, {}", currentVersion, previous.getVersion());
                    }
                    vt.getCurrent().setUpdateTimestamp(Helper.now());
                    compareAndFlush(api, vt, swaggerDir, currentVersion);
                }
            } else {
                logger.debug("NOW_NOT_SAME_AS_LAST_CURRENT {}, {}", currentVersion, current.getVersion());
                String now = Helper.now();
                vt.setCurrent(new Version().setVersion(currentVersion).setCreatedTimestamp(now).setUpdateTimestamp(now));
                // Inserting at index 0 keeps the newest prior version first, which is the entry
                // read as `previous.get(0)` above.
                vt.getPrevious().add(0, current);
                compareAndFlush(api, vt, swaggerDir, currentVersion);
            }
        }

    }

    /**
     * Returns empty instead of throwing when the file is missing or cannot be parsed, logging the
     * path.
     */
    private Optional<OpenAPI> safeReadOldOpenAPI(final Path path, final ObjectMapper jsonMapper) {
        try {
            OpenAPI oldApi = jsonMapper.readValue(path.toFile(), OpenAPI.class);
            return Optional.of(oldApi);
        } catch (Exception e) {
            logger.error("FAIL_READ_API {}", path);
            return Optional.empty();
        }
    }

    /**
     * Writes through `flush` with the track as passed in; no comparison with an earlier document
     * happens here.
     */
    private void compareAndFlush(final OpenAPI api, final VersionTrack versionTrack, final String swaggerDir, final String currentVersion) throws Exception {
        flush(api, versionTrack, swaggerDir, currentVersion);
    }

    /**
     * The new track has only a current entry; its created time comes from `exist` when given,
     * otherwise now.
     */
    private void veryFirstVersionWrite(final Version exist, final String currentVersion, final String swaggerDir, final OpenAPI api) throws Exception {
        VersionTrack versionTrack = new VersionTrack();
        Version current = new Version();
        String now = Helper.now();
        current.setVersion(currentVersion)
                .setCreatedTimestamp((exist != null) ? exist.getCreatedTimestamp() : now)
                .setUpdateTimestamp(now);
        versionTrack.setCurrent(current);

        flush(api, versionTrack, swaggerDir, currentVersion);

    }

    /**
     * The same bytes are written to the versioned file and `swagger.json`, overwriting both.
     * `version.json` is written last, so a failed document write leaves the track file unchanged.
     */
    private void flush(final OpenAPI api, final VersionTrack versionTrack, final String swaggerDir, final String currentVersion) throws Exception {
        ObjectMapper jsonMapper = Json31.mapper();
        String jsonBody = jsonMapper.writerWithDefaultPrettyPrinter().forType(OpenAPI.class).writeValueAsString(api);

        Path path = Paths.get(swaggerDir, currentVersion + ".json");
        if (Helper.isDebugEnable(logger)) {
            logger.debug("FLUSH_SWAGGER {}", path);
        }
        byte[] oas = jsonBody.getBytes(StandardCharsets.UTF_8);
        Files.write(path, oas);
        Files.write(Paths.get(Project.getInstance().getBuilder().getDir(), "src", "main", "resources", "swagger.json"), oas);


        String versions = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(versionTrack);
        path = Paths.get(swaggerDir, "version.json");
        if (Helper.isDebugEnable(logger)) {
            logger.debug("FLUSH_SWAGGER_VERSION {}", path);
        }
        Files.write(path, versions.getBytes(StandardCharsets.UTF_8));
    }

}

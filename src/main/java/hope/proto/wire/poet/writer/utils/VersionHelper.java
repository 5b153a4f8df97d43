/*
 * Keeps the generator's version history in version.json under dir. process loads the file if it
 * exists and tells the Callback whether a current version was recorded; flushVersion then updates
 * the loaded VersionTrack and rewrites the file as pretty-printed UTF-8 JSON. flushVersion relies
 * on the vt field set by process: without that call it starts from a fresh VersionTrack.
 */
package hope.proto.wire.poet.writer.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import hope.common.track.Version;
import hope.common.track.VersionTrack;
import hope.proto.wire.utils.Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHelper {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final String dir;

    protected final Callback callback;
    protected final ObjectMapper jsonMapper;
    /**
     * Null until process reads an existing file; shared between process and flushVersion.
     */
    VersionTrack vt = null;

    public VersionHelper(final String dir,
                         final Callback callback,
                         final ObjectMapper jsonMapper) {

        this.dir = dir;
        this.callback = callback;
        this.jsonMapper = jsonMapper;
    }

    public void process() throws Exception {
        Path version = Paths.get(dir, "version.json");
        File fileVersion = version.toFile();

        if (fileVersion.exists()) {
            vt = jsonMapper.readValue(fileVersion, VersionTrack.class);
        }

        // A missing file and a file with no current entry are both treated as a first run.
        if (vt == null) {
            callback.veryFirstTime();
        } else if (vt.getCurrent() == null) {
            callback.veryFirstTime();
        } else {
            callback.withPreviousVersion(vt);
        }
    }

    /**
     * The same version only refreshes its update timestamp; a new version becomes current and the
     * old current is inserted at index 0 of previous, e.g. current 1.0 and latest 1.1 give current
     * 1.1 with previous [1.0, ...], newest first.
     */
    public void flushVersion(final String latest) throws Exception{

        final String now = Helper.now();

        if (vt == null || vt.getCurrent() == null) {
            if (vt == null) {
                vt = new VersionTrack();
            }
            final Version current = new Version();
            current.setVersion(latest)
                   .setCreatedTimestamp(now).setUpdateTimestamp(now);
            vt.setCurrent(current);
        } else {
            Version previous = vt.getCurrent();
            if (previous.getVersion().equals(latest)) {
                previous.setUpdateTimestamp(now);
            } else {
                final Version current = new Version();
                current.setVersion(latest)
                       .setCreatedTimestamp(now).setUpdateTimestamp(now);
                vt.setCurrent(current);

                vt.getPrevious().add(0, previous);
            }
        }

        Path path = Paths.get(dir, "version.json");
        if (Helper.isDebugEnable(logger)) {
            logger.debug("FLUSH_VERSION {}", path);
        }
        // Files.write creates or truncates the file, so the whole track is rewritten each time.
        Files.write(path, jsonMapper.writerWithDefaultPrettyPrinter()
                                  .writeValueAsString(vt).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Receives the outcome of process: either no recorded current version, or the loaded track.
     */
    public interface Callback {

        void veryFirstTime();

        void withPreviousVersion(final VersionTrack vt);
    }
}

/*
 * Drives annotation processing for one compiled proto file. The constructor keeps both the
 * descriptor and its proto form. process() then estimates the source file's modification time and
 * fetches a Collector keyed by file name, package and that time. It passes the whole file proto to
 * the RPC, enum and POJO processors in that order. Each processor runs only when the file declares
 * at least one service, enum or message respectively.
 */
package hope.proto.wire.wire;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import hope.common.meta.project.Project;
import hope.proto.wire.scanner.Collector;
import hope.proto.wire.scanner.CollectorManager;
import hope.proto.wire.utils.Helper;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WireFromProtoFileDescriptor {
    protected static final Logger logger = LoggerFactory.getLogger(WireFromProtoFileDescriptor.class);

    protected final Descriptors.FileDescriptor fileDescriptor;
    protected final DescriptorProtos.FileDescriptorProto fileDescriptorProto;


    public WireFromProtoFileDescriptor(final Descriptors.FileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        // The proto form is computed once here and reused for every count and processor call in
        // process().
        this.fileDescriptorProto = fileDescriptor.toProto();
    }

    // Looks for the source under src/main/proto; Long.MAX_VALUE when it can't be found.
    private static long tryBestGuessSourceModifyTimestamp(final Descriptors.FileDescriptor fileDescriptor) {
        String fullName = fileDescriptor.getFullName();
        // The full name is split on "//", and the segments are appended after src, main and proto
        // under the project builder's directory.
        String[] names = fullName.split("//");
        final String[] allNames = new String[names.length + 3];
        allNames[0] = "src";
        allNames[1] = "main";
        allNames[2] = "proto";
        System.arraycopy(names, 0, allNames, 3, names.length);

        Path possibleFilePath = Paths.get(Project.getInstance().getBuilder().getDir(), allNames);
        try {
            long last = possibleFilePath.toFile().lastModified();
            // File.lastModified returns 0 when the file is missing or unreadable, so only a
            // positive value counts as a real timestamp.
            if (last > 0) {
                return last;
            }
            return Long.MAX_VALUE;
        } catch (Throwable ignore) {
            return Long.MAX_VALUE;
        }
    }

    public void process() {
        String  protoPkg = this.fileDescriptorProto.getPackage();
        String  javaPkg  = protoPkg;                    // Change here if java and proto package name differs.
        long lastModifiedTime = tryBestGuessSourceModifyTimestamp(fileDescriptor);
        if (Helper.isDebugEnable(logger)) {
            logger.debug("Package: {}, file: {}, lastModifiedTime: {}", protoPkg, fileDescriptor.getFullName(), lastModifiedTime);
        }
        // The guessed timestamp is part of the lookup, so an unresolved source passes
        // Long.MAX_VALUE here.
        final Collector collector = CollectorManager.INSTANCE.get(fileDescriptor.getFullName(), protoPkg, javaPkg, lastModifiedTime);

        int service_cnt = this.fileDescriptorProto.getServiceCount();
        // A file with no services, enums or messages reaches no processor at all, though the
        // collector is still fetched above.
        if (service_cnt > 0) {
            collector.getRpcAnnotationProcessor().process(this.fileDescriptorProto);
        }

        int enum_cnt = this.fileDescriptorProto.getEnumTypeCount();
        if (enum_cnt > 0) {
            collector.getEnumAnnotationProcessor().process(this.fileDescriptorProto);
        }

        int message_cnt = this.fileDescriptorProto.getMessageTypeCount();
        if (message_cnt > 0) {
            collector.getPojoAnnotationProcessor().process(this.fileDescriptorProto);
        }
    }
}

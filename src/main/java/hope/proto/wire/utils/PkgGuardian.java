/*
 * Validates one proto file's package against project conventions, adding a Violation for each
 * broken rule instead of throwing. The package must start with the project package plus ".proto",
 * the file's directory path must spell the package, and the file must exist under the project's
 * src/main/proto directory.
 */
package hope.proto.wire.utils;

import com.google.protobuf.Descriptors;

import hope.common.meta.project.Project;
import hope.proto.wire.validation.Violation;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

public class PkgGuardian {

    public static void check(final Descriptors.FileDescriptor fileDescriptor, final List<Violation> violations) {
        final Project current = Project.getInstance();
        final String fileName = fileDescriptor.getFullName();
        final String pkgName = fileDescriptor.getPackage();

        final String projectDir = current.getBuilder().getDir();

        final String pkgPrefix = current.getPackageName();
        if (!pkgName.startsWith(pkgPrefix + ".proto")) {
            violations.add(hope.proto.wire.validation.Package.protoPkgIllegal(fileName, "package name should start exactly with [" + pkgPrefix + ".proto]"));
        }

        // For a file path such as com/x/proto/a.proto the directory part com/x/proto becomes
        // com.x.proto and must equal the package; a path without a slash is compared whole.
        String dirPkgName = fileName;
        final int lastSlash = fileName.lastIndexOf('/');
        if(lastSlash > 0){
            dirPkgName = fileName.substring(0, lastSlash);
        }

        dirPkgName = dirPkgName.replace('/','.');
        if (!dirPkgName.equals(pkgName)) {
            violations.add(hope.proto.wire.validation.Package.pkgNameFileNameNotMatch(fileName, "file path and pkg name should match: file: ["+fileName+"] vs package: ["+ pkgName +"]"));
        }

        // The descriptor's path is resolved relative to the project's src/main/proto directory.
        final File file = Paths.get(projectDir, "src", "main", "proto", fileName).toFile();
        if(!file.exists() || !file.isFile()){
            violations.add(hope.proto.wire.validation.Package.protoFileLocationIllegal(fileName, "proto file location should under ["+ Paths.get(projectDir, "src", "main", "proto").toAbsolutePath() + "], while this file located: [" + file.getAbsolutePath() +"]"));
        }
    }


}

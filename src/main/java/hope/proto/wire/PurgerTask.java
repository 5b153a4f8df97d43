/*
 * Deletes generated protobuf Java sources and the class files compiled from them, using the build
 * directory of the Project singleton. It first walks build/protoGen/main/grpc and
 * build/protoGen/main/java, deleting every file and directory while recording each file's path
 * relative to its root. Those paths, without their extension, are matched against class files
 * under build/classes/java/main. Matching class files are deleted, including the nested ones. The
 * class tree is left alone when no generated source was found.
 */
package hope.proto.wire;

import hope.common.meta.project.Project;
import hope.proto.wire.exceptions.WireException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgerTask {
    final static Logger logger = LoggerFactory.getLogger(PurgerTask.class);
    public static void doPurge() {
        String buildDir = Project.getInstance().getBuilder().getBuildDir();
        Path protoGen = Paths.get(buildDir, "protoGen", "main");

        String[] candidates = new String[]{"grpc", "java"};
        List<Path> files = new ArrayList<>();
        for (String each : candidates) {
            Path path = Paths.get(protoGen.toString(), each);
            File file = path.toFile();
            // A missing root is skipped, so a clean build directory produces no work.
            if (!file.exists() || !file.isDirectory()) {
                continue;
            }
            try {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Each path is recorded relative to its root, for example
                        // com/example/Foo.java, so it lines up with the layout of the class tree.
                        files.add(path.relativize(file));
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }


        }


        if (files.isEmpty())
            return;
        // generated source paths without the ".java" suffix
        Set<String> fileEntries = new HashSet<>();
        for (Path path : files) {
            // Drops the last five characters, the .java suffix, so com/example/Foo.java becomes
            // com/example/Foo.
            fileEntries.add(path.toString().substring(0, path.toString().length() - 5));
        }


        Path clzGen = Paths.get(buildDir, "classes", "java", "main");
        if (clzGen.toFile().exists()) {
            try {
                Files.walkFileTree(clzGen, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        String fullPath = clzGen.relativize(file).toString();
                        // A nested class file such as com/example/Foo$Bar.class maps to its outer
                        // class com/example/Foo by cutting at the first dollar sign; otherwise the
                        // six-character .class suffix is removed.
                        int dollarIdx = fullPath.indexOf("$");
                        String clz;
                        if (dollarIdx > 0) {
                            clz = fullPath.substring(0, dollarIdx);
                        } else {
                            clz = fullPath.substring(0, fullPath.length() - 6);
                        }
                        if (fileEntries.contains(clz)) {
                            Files.delete(file);
                            logger.debug("Purge {}", file);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                throw new WireException(e);
            }
        }
    }
}

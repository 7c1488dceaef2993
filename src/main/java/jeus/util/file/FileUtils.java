/*
 * Copies files through java.nio.file.Files and deletes file trees, returning the paths it could
 * not delete instead of throwing.
 */
package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {
    public static void copy(File source, File target, CopyOption[] options) throws IOException {
        Files.copy(source.toPath(), target.toPath(), options);
    }

    public static void copyWithLastModified(String source, String target) throws IOException {
        File targetFile = new File(target);
        // The target path must name a parent folder, and missing parent folders are created first.
        // REPLACE_EXISTING overwrites the target, and COPY_ATTRIBUTES keeps the source's
        // last-modified time.
        targetFile.getParentFile().mkdirs();
        Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Removes a file or a folder with all it holds, and returns the paths it could not remove.
     */
    public static List<Path> remove(File file) {
        List<Path> undeleted = new ArrayList<Path>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            // Reverse order puts each child before its folder, for example a/b/c, then a/b, then
            // a, so each folder is already empty when it is deleted.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        } catch (IOException e) {
            // A walk that fails, for example on a path that does not exist, reports the starting
            // path as not removed.
            undeleted.add(file.toPath());
            return undeleted;
        }
        for (Path path : paths) {
            if (!path.toFile().delete()) {
                undeleted.add(path);
            }
        }
        return undeleted;
    }
}

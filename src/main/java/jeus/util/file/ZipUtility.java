/*
 * Packs a folder's regular files into a zip, with relative, slash-separated entry names and each
 * file's modified time. Unpacks such a zip into a folder and restores those times.
 */
package jeus.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
    /** The zip file may lie in the folder: it is not taken in. */
    public static void createZipFileFromDirectory(String dirPath, String zipFilePath) throws IOException {
        Path dir = new File(dirPath).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            // The file list is taken before the zip is opened for writing, so a zip newly created
            // inside the folder is not in it. Folders that hold no files produce no entry.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (Path file : files) {
                // For example, dir/sub/a.txt becomes the entry sub/a.txt on any platform, because
                // the separator is turned into '/'.
                ZipEntry entry = new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(file.toFile().lastModified());
                zos.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file.toFile())) {
                    in.transferTo(zos);
                }
                zos.closeEntry();
            }
        }
    }

    public static void unzip(File zipFile, File targetDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File target = new File(targetDir, entry.getName());
                // Parent folders are made for each entry, so the zip needs no folder entries of
                // its own.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    zis.transferTo(out);
                }
                target.setLastModified(entry.getTime());
            }
        }
    }
}

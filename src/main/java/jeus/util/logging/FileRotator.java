package jeus.util.logging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Moves a file into a rotation folder under its name and the time of the rotation, and keeps at
 * most rotationCount such copies of it there.
 */
public class FileRotator {
    public enum FileRotationType {
        SECONDS("yyyyMMddHHmmss");

        private final String pattern;

        FileRotationType(String pattern) {
            this.pattern = pattern;
        }
    }

    private final File file;
    private final File rotationDir;
    private final FileRotationType rotationType;
    private final int rotationCount;
    private File rotatedFile;

    private FileRotator(FileRotatorBuilder builder) {
        this.file = new File(builder.fileName);
        this.rotationDir = new File(builder.rotationDir);
        this.rotationType = builder.rotationType;
        this.rotationCount = builder.rotationCount;
    }

    /**
     * Rotates the file; a file that does not exist has nothing to rotate, which succeeds.
     */
    public boolean generate(Calendar time) {
        rotatedFile = null;
        if (!file.exists()) {
            return true;
        }
        if (!rotationDir.isDirectory() && !rotationDir.mkdirs()) {
            return false;
        }
        String prefix = file.getName() + ".";
        File[] copies = rotationDir.listFiles((dir, n) -> n.startsWith(prefix));
        Arrays.sort(copies);
        for (int i = 0; i <= copies.length - rotationCount; i++) {
            copies[i].delete();
        }
        String name = prefix + new SimpleDateFormat(rotationType.pattern).format(time.getTime());
        File target = new File(rotationDir, name);
        for (int i = 1; target.exists(); i++) {
            target = new File(rotationDir, name + "_" + i);
        }
        if (!file.renameTo(target)) {
            return false;
        }
        rotatedFile = target;
        return true;
    }

    /**
     * Moves the last rotated copy back to the file's place.
     */
    public boolean rollbackRotatedFile() {
        return rotatedFile == null || rotatedFile.renameTo(file);
    }

    public static class FileRotatorBuilder {
        private String fileName;
        private String rotationDir;
        private FileRotationType rotationType = FileRotationType.SECONDS;
        private int rotationCount = Integer.MAX_VALUE;

        public FileRotatorBuilder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public FileRotatorBuilder rotationDir(String rotationDir) {
            this.rotationDir = rotationDir;
            return this;
        }

        public FileRotatorBuilder rotationType(FileRotationType rotationType) {
            this.rotationType = rotationType;
            return this;
        }

        public FileRotatorBuilder rotationCount(int rotationCount) {
            this.rotationCount = rotationCount;
            return this;
        }

        /** A log file and a configuration file rotate alike. */
        public FileRotatorBuilder isLogFile(boolean logFile) {
            return this;
        }

        public FileRotator build() {
            return new FileRotator(this);
        }
    }
}

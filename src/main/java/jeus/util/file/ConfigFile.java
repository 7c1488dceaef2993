package jeus.util.file;

import java.io.File;

import jeus.util.server.JeusEnvironment;

/**
 * A file named by a "config:/" path: relative to the current domain's config folder, or absolute.
 */
public class ConfigFile {
    private static final String PREFIX = "config:/";

    private final File file;

    public ConfigFile(String path) {
        File f = new File(path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path);
        file = f.isAbsolute() ? f : new File(JeusEnvironment.currentDomain().getConfigDirPath(), f.getPath());
    }

    public File getFile() {
        return file;
    }
}

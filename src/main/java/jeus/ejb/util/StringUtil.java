package jeus.ejb.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringUtil {
    /**
     * Returns what the process wrote to its output and error streams; a process that ends with
     * an exit code other than 0 throws an IOException with that text.
     */
    public static String getStringFromInputStream(Process process) throws IOException, InterruptedException {
        InputStream err = process.getErrorStream();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                + new String(err.readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(output);
        }
        return output;
    }
}

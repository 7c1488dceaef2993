package jeus.util.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import jeus.util.server.JeusEnvironment;

/**
 * Reads parts of this server's log, whose records start with "[yyyy.MM.dd HH:mm:ss]".
 */
public class ServerLogExtractor {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    public static File getLogDir() {
        return new File(JeusEnvironment.currentServerContext().getServerRootPath(), "logs");
    }

    public static File getLogFile() {
        return new File(getLogDir(), JeusEnvironment.getCurrentServerName() + ".log");
    }

    /**
     * Returns the records logged from beginTime to endTime, both included, with the lines that
     * follow them, skipping the first startLine lines of the log.
     */
    public String getLogText(String beginTime, String endTime, int startLine) throws IOException {
        LocalDateTime begin = LocalDateTime.parse(beginTime, TIME_FORMAT);
        LocalDateTime end = LocalDateTime.parse(endTime, TIME_FORMAT);
        List<String> lines = Files.readAllLines(getLogFile().toPath());
        StringBuilder result = new StringBuilder();
        boolean inRange = false;
        for (String line : lines.subList(Math.min(startLine, lines.size()), lines.size())) {
            try {
                LocalDateTime time = LocalDateTime.parse(line.substring(1, 20), TIME_FORMAT);
                inRange = !time.isBefore(begin) && !time.isAfter(end);
            } catch (DateTimeParseException | StringIndexOutOfBoundsException notARecordStart) {
            }
            if (inRange) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    /** Removes a temporary file of the server's log folder. */
    public Boolean removeTempLogFile(String fileName) {
        return new File(getLogDir(), fileName).delete();
    }
}

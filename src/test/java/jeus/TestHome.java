/*
 * Builds a temporary server home for tests. It copies the sample domain's config, replaces each
 * port in domain.xml and nodes.xml with a free one, and writes a bootstrap.jar that holds only a
 * manifest whose Class-Path is this JVM's class path. A home built from another copies that home's
 * config and port map, so both agree on addresses. start and startNodeManager launch java inside
 * the home and block until the child prints a ready line, which ServerProcess gathers on a
 * background thread.
 */
package jeus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A temporary home laid out from the sample domain, with free ports and a bootstrap.jar that
 * runs the compiled classes, and the server processes started in it with the README command.
 */
public class TestHome {
    public static final String USER = "administrator";
    public static final String PASSWORD = "jeusadmin";

    public final File home;
    public final File config;
    /**
     * Keys are original port numbers as text, values the free ports that replaced them.
     */
    public final Map<String, Integer> ports = new HashMap<String, Integer>();

    public TestHome() throws Exception {
        this(null);
    }

    /** A home of its own with the same domain as the other, times kept. */
    public TestHome(TestHome other) throws Exception {
        home = Files.createTempDirectory("jeushome").toFile();
        config = new File(home, "domains/domain1/config");
        // The first home copies the checked-in domain from the working directory; later homes copy
        // the first home's config, which already holds the rewritten ports, and take over its port
        // map below.
        Path source = other == null ? new File("domains/domain1/config").toPath() : other.config.toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Skips any path containing a separator followed by a dot, meaning hidden files
                // and anything under a hidden folder.
                if (Files.isRegularFile(p) && !p.toString().contains(File.separator + ".")) {
                    Path target = config.toPath().resolve(source.relativize(p));
                    target.toFile().getParentFile().mkdirs();
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        if (other == null) {
            for (String name : new String[]{"domain.xml", "nodes.xml"}) {
                File file = new File(config, name);
                long time = file.lastModified();
                // Group 1 is an optional prefix such as listen- and group 2 the number. Example:
                // <listen-port>9736< becomes <listen-port>N< with N a free port, and each later
                // 9736 in either file reuses N through computeIfAbsent.
                Matcher m = Pattern.compile("<(\\w+-)?port>(\\d+)<").matcher(read(file));
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    int port = ports.computeIfAbsent(m.group(2), p -> freePort());
                    m.appendReplacement(sb, "<" + (m.group(1) == null ? "" : m.group(1)) + "port>" + port + "<");
                }
                m.appendTail(sb);
                Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
                // The rewritten file gets its earlier modification time back.
                file.setLastModified(time);
            }
        } else {
            ports.putAll(other.ports);
        }
        File jar = new File(home, "lib/system/bootstrap.jar");
        jar.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "jeus.server.Server");
        StringBuilder classPath = new StringBuilder();
        // Each entry becomes a file URI, joined by spaces as a manifest Class-Path requires, so
        // running the jar loads the same classes as this JVM.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }

    /** The port that the sample domain gives as the original. */
    public int port(int original) {
        // Throws NullPointerException for a number that was never rewritten, because the missing
        // entry unboxes from null.
        return ports.get(String.valueOf(original));
    }

    /** Makes this JVM run as the named server of this home; call before any server class loads. */
    public void useInProcess(String serverName) {
        System.setProperty("jeus.home", home.getPath());
        jeus.util.server.JeusEnvironment.init("domain1", serverName);
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static int freePort() {
        // Port 0 makes the operating system pick an unused port; the socket closes on return so
        // the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server of this home and waits until it is up or has failed. */
    public ServerProcess start(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("-jar", "lib/system/bootstrap.jar", "-domain", "domain1"));
        command.addAll(Arrays.asList(args));
        ServerProcess server = java(command);
        // A failed boot also ends the wait, so the caller gets the process back instead of an
        // AssertionError after a minute.
        server.await("(is RUNNING|is STANDBY|failed to boot)");
        return server;
    }

    /** Starts the node manager stand-in in this home. */
    public ServerProcess startNodeManager(int port) throws Exception {
        ServerProcess nodeManager = java(Arrays.asList("-cp", "lib/system/bootstrap.jar", "jeus.nodemanager.NodeManager", "-port", String.valueOf(port)));
        nodeManager.await("serves port");
        return nodeManager;
    }

    private ServerProcess java(List<String> args) throws Exception {
        // The -Djeus.home=. property, together with the working directory set to the home, makes
        // relative paths such as lib/system/bootstrap.jar resolve inside it.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djeus.home=."));
        command.addAll(args);
        // Merging stderr into stdout lets one reader thread see all output.
        return new ServerProcess(new ProcessBuilder(command).directory(home).redirectErrorStream(true).start());
    }

    /**
     * Owns a started child and a growing copy of its output, appended line by line until the
     * stream ends; StringBuffer is synchronized, so await can read it from another thread.
     */
    public static class ServerProcess implements AutoCloseable {
        public final Process process;
        public final StringBuffer output = new StringBuffer();

        ServerProcess(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        output.append(line).append('\n');
                    }
                } catch (Exception ignore) {
                }
            });
            // Daemon, so a child that never closes its output does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits up to 60 seconds for a line that the pattern finds, and returns it. */
        public String await(String regex) throws InterruptedException {
            // The surrounding .* makes group() return the whole line that holds the match, since
            // the dot stops at newlines.
            Matcher matcher = Pattern.compile(".*(?:" + regex + ").*").matcher("");
            // 600 polls at 100 ms give the 60-second limit; each poll scans the whole output
            // again.
            for (int i = 0; i < 600; i++) {
                if (matcher.reset(output.toString()).find()) {
                    return matcher.group();
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no " + regex + " in:\n" + output);
        }

        public void close() throws Exception {
            process.destroy();
            // Waiting after destroy means the process has exited when close returns.
            process.waitFor();
        }
    }
}

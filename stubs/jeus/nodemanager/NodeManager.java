/*
 * Runs a small line-based server on the loopback address, taking its port from args[1] and serving
 * every accepted connection on a thread of its own. serve reads one request line up to a newline,
 * splits it on spaces and passes the words, with the stream for any file bytes that follow, to
 * handle. It answers "OK" plus the result, or "ERROR" plus the exception message, with newlines
 * flattened to spaces. The maps of server info and processes are keyed by "domain/server", and the
 * rolling patch info by domain. start launches bootstrap.jar from HOME and, unless async, waits up
 * to 120 seconds for the child to log RUNNING or STANDBY.
 */
package jeus.nodemanager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jeus.util.JeusVersion;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.properties.JeusBootstrapProperties;

/**
 * Stand-in for the node manager, a program of its own on each node. It serves the commands of
 * NodeManagerCommand on its port and does their work in its home: it starts and stops server
 * processes, keeps the info the servers send and the last rolling patch, and stores patches and
 * the files it is sent.
 *
 * java -Djeus.home=HOME -cp lib/system/bootstrap.jar jeus.nodemanager.NodeManager -port PORT
 */
public class NodeManager {
    private static final String HOME = JeusBootstrapProperties.JEUS_HOME;
    private static final Map<String, String[]> serverInfo = new ConcurrentHashMap<String, String[]>();
    private static final Map<String, Process> processes = new ConcurrentHashMap<String, Process>();
    private static final Map<String, String> rollingPatchInfo = new ConcurrentHashMap<String, String>();

    public static void main(String[] args) throws IOException {
        ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("The node manager serves port " + args[1] + " in " + HOME);
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
                line.write(b);
            }
            String[] command = line.toString(StandardCharsets.UTF_8).split(" ");
            String reply;
            try {
                reply = "OK " + handle(command, in);
            } catch (Exception e) {
                reply = "ERROR " + e.getMessage();
            }
            System.out.println(command[0] + " " + (command.length > 1 ? command[1] : "") + ": " + reply);
            s.getOutputStream().write((reply.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
        }
    }

    private static String handle(String[] c, DataInputStream in) throws Exception {
        switch (c[0]) {
        case "SET_SERVER_INFO":
            serverInfo.put(c[1] + "/" + c[9], c);
            return "stored " + c[9];
        case "GET_ROLLING_PATCH_INFO":
            return rollingPatchInfo.getOrDefault(c[1], "");
        case "START_SERVER":
            return start(c[1], c[2], c[3], c[4], c[5], Boolean.parseBoolean(c[6]), Boolean.parseBoolean(c[7]), Boolean.parseBoolean(c[8]));
        case "START_PROCESS":
            String[] info = serverInfo.get(c[1] + "/" + c[2]);
            if (info == null) {
                throw new IllegalStateException("No info of " + c[2] + ".");
            }
            return start(Boolean.parseBoolean(info[8]) ? null : info[3], c[1], c[2], info[6], info[7], false, false, false);
        case "STOP_PROCESS":
            stop(c[1] + "/" + c[2]);
            return "stopped " + c[2];
        case "APPLY_PATCH":
            receive(in, patchDir(c[1]), c[2], c[6]);
            keepRollingPatchInfo(c, "apply");
            return "applied " + c[2];
        case "REMOVE_PATCH":
            FileUtils.remove(c[2].equals("*") ? patchDir(c[1]) : new File(patchDir(c[1]), c[2]));
            keepRollingPatchInfo(c, "remove");
            return "removed " + c[2];
        case "GET_PATCHES":
            return patches(c[1], Long.MAX_VALUE).stream().map(f -> f.getName() + ":" + f.length()).collect(Collectors.joining(","));
        case "GET_VERSION":
            return JeusVersion.getVersion() + " patches " + patches(c[1], Long.parseLong(c[2])).stream().map(File::getName).collect(Collectors.toList());
        case "RECEIVE_DOMAIN":
            File zip = receive(in, new File(HOME, "domains"), c[1] + ".zip", c[2]);
            ZipUtility.unzip(zip, new File(HOME, "domains/" + c[1] + "/config"));
            return "received " + c[1];
        case "RECEIVE_FILE":
            receive(in, new File(HOME, c[1]), c[2], c[3]);
            return "received " + c[2];
        default:
            throw new IllegalArgumentException("Unknown command " + c[0] + ".");
        }
    }

    private static File patchDir(String domainName) {
        return new File(HOME, "domains/" + domainName + "/lib/patch");
    }

    /** The patches stored at or before a time. */
    private static List<File> patches(String domainName, long time) {
        File[] files = patchDir(domainName).listFiles();
        return Arrays.stream(files == null ? new File[0] : files).filter(f -> f.lastModified() <= time).sorted().collect(Collectors.toList());
    }

    private static void keepRollingPatchInfo(String[] c, String action) {
        if (Boolean.parseBoolean(c[5])) {
            rollingPatchInfo.put(c[1], c[3] + " " + action + " " + c[4] + " " + c[2]);
        }
    }

    private static File receive(DataInputStream in, File dir, String name, String size) throws IOException {
        byte[] bytes = new byte[Integer.parseInt(size)];
        in.readFully(bytes);
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /** Boots a server of this home; a running one is stopped first with force, else refused. */
    private static String start(String dasUrl, String domainName, String serverName, String user, String password, boolean force,
            boolean standby, boolean async) throws Exception {
        String key = domainName + "/" + serverName;
        if (processes.containsKey(key) && processes.get(key).isAlive() || pid(key) != null && ProcessHandle.of(pid(key)).isPresent()) {
            if (!force) {
                throw new IllegalStateException(serverName + " is running.");
            }
            stop(key);
        }
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djeus.home=.", "-jar",
                "lib/system/bootstrap.jar", "-domain", domainName, "-server", serverName, "-u", user, "-p", password));
        if (dasUrl != null) {
            command.addAll(Arrays.asList("-dasurl", dasUrl));
        }
        if (standby) {
            command.add("-standby");
        }
        Process process = new ProcessBuilder(command).directory(new File(HOME)).redirectErrorStream(true).start();
        processes.put(key, process);
        CompletableFuture<String> state = new CompletableFuture<String>();
        new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    if (line.contains(serverName + " is RUNNING") || line.contains(serverName + " is STANDBY")) {
                        state.complete(line.substring(line.lastIndexOf(' ') + 1, line.length() - 1));
                    } else if (line.contains("failed to boot")) {
                        state.completeExceptionally(new IllegalStateException(line));
                    }
                }
            } catch (IOException ignore) {
            }
            state.completeExceptionally(new IllegalStateException(serverName + " ended."));
        }).start();
        return async ? "STARTING" : state.get(120, TimeUnit.SECONDS);
    }

    private static Long pid(String key) {
        return serverInfo.containsKey(key) ? Long.valueOf(serverInfo.get(key)[4]) : null;
    }

    private static void stop(String key) {
        Process process = processes.remove(key);
        ProcessHandle handle = process != null ? process.toHandle() : pid(key) == null ? null : ProcessHandle.of(pid(key)).orElse(null);
        if (handle != null) {
            handle.destroy();
            handle.onExit().join();
        }
    }
}

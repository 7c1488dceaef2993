/*
 * Downloads a managed server's configuration files from the DAS over one socket. It sends the
 * modification times of the local files for the requested types and reads back the types the DAS
 * chooses, each with a time. It then writes those files into the domain's config directory. The
 * request uses the framing FileTransferSession and AbstractOperation read, and the files are
 * copied only while the config lock file is held. Each call to getInstance builds a new instance
 * holding only its arguments.
 */
package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.file.FileLockManager;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.server.JeusEnvironment;

/**
 * The managed server's side of the configuration download: it sends the times of its
 * configuration files to the DAS and writes the files that the DAS sends back.
 */
public class ConfigurationSynchronizer {
    /**
     * Static, so every download in the JVM goes through one lock manager on the config lock file.
     */
    private static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager(Integer.MAX_VALUE);

    private final HostInfo dasHostInfo;
    private final String domainName;
    private final String serverName;
    private final Subject subject;
    private final List<ConfigurationType> configurationTypes;

    private ConfigurationSynchronizer(HostInfo dasHostInfo, String domainName, String serverName, Subject subject,
            List<ConfigurationType> configurationTypes) {
        this.dasHostInfo = dasHostInfo;
        this.domainName = domainName;
        this.serverName = serverName;
        this.subject = subject;
        this.configurationTypes = configurationTypes;
    }

    /** @param subject the user the DAS is asked as; null for the calling thread's subject */
    public static ConfigurationSynchronizer getInstance(HostInfo dasHostInfo, String domainName, String serverName,
            Subject subject, List<ConfigurationType> configurationTypes) {
        return new ConfigurationSynchronizer(dasHostInfo, domainName, serverName, subject, configurationTypes);
    }

    /**
     * Returns the types whose files came from the DAS; none when nothing changed or the DAS
     * refused to sync a server with its own home. A refusal of the request is thrown as the DAS
     * sent it.
     */
    @SuppressWarnings("unchecked")
    public List<ConfigurationType> downloadConfigFileFromDAS() throws Exception {
        Subject user = subject != null ? subject : SecurityCommonService.getCurrentSubject();
        File configDir = new File(JeusEnvironment.currentDomain().getConfigDirPath());
        // Only files that exist are listed, so a type with no local file is absent from the map
        // the DAS receives.
        Map<ConfigurationType, Long> lastModifiedMap = new HashMap<ConfigurationType, Long>();
        for (ConfigurationType type : configurationTypes) {
            File file = new File(configDir, type.getXMLPath());
            if (file.exists()) {
                lastModifiedMap.put(type, file.lastModified());
            }
        }

        List<ConfigurationType> written = new ArrayList<ConfigurationType>();
        try (Socket socket = new Socket(dasHostInfo.getHost(), dasHostInfo.getPort())) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out.writeInt(FileTransferOPcode.DOWNLOAD_CONFIG.ordinal());
            // User and password use writeUTF to match the two readUTF calls the session makes
            // right after the opcode.
            out.writeUTF(user.getPrincipal().getName());
            // Sends the first Password credential with its algorithm; a subject with no Password
            // makes iterator().next() throw NoSuchElementException before anything is flushed.
            out.writeUTF(((Password) user.getPrivateCredentials(Password.class).iterator().next()).getPasswordWithAlgorithm());
            // Names go as an unsigned-short byte length and UTF-8 bytes, the SHORT then UTF pair
            // the operation reads.
            writeString(out, domainName);
            writeString(out, serverName);
            // Tells the DAS whether its host name resolves to this machine, followed by this
            // server's JEUS home.
            out.writeBoolean(isLocalHost(dasHostInfo.getHost()));
            writeString(out, JeusEnvironment.currentServerContext().getJeusHome());
            // The map is serialized into a buffer first so that its byte length can be written
            // before it.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(data)) {
                oos.writeObject(lastModifiedMap);
            }
            out.writeInt(data.size());
            data.writeTo(out);
            // Needed because the output is buffered; without it the DAS could wait for a request
            // that never arrives.
            out.flush();

            // A false first flag means refusal, followed by an int length and the serialized
            // exception, as StreamHandler.writeError writes them.
            if (!in.readBoolean()) {
                throw (Exception) readObject(in);
            }
            // A false second flag, like an empty map below, ends the call with the empty list.
            if (!in.readBoolean()) {
                return written;
            }
            Map<ConfigurationType, Long> filesToBeReceived = (Map<ConfigurationType, Long>) readObject(in);
            if (filesToBeReceived.isEmpty()) {
                return written;
            }
            byte[] content;
            try {
                // End of stream where the content length should be is taken as no content rather
                // than an error.
                content = new byte[in.readInt()];
            } catch (EOFException e) {
                return written;
            }
            in.readFully(content);

            // The lock is taken only after the whole content has arrived, so it is not held while
            // waiting on the network; if it cannot be had, nothing is written.
            if (!lockManager.acquireLock(ConfigurationType.getConfigLockFile())) {
                throw new JeusRuntimeException("Can't acquire config file lock.");
            }
            File tempDir = Files.createTempDirectory("config").toFile();
            try {
                File received = new File(tempDir, "received");
                Files.write(received.toPath(), content);
                // Several files arrive as one zip that is unpacked into the temp dir beside
                // received; a single file arrives as its raw content.
                if (filesToBeReceived.size() > 1) {
                    ZipUtility.unzip(received, tempDir);
                }
                for (Map.Entry<ConfigurationType, Long> entry : filesToBeReceived.entrySet()) {
                    String path = entry.getKey().getXMLPath();
                    // With one file the received bytes are that file; otherwise the entry is
                    // looked up in the unzipped tree by its XML path, except for nodes types,
                    // looked up by file name alone, so x/y.xml becomes y.xml.
                    File file = filesToBeReceived.size() == 1 ? received
                            : new File(tempDir, entry.getKey().isNodesType() ? path.substring(path.lastIndexOf("/") + 1) : path);
                    // Entries missing from the archive are skipped and left out of the result.
                    if (file.exists()) {
                        File target = new File(configDir, path);
                        target.getParentFile().mkdirs();
                        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // The copy gets the DAS's time, so the next request reports that time for
                        // this file.
                        target.setLastModified(entry.getValue());
                        written.add(entry.getKey());
                    }
                }
            } finally {
                // Runs even when a copy fails, so the temp dir is removed and the lock released.
                FileUtils.remove(tempDir);
                lockManager.releaseLock(ConfigurationType.getConfigLockFile());
            }
        }
        return written;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length has to fit in 0 to 65535, the range the reader's readUnsignedShort gives
        // back.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static Object readObject(DataInputStream in) throws IOException, ClassNotFoundException {
        // Reads an int length and then exactly that many bytes, the layout writeError produces.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        }
    }

    private static boolean isLocalHost(String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        // True for loopback and wildcard addresses and for any address bound to one of this host's
        // interfaces; a host that cannot be resolved throws UnknownHostException.
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
    }
}

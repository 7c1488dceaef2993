/*
 * Serves a managed server's request to download domain configuration files, answering over the
 * session's stream in a fixed order. It first replies with a validity flag (plus a serialized
 * exception if the domain or server check fails), then with a flag that blocks self-sync. Next it
 * compares local config file timestamps with the map the peer sent and replies with the map of
 * files to send. Finally it streams either one raw file or a zip built in a per-server temp
 * directory, while holding the domain config lock. The finally block closes streams, deletes the
 * temp directory and releases the lock.
 */
package jeus.server.filetransfer.operation;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jeus.config.ConfigurationType;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.filetransfer.FileTransferSession;
import jeus.util.JeusRuntimeException;
import jeus.util.file.FileLockManager;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server;
import jeus.util.server.JeusEnvironment;

public class DownloadConfigOperation extends AbstractOperation {

    /**
     * Positions of the request values inside dataList, read at the start of execute.
     */
    private static final int DOMAIN_NAME_INDEX = 0;
    private static final int SERVER_NAME_INDEX = 1;
    private static final int SAME_MACHINE_INDEX = 2;
    private static final int JEUS_HOME_INDEX = 3;
    private static final int DATA_INDEX = 4;

    /**
     * Name of the archive created inside the temp directory when more than one file is sent.
     */
    private static final String COMPRESSED_NAME = "config___.zip";

    /**
     * Shared by all instances and created lazily on the first download that has files to send; it
     * is never reset afterwards.
     */
    private static FileLockManager fileLockManager = null;

    public DownloadConfigOperation(FileTransferSession session) {
        super(session, FileTransferOPcode.DOWNLOAD_CONFIG);
        permission = Server.getInstance().getPermissions().rftp;
        // Nine field types are declared here, while execute reads five dataList positions through
        // the index constants.
        dataType = new DataType[]{ DataType.SHORT, DataType.UTF, DataType.SHORT, DataType.UTF, DataType.BOOLEAN, DataType.SHORT, DataType.UTF, DataType.INT, DataType.BYTEARRAY };
    }

    @SuppressWarnings("unchecked")
    protected void execute() throws Exception {
        // Declared outside the try so the finally block can close them and clean up on every exit
        // path.
        FileInputStream fis = null;
        FileChannel source = null;
        File tempDir = null;

        List<String> filePathToBeUploaded = new ArrayList<String>();

        String domainName = (String) dataList.get(DOMAIN_NAME_INDEX);
        String serverName = (String) dataList.get(SERVER_NAME_INDEX);
        Boolean sameMachine = (Boolean) dataList.get(SAME_MACHINE_INDEX);
        String jeusHome = (String) dataList.get(JEUS_HOME_INDEX);
        byte[] data = (byte[]) dataList.get(DATA_INDEX);

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, JeusMessage_Server._208, opcode + " [" + serverName + "]");
        }

        // Filled during the timestamp comparison and also read by the catch block, which logs its
        // keys when a step fails.
        Map<ConfigurationType, Long> filesTobeSent = new HashMap<ConfigurationType, Long>();

        // Stays empty until a file is chosen, so the failure log shows an empty name if the error
        // happens earlier.
        String fileName = "";
        boolean locked = false;
        File lckFile = null;

        // Read before the try, so a failure here is not logged by the catch block below.
        ManagedServerState previousState = ManagedServerManager.getServerState(serverName);
        try {
            // check for valid request
            boolean success = true;
            Exception ex = null;
            // A null or empty domain name skips this check rather than failing it.
            if (domainName != null && !domainName.isEmpty()) {
                if (!domainName.equals(JeusEnvironment.currentDomain().getName())) {
                    success = false;
                    if (logger.isLoggable(JeusMessage_Server._225_LEVEL)) {
                        logger.log(JeusMessage_Server._225_LEVEL, JeusMessage_Server._225, domainName,
                                JeusEnvironment.currentDomain().getName());
                    }
                    ex = new IllegalStateException(
                            JeusMessageBundles.getMessage(JeusMessage_Server._225, new Object[]{domainName, JeusEnvironment.currentDomain().getName()}));
                }
            }
            if (success) {
                // Runs only when the domain check passed, so ex holds at most one exception.
                if (previousState.isUnknown()) {
                    success = false;
                    if (logger.isLoggable(JeusMessage_Server._226_LEVEL)) {
                        logger.log(JeusMessage_Server._226_LEVEL, JeusMessage_Server._226, serverName,
                                JeusEnvironment.currentDomain().getName());
                    }
                    ex = new ServerNotExistException(JeusMessageBundles
                            .getMessage(JeusMessage_Server._226, new Object[]{serverName, JeusEnvironment.currentDomain().getName()}));
                }
            }
            // The first reply is always this flag, whatever the outcome of the checks.
            streamHandler.write(Boolean.valueOf(success));
            if (!success) {
                // send error
                int bufferSize = 32 * 1024;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(baos));
                oos.flush();
                oos.writeObject(ex);
                oos.flush();
                byte[] sendBuf = baos.toByteArray();
                oos.close();
                baos.close();

                streamHandler.write(Integer.valueOf(sendBuf.length));
                streamHandler.write(ex);
                return;
            }

            File dasJeusHome = new File(JeusEnvironment.currentServerContext().getJeusHome());
            File msJeusHome = new File(jeusHome);

            // Both conditions are needed: sameMachine must be true and the two home paths must be
            // equal as File objects. Only then is the reply FALSE and the download refused.
            if (sameMachine && dasJeusHome.equals(msJeusHome)) {
                // MS blocks self sync
                if (logger.isLoggable(JeusMessage_Server._227_LEVEL)) {
                    logger.log(JeusMessage_Server._227_LEVEL, JeusMessage_Server._227, serverName);
                }
                streamHandler.write(Boolean.FALSE);
                return;
            } else
                streamHandler.write(Boolean.TRUE);

            // lastModified map in DAS.
            Map<ConfigurationType, Long> lastModifiedMapInDAS = new HashMap<ConfigurationType, Long>();
            String configHome = JeusEnvironment.currentDomain().getConfigDirPath();
            // File.lastModified returns 0 for a missing file, so absent local files appear in the
            // map with 0 rather than being left out.
            for (ConfigurationType rootType : ConfigurationUtility.getConfigurationTypeList()) {
                File configFile = new File(configHome + File.separator + rootType.getXMLPath());
                lastModifiedMapInDAS.put(rootType, configFile.lastModified());
            }

            // lastModified map received from the server.
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The filter accepts only the listed map, enum, number and ConfigurationType classes,
            // and "!*" rejects every other class in the stream.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.Map$Entry;java.lang.Enum;java.lang.Number;java.lang.Long;jeus.config.ConfigurationType*;!*"));
            Map<ConfigurationType, Long> lastModifiedMapInServer = (Map<ConfigurationType, Long>) ois.readObject();

            for (Map.Entry<ConfigurationType, Long> entry : lastModifiedMapInDAS.entrySet()) {
                ConfigurationType rootType = entry.getKey();
                Long lastModifiedTimeInDAS = entry.getValue();

                // If local server is newly added.
                Long lastModifiedTimeInServer = lastModifiedMapInServer.get(rootType);
                if (lastModifiedTimeInServer == null) {
                    // security key and servlet files are optional.
                    if (!rootType.getRootType().isSecurityKeyType() && !rootType.getRootType().isServletType() || lastModifiedTimeInDAS != 0) {
                        filesTobeSent.put(rootType, lastModifiedTimeInDAS);
                    }
                }
                else {
                    // file has no modification time at DAS.
                    if (lastModifiedTimeInDAS == null || lastModifiedTimeInDAS == 0) {
                        filesTobeSent.put(rootType, lastModifiedTimeInDAS);
                    }
                    else if (lastModifiedTimeInDAS / 1000 != lastModifiedTimeInServer / 1000) {
                        // If any file is changed at DAS.
                        filesTobeSent.put(rootType, lastModifiedTimeInDAS);
                    }
                }
            }

            // Same length-then-object pattern as the error reply: the serialized size of the map
            // goes out before the map itself.
            int bufferSize = 32 * 1024;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(baos));
            oos.flush();
            oos.writeObject(filesTobeSent);
            oos.flush();
            byte[] sendBuf = baos.toByteArray();
            oos.close();
            baos.close();

            // send filesTobeSent map.
            streamHandler.write(Integer.valueOf(sendBuf.length));
            streamHandler.write(filesTobeSent);

            // exit, if there is no updated file.
            if (filesTobeSent.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Server._228_LEVEL)) {
                    logger.log(JeusMessage_Server._228_LEVEL, JeusMessage_Server._228);
                }
                return;
            }

            // prevent config files from being written meanwhile
            if (fileLockManager == null) {
                fileLockManager = FileLockManager.getNIOFileLockManager(Integer.MAX_VALUE);
            }
            lckFile = ConfigurationType.getConfigLockFile(domainName);
            // The lock is held from here until the finally block, so all copying, zipping and
            // streaming see a consistent set of config files.
            locked = fileLockManager.acquireLock(lckFile);
            if (!locked) {
                throw new JeusRuntimeException("Can't acquire config file lock.");
            }

            // With one file, the loop runs once and points fileName at the config file itself,
            // with no temp copy or zip.
            if (filesTobeSent.size() == 1) {
                for (Map.Entry<ConfigurationType, Long> entry : filesTobeSent.entrySet()) {
                    ConfigurationType rootType = entry.getKey();
                    // If only one file is updated at DAS, send it without zip compression.
                    if (rootType.getRootType().isServletType() || rootType.getRootType().isSecurityKeyType() || rootType.getRootType().isNodesType()) {
                        String xmlPath = configHome + File.separator + rootType.getXMLPath();
                        File xml = new File(xmlPath);
                        // Only servlet, security-key and nodes types are checked for existence. If
                        // such a file is missing, the method returns before any file size is
                        // written.
                        if (!xml.exists()) {
                            if (logger.isLoggable(JeusMessage_Server._228_LEVEL)) {
                                logger.log(JeusMessage_Server._228_LEVEL, JeusMessage_Server._228);
                            }
                            return;
                        }
                    }
                    fileName = configHome + File.separator + rootType.getXMLPath();
                }
            }
            else {

                // nodes, servlet files should be in the folder structure.
                tempDir = new File(configHome + File.separator + ".temp" + File.separator + serverName);
                if (tempDir.exists()) {
                    FileUtils.remove(tempDir);
                    tempDir.mkdir();
                } else {
                    tempDir.mkdirs();
                }

                for (Map.Entry<ConfigurationType, Long> entry : filesTobeSent.entrySet()) {
                    ConfigurationType rootType = entry.getKey();
                    String xmlPath = rootType.getXMLPath();
                    if (rootType.getRootType().isServletType() || rootType.getRootType().isSecurityKeyType() || rootType.getRootType().isNodesType()) {
                        File xml = new File(configHome, xmlPath);
                        // Optional files that do not exist locally are skipped, so the directory
                        // may end up holding fewer files than the map lists.
                        if (!xml.exists()) {
                            continue;
                        }
                    }

                    // Nodes files are copied flat under their base name: a path "x/y.xml" becomes
                    // "y.xml" inside the temp directory. Other types keep their relative path.
                    if (rootType.isNodesType()) {
                        xmlPath = xmlPath.substring(xmlPath.lastIndexOf("/") + 1);
                    }
                    FileUtils.copyWithLastModified(configHome + File.separator + rootType.getXMLPath(), tempDir + File.separator + xmlPath);
                }

                // If there are no updated files, return.
                if (tempDir.list().length == 0) {
                    if (logger.isLoggable(JeusMessage_Server._228_LEVEL)) {
                        logger.log(JeusMessage_Server._228_LEVEL, JeusMessage_Server._228);
                    }
                    return;
                }

                // compress config files and return to MS.
                fileName = tempDir.getAbsolutePath() + File.separator + COMPRESSED_NAME;
                // The archive is written into the same temp directory it is built from, and the
                // finally block deletes it along with the copies.
                ZipUtility.createZipFileFromDirectory(tempDir.getAbsolutePath(), fileName);
            }

            // send file.
            File file = new File(fileName);
            fis = new FileInputStream(file);
            source = fis.getChannel();

            // send real file
            int fileSize = (int) (file.length());
            streamHandler.write(Integer.valueOf(fileSize)); // send file size

            // send file content
            long size = file.length();
            long position = 0;
            // A fresh 32 KB buffer is read from the channel and written each pass, and position
            // advances by the bytes actually read until it reaches the file length.
            while (position < size) {
                ByteBuffer fileBuffer = ByteBuffer.allocate(32 * 1024);
                int readSize = source.read(fileBuffer);
                streamHandler.write(fileBuffer);
                position += readSize;
            }

            if (logger.isLoggable(JeusMessage_Server._229_LEVEL)) {
                logger.log(JeusMessage_Server._229_LEVEL, JeusMessage_Server._229);
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Server._218_LEVEL)) {
                logger.log(JeusMessage_Server._218_LEVEL, JeusMessage_Server._218, e);
            }

            if (logger.isLoggable(JeusMessage_Server._281_LEVEL)) {
                List<String> fileList = new ArrayList<String>();

                for (ConfigurationType rootType : filesTobeSent.keySet()) {
                    fileList.add(rootType.getXMLPath());
                }

                logger.log(JeusMessage_Server._281_LEVEL, JeusMessage_Server._281, fileName, fileList);
            }

            throw e;
        } finally {
            // Close failures are ignored so that temp directory removal and lock release below
            // still happen.
            try {
                if (source != null)
                    source.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }

            if (tempDir != null) {
                if (tempDir.exists()) {
                    // Paths that could not be removed are only logged at FINE level, and the
                    // operation is not failed.
                    List<Path> undeletedFiles = FileUtils.remove(tempDir);
                    if (logger.isLoggable(Level.FINE)) {
                        if (!undeletedFiles.isEmpty()) {
                            logger.log("failed to delete the server temp directory : "+ undeletedFiles);
                        }
                    }
                }
            }

            // Released only when acquireLock succeeded, so early returns before locking, or a
            // failed acquire, never release a lock they do not hold.
            if (locked) fileLockManager.releaseLock(lckFile);
        }
    }
}

/*
 * Keeps the domain's node list in memory. The list is loaded once from the runtime nodes file and
 * written back after each add or delete, and it drives work on the nodes. Node manager requests go
 * through a NodeHandler built from the node's host and port. SSH install steps open a new SSH
 * session per call, which either runs one shell command in the node's home folder or uploads one
 * file there. Patch operations loop over a node set under an error policy and record each failure
 * in a map the caller supplies.
 */
package jeus.node;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.scp.client.ScpClientCreator;

import jeus.config.ConfigurationType;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeAlreadyExistsException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.node.exception.RollbackPatchException;
import jeus.node.exception.SSHCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.util.JeusRuntimeException;
import jeus.util.file.ConfigFile;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Runs the node tasks: the nodes file, the node manager commands, and the SSH install of a node.
 */
public class NodeTaskHandler {
    /**
     * The upload, the unzip and the rm commands all use this name, so the three must agree.
     */
    private static final String JEUS_ZIP = "jeus.zip";

    private static NodeTaskHandler instance;

    private final File nodesFile;
    private final Nodes nodes;

    private NodeTaskHandler() throws JAXBException {
        nodesFile = new ConfigFile(ConfigurationUtility.getRelativeRuntimeXmlPath(ConfigurationType.NODES_TYPE)).getFile();
        // A missing nodes file starts an empty list; nothing is written until a node is added or
        // deleted.
        nodes = nodesFile.exists() ? JeusBindingInterface.read(nodesFile, Nodes.class, null) : new Nodes();
    }

    public static synchronized NodeTaskHandler getInstance() throws JAXBException, IOException {
        if (instance == null) {
            instance = new NodeTaskHandler();
        }
        return instance;
    }

    public synchronized void addNode(Node node) throws JAXBException, NodeAlreadyExistsException {
        // Node names are unique: adding an existing name is refused before the list or the file
        // changes.
        if (getNodeNames().contains(node.name)) {
            throw new NodeAlreadyExistsException("The node " + node.name + " exists.");
        }
        // A clone is stored, so later changes to the caller's object affect neither the list nor
        // the file.
        nodes.nodes.add(node.clone());
        JeusBindingInterface.write(nodes, nodesFile);
    }

    public synchronized void deleteNode(String nodeName) throws JAXBException, NoSuchNodeException {
        // getNode throws for an unknown name before anything changes, so the file is rewritten
        // only after a real removal.
        nodes.nodes.remove(getNode(nodeName));
        JeusBindingInterface.write(nodes, nodesFile);
    }

    /**
     * Returns the stored object, not a copy. The lock it shares with add and delete keeps the scan
     * from seeing the list in the middle of a change.
     */
    public synchronized Node getNode(String nodeName) throws NoSuchNodeException {
        for (Node node : nodes.nodes) {
            if (node.name.equals(nodeName)) {
                return node;
            }
        }
        throw new NoSuchNodeException("No node " + nodeName + ".");
    }

    public Node getNodeClone(String nodeName) throws NoSuchNodeException {
        return getNode(nodeName).clone();
    }

    public synchronized Set<String> getNodeNames() {
        // A LinkedHashSet keeps the names in file order.
        Set<String> names = new LinkedHashSet<String>();
        for (Node node : nodes.nodes) {
            names.add(node.name);
        }
        return names;
    }

    private static File getDomainZipFile(String domainName) {
        return new File(JeusEnvironment.Domain.getRootPath(domainName), domainName + ".zip");
    }

    /** Zips the registered configuration files of the domain, without its run files. */
    public void makeStandardDomainZipFile(String domainName) throws IOException {
        // Files are gathered in a temporary folder under their config-relative paths, so the zip
        // mirrors the config layout, for example security/SD/accounts.xml.
        File dir = Files.createTempDirectory("domain").toFile();
        String configDir = JeusEnvironment.Domain.getRootPath(domainName) + File.separator + "config" + File.separator;
        for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList()) {
            // Configuration types whose file does not exist are skipped instead of failing.
            if (new File(configDir + type.getXMLPath()).exists()) {
                FileUtils.copyWithLastModified(configDir + type.getXMLPath(), dir + File.separator + type.getXMLPath());
            }
        }
        // The zip is written to <domain root>/<domain>.zip, the same file that
        // sendDomainConfigToServer then sends.
        ZipUtility.createZipFileFromDirectory(dir.getPath(), getDomainZipFile(domainName).getPath());
        FileUtils.remove(dir);
    }

    public void sendDomainConfigToServer(String nodeName, String domainName) throws NodeTaskCommandException, IOException, NoSuchNodeException {
        // The zip is rebuilt on every call, so the node receives the current files.
        makeStandardDomainZipFile(domainName);
        getNode(nodeName).getNodeHandler().sendFile(NodeManagerCommand.RECEIVE_DOMAIN + " " + domainName, getDomainZipFile(domainName));
    }

    /** Copies the server's files to the SSH node's home as a zip. */
    public void sendJeus(String nodeName) throws IOException, NoSuchNodeException {
        File dir = Files.createTempDirectory("jeus").toFile();
        // Only the bootstrap jar is packed, at lib/system/bootstrap.jar; isInstalled and
        // executeJava look for it at that path.
        String jar = "lib" + File.separator + "system" + File.separator + "bootstrap.jar";
        FileUtils.copyWithLastModified(JeusBootstrapProperties.JEUS_HOME + File.separator + jar, dir + File.separator + jar);
        File zip = new File(dir, JEUS_ZIP);
        ZipUtility.createZipFileFromDirectory(dir.getPath(), zip.getPath());
        try {
            // Passing a file and no command makes ssh upload instead of run; finally removes the
            // temporary folder even when the upload fails.
            ssh(nodeName, null, zip);
        } finally {
            FileUtils.remove(dir);
        }
    }

    public void unPackZipFile(String nodeName) throws IOException, NoSuchNodeException {
        // Expects the zip that sendJeus uploaded; -o overwrites existing files without prompting,
        // and -q keeps the output quiet.
        ssh(nodeName, "unzip -o -q " + JEUS_ZIP, null);
    }

    public void removeZipFile(String nodeName) throws IOException, NoSuchNodeException {
        ssh(nodeName, "rm " + JEUS_ZIP, null);
    }

    /** Sets up the node manager's folder with its port. */
    public void innerInstall(String nodeName) throws IOException, NoSuchNodeException {
        // Writes the node entry's port into the properties file that isInstalled tests for.
        ssh(nodeName, "mkdir -p nodemanager && echo port=" + getNode(nodeName).port + " > nodemanager/nodemanager.properties", null);
    }

    public boolean isInstalled(String nodeName) throws IOException, NoSuchNodeException {
        // The shell prints true only when both files exist, so any other output, including an
        // error text, counts as not installed.
        return ssh(nodeName, "test -f lib/system/bootstrap.jar -a -f nodemanager/nodemanager.properties && echo true || echo false", null)
                .trim().equals("true");
    }

    public void uninstall(String nodeName) throws IOException, NoSuchNodeException {
        ssh(nodeName, "rm -rf lib nodemanager", null);
    }

    /** Starts the node manager on the SSH node and returns its process id. */
    public String executeJava(String nodeName) throws IOException, NoSuchNodeException {
        // Starts the manager in the background, detached from input, with its output in
        // nodemanager/nodemanager.log; echo $! prints the id of that background process, which is
        // returned trimmed.
        return ssh(nodeName, "nohup java -Djeus.home=. -cp lib/system/bootstrap.jar jeus.nodemanager.NodeManager -port "
                + getNode(nodeName).port + " > nodemanager/nodemanager.log 2>&1 < /dev/null & echo $!", null).trim();
    }

    /** Runs a command in the SSH node's home, or copies a file there. */
    private String ssh(String nodeName, String command, File upload) throws IOException, NoSuchNodeException {
        Node node = getNode(nodeName);
        // A new client is started here and stopped in finally, so no SSH state carries over
        // between calls.
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        // Connecting and password authentication each wait at most 10000 ms.
        try (ClientSession session = client.connect(node.sshUser, node.host, node.sshPort).verify(10000).getSession()) {
            session.addPasswordIdentity(node.sshPassword);
            session.auth().verify(10000);
            if (upload != null) {
                // The upload goes to the node's home under the file's own name, and an empty
                // string is returned.
                ScpClientCreator.instance().createScpClient(session).upload(upload.toPath(), node.jeusHome + "/" + upload.getName());
                return "";
            }
            // Every command runs after a cd into the node's home, so relative paths such as lib
            // and nodemanager resolve there.
            return session.executeRemoteCommand("cd '" + node.jeusHome + "' && " + command);
        } catch (IOException e) {
            // IO failures become an SSHCommandException naming the node and the command, or the
            // uploaded file when there was no command.
            throw new SSHCommandException(node.name + ": " + (command == null ? upload : command) + ": " + e.getMessage());
        } finally {
            client.stop();
        }
    }

    public ManagedServerState startServer(String nodeName, String dasUrl, String domainName, String serverName, String user,
            String password, boolean force, boolean standby, boolean async) throws NoSuchNodeException, NodeTaskCommandException, IOException {
        // The reply text must be the name of a ManagedServerState constant; any other text makes
        // valueOf throw IllegalArgumentException.
        return ManagedServerState.valueOf(getNode(nodeName).getNodeHandler().executeCommand(NodeManagerCommand.START_SERVER + " " + dasUrl
                + " " + domainName + " " + serverName + " " + user + " " + password + " " + force + " " + standby + " " + async));
    }

    /**
     * Puts the patch into this server's patch folder, unless noDAS, and onto the nodes of the set,
     * or of the domain's servers. Returns null when no node failed.
     */
    public String applyPatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
            Map<String, String> resultMap) throws NodeTaskCommandException, IOException {
        File patch = new File(filename);
        if (!noDAS) {
            // Unless noDAS is set, the patch is copied into this server's patch folder before any
            // node is contacted.
            FileUtils.copyWithLastModified(filename, JeusEnvironment.currentDomain().getServerPatchLibDirPath() + File.separator + patch.getName());
        }
        // The lambda builds each node's command; nodes is the comma-joined set, or the word null
        // when no set was given.
        return onNodes(nodeSet, actionOnError, resultMap, (node, nodes) -> node.getNodeHandler().sendFile(NodeManagerCommand.APPLY_PATCH
                + " " + domain() + " " + patch.getName() + " " + nodes + " " + actionOnError + " " + rollingPatch, patch));
    }

    /** Removes the patch, or all for no name; a rollback goes on over the nodes that fail. */
    public String removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
            boolean rollback, Map<String, String> resultMap) throws NodeTaskCommandException {
        // A null or empty file name becomes *, which here removes the whole patch folder and is
        // sent to every node as the patch name.
        String name = filename == null || filename.isEmpty() ? "*" : filename;
        if (!noDAS) {
            File patchDir = new File(JeusEnvironment.currentDomain().getServerPatchLibDirPath());
            FileUtils.remove(name.equals("*") ? patchDir : new File(patchDir, name));
        }
        // With rollback, the loop's policy becomes continue so every node is tried, while the
        // command text still carries the original policy.
        return onNodes(nodeSet, rollback ? "continue" : actionOnError, resultMap, (node, nodes) -> node.getNodeHandler().executeCommand(
                NodeManagerCommand.REMOVE_PATCH + " " + domain() + " " + name + " " + nodes + " " + actionOnError + " " + rollingPatch));
    }

    /**
     * Lets applyPatch and removePatch share onNodes; run may throw any exception, and onNodes
     * records it.
     */
    private interface NodeCommand {
        String run(Node node, String nodes) throws Exception;
    }

    /** A failed node goes into resultMap; "rollback" then throws, "stop" ends the pass. */
    private String onNodes(Set<String> nodeSet, String actionOnError, Map<String, String> resultMap, NodeCommand command)
            throws RollbackPatchException {
        // A null or empty set falls back to the node set that the service gives for the domain.
        Set<String> targets = nodeSet == null || nodeSet.isEmpty() ? NodeTaskHandlerService.getInstance().getNodeSetOnDomain() : nodeSet;
        // For example, {n1, n2} gives n1,n2, and an empty or null set gives the text null.
        String nodes = nodeSet == null || nodeSet.isEmpty() ? "null" : String.join(",", nodeSet);
        for (String nodeName : targets) {
            try {
                command.run(getNode(nodeName), nodes);
            } catch (Exception e) {
                // The message is stored under the node's name. resultMap belongs to the caller, so
                // entries already in it also count toward the result below.
                resultMap.put(nodeName, e.getMessage());
                // rollback throws at the first failure, stop ends the loop and leaves later nodes
                // untried, and any other value moves on to the next node.
                if ("rollback".equals(actionOnError)) {
                    throw new RollbackPatchException(nodeName + ": " + e.getMessage());
                } else if ("stop".equals(actionOnError)) {
                    break;
                }
            }
        }
        // Null means the map is empty; otherwise the text lists the failed names, for example
        // Failed nodes: [n2].
        return resultMap.isEmpty() ? null : "Failed nodes: " + resultMap.keySet();
    }

    /** Restarts each running managed server through its node manager. */
    public void rollingPatchToManagedServers(Map<String, String> resultMap) throws RollbackPatchException {
        List<String> failed = new ArrayList<String>();
        NodeTaskHandlerService service = NodeTaskHandlerService.getInstance();
        for (String serverName : service.getManagedServerNamesInDomain()) {
            // Only servers in the RUNNING state are restarted; the others are skipped and get no
            // entry.
            if (ManagedServerManager.getServerState(serverName) == ManagedServerState.RUNNING) {
                try {
                    NodeHandler nodeHandler = getNode(service.getNodeName(serverName)).getNodeHandler();
                    // Stop, then start, through the node manager of the server's node; a failed
                    // stop skips the start for that server.
                    nodeHandler.executeCommand(NodeManagerCommand.STOP_PROCESS + " " + domain() + " " + serverName);
                    nodeHandler.executeCommand(NodeManagerCommand.START_PROCESS + " " + domain() + " " + serverName);
                } catch (Exception e) {
                    resultMap.put(serverName, e.getMessage());
                    failed.add(serverName);
                }
            }
        }
        if (!failed.isEmpty()) {
            // Thrown only after every server was tried; the per-server messages are in resultMap.
            throw new RollbackPatchException("The rolling patch failed on " + failed + ".");
        }
    }

    public void sendBackupFileToNode(File backupFile, String nodeName, String remoteDirPath) throws IOException, NoSuchNodeException,
            NodeTaskCommandException {
        // The command names the remote folder and the file name, and sendFile appends the file's
        // size.
        getNode(nodeName).getNodeHandler().sendFile(NodeManagerCommand.RECEIVE_FILE + " " + remoteDirPath + " " + backupFile.getName(), backupFile);
    }

    public Map<String, String> getPatchFileList(List<String> nodeList) throws NodeTaskCommandException, NoSuchNodeException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String nodeName : nodeList) {
            // Each node maps to its patch names, joined by commas in the order of the node's
            // reply.
            result.put(nodeName, String.join(",", getPatchInfo(nodeName).keySet()));
        }
        return result;
    }

    public Map<String, String> getPatchInfo(String nodeName) throws NodeTaskCommandException, NoSuchNodeException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // The reply is a comma list of name:value items; an empty reply splits into one empty
        // item, which is skipped.
        for (String patch : command(nodeName, NodeManagerCommand.GET_PATCHES + " " + domain()).split(",")) {
            if (!patch.isEmpty()) {
                // The split is at the last colon, so a name may contain colons: a:b:1 gives a:b
                // mapped to 1. An item with no colon throws StringIndexOutOfBoundsException.
                result.put(patch.substring(0, patch.lastIndexOf(':')), patch.substring(patch.lastIndexOf(':') + 1));
            }
        }
        return result;
    }

    public String getJeusVersionWithStartedTime(String nodeName, long startedTime) throws NoSuchNodeException, NodeTaskCommandException {
        return command(nodeName, NodeManagerCommand.GET_VERSION + " " + domain() + " " + startedTime);
    }

    public void startProcess(String nodeName, String domainName, String processName) {
        processCommand(nodeName, NodeManagerCommand.START_PROCESS + " " + domainName + " " + processName);
    }

    public void stopProcess(String nodeName, String domainName, String processName) {
        processCommand(nodeName, NodeManagerCommand.STOP_PROCESS + " " + domainName + " " + processName);
    }

    /**
     * Any failure, including an unknown node, is rethrown as an unchecked JeusRuntimeException
     * that carries only the message.
     */
    private void processCommand(String nodeName, String command) {
        try {
            command(nodeName, command);
        } catch (Exception e) {
            throw new JeusRuntimeException(e.getMessage());
        }
    }

    /**
     * IO failures become a NodeTaskCommandException naming the node; ERROR replies already arrive
     * as that type.
     */
    private String command(String nodeName, String command) throws NoSuchNodeException, NodeTaskCommandException {
        try {
            return getNode(nodeName).getNodeHandler().executeCommand(command);
        } catch (IOException e) {
            throw new NodeTaskCommandException(nodeName + ": " + e);
        }
    }

    private static String domain() {
        return JeusEnvironment.currentDomain().getName();
    }

    /**
     * JAXB root of the nodes file: one nodes element holding one node element per entry, read and
     * written by field.
     */
    @XmlRootElement(name = "nodes")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Nodes {
        @XmlElement(name = "node")
        public List<Node> nodes = new ArrayList<Node>();
    }
}

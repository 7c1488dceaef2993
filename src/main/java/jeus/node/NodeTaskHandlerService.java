/*
 * Wraps a single NodeTaskHandler in a singleton service. Most public methods check a node, server
 * or domain resource permission and then pass node, install, server-start and patch work to the
 * handler. startService fills a server-to-node map from the domain descriptor and registers one
 * NodeNameTypeObserver per server. update and removeNodeFromServer change that map, and
 * getNodeName, getServerListMappedNode and getNodeSetOnDomain read it. stopService clears the map,
 * unregisters the observers and drops the handler. Two Work classes run on the system thread pool:
 * one sends server info to this server's node manager, the other rolls patches out to managed
 * servers and removes a patch again when a rollback is requested.
 */
package jeus.node;

import static jeus.security.base.SecurityCommonService.checkPermissionWithRuntimeException;
import static jeus.security.base.SecurityCommonService.getCurrentSubject;
import static jeus.security.base.SecurityCommonService.loginCodeSubjectWithRuntimeException;
import static jeus.security.base.SecurityCommonService.loginWithRuntimeException;
import static jeus.security.base.SecurityCommonService.logoutWithRuntimeException;
import static jeus.server.JeusServerPermissions.getDomainResourcePermission;
import static jeus.server.JeusServerPermissions.getServerResourcePermission;
import static jeus.util.message.JeusMessage_NodeManager._28;
import static jeus.util.message.JeusMessage_NodeManager._28_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._303;
import static jeus.util.message.JeusMessage_NodeManager._303_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._304;
import static jeus.util.message.JeusMessage_NodeManager._304_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._57;
import static jeus.util.message.JeusMessage_NodeManager._57_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._58;
import static jeus.util.message.JeusMessage_NodeManager._58_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._59;
import static jeus.util.message.JeusMessage_NodeManager._59_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._60;
import static jeus.util.message.JeusMessage_NodeManager._60_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._61;
import static jeus.util.message.JeusMessage_NodeManager._61_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._62;
import static jeus.util.message.JeusMessage_NodeManager._62_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._66;
import static jeus.util.message.JeusMessage_NodeManager._66_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager._67;
import static jeus.util.message.JeusMessage_NodeManager._67_LEVEL;
import static jeus.util.message.JeusMessage_NodeManager_Exception._13;
import static jeus.util.message.JeusMessage_NodeManager_Exception._14;
import static jeus.util.message.JeusMessage_NodeManager_Exception._201;
import static jeus.util.message.JeusMessage_NodeManager_Exception._202;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.j2ee.JeusServerState;
import jeus.node.exception.NoSuchClusterException;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeAlreadyExistsException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.node.exception.RollbackPatchException;
import jeus.node.exception.SSHCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.nodemanager.exception.InvalidMessageException;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.security.resource.ResourcePermission;
import jeus.security.resource.SystemPassword;
import jeus.server.JeusServerPermissions;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.config.NodeNameTypeObserver;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.CUtility;
import jeus.util.JeusException;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.Work;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ServerType;

public class NodeTaskHandlerService implements JeusLifeCycleService {

	/**
	 * Static, so it is shared by the singleton and both nested Work classes. It is set in the
	 * private constructor and set to null by stopService; after that, applyPatch and removePatch
	 * fail with NodeTaskCommandException.
	 */
	private static NodeTaskHandler nodeTaskHandler;

	private static final String EDIT_NODE_PERMISSION_NAME = "edit";

	private static final String INSTALL = "install";

	private static final String UNINSTALL = "uninstall";

	/**
	 * Only read and written through isStartOnBoot and setStartOnBoot; nothing else in this class
	 * acts on it.
	 */
	private boolean startOnBoot = true;

    private String domainName;

    /**
     * Static and set in startService. It is used to report the admin server as running without
     * booting it, to leave it out of managed-server name lists, and as a field of the
     * SET_SERVER_INFO command.
     */
    private static String dasName;

    private String myServerName;

    /**
     * Set only when this server's own descriptor names a node. Otherwise it stays null, and the
     * rolling-patch checks and SendSignalToNodeManager look up a null node name.
     */
    private String myNodeName;

    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node");

    /**
     * Maps server name to node name. It is written by startService, update and
     * removeNodeFromServer and scanned by several readers. A ConcurrentHashMap lets those scans
     * run while entries change, without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, String> serverNodeMap = new ConcurrentHashMap<String, String>();

    /**
     * Guarded by synchronizing on the list itself, so stopService unregisters exactly the
     * observers that startService registered.
     */
    private final List<NodeNameTypeObserver> observersAdded = new ArrayList<NodeNameTypeObserver>();

    private static final String ServiceName = "NodeTaskHandlerService";

    /**
     * Eager singleton created during class initialization. If NodeTaskHandler.getInstance fails
     * there, the JeusRuntimeException thrown by the constructor surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final NodeTaskHandlerService instance = new NodeTaskHandlerService();

    private NodeTaskHandlerService() {
		// Turns the handler's checked JAXB and IO failures into a runtime exception whose message
		// is the exception's toString; the original exception is not attached as the cause.
		try {
            nodeTaskHandler = NodeTaskHandler.getInstance();
		} catch (JAXBException e) {
			throw new JeusRuntimeException(e.toString());
		} catch (IOException e) {
			throw new JeusRuntimeException(e.toString());
		}
	}

    public String getServiceName() {
		return ServiceName;
	}

    public String getDasName(){
        return dasName;
    }

    public static NodeTaskHandlerService getInstance() {
		return instance;
	}

	public void startService() throws JeusException {
		// Domain name, admin server name and this server's name are cached here. Every later call
		// that uses them depends on startService having run first.
		domainName = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainName();
        dasName = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName();
        myServerName = JEUSConfigurationRoot.getInstance().getServerName();
		// We need mapping info between servers and nodes.
		for (JEUSServerDescriptor jeusServerDescriptor : JEUSConfigurationRoot.getInstance()
				.getDomainDescriptor().getAllServerDescriptors()) {
			ServerType serverType = jeusServerDescriptor.getServerType();
			// Servers whose descriptor sets no node name get no map entry, so getNodeName throws
			// NoSuchNodeException for them. An observer is still registered for every server,
			// mapped or not.
			if (serverType.isSetNodeName()) {
				String serverName = serverType.getName();
				String nodeName = serverType.getNodeName();
                // Only the entry for this server's own name decides myNodeName.
                if (serverName.equals(myServerName)) {
                    myNodeName = nodeName;
                }
				serverNodeMap.put(serverName, nodeName);
			}
            synchronized (observersAdded) {
                NodeNameTypeObserver nodeNameTypeObserver = new NodeNameTypeObserver(serverType.getName());
                ConfigurationManagerAgentService.addDomainListener(nodeNameTypeObserver);
                observersAdded.add(nodeNameTypeObserver);
            }
		}
	}

	public void removeNodeFromServer(String serverName) {
        // Leaves the server unmapped, so a later getNodeName or startServer for it throws
        // NoSuchNodeException.
        serverNodeMap.remove(serverName);
	}

	public void update(String newNodeName, String serverName) {
		// A null or empty node name unmaps the server instead of storing an empty value. For
		// example, update("", "s1") removes s1, while update("n2", "s1") remaps s1 to n2.
		if (newNodeName != null && !newNodeName.equals("")) {
            serverNodeMap.put(serverName, newNodeName);
		} else {
            serverNodeMap.remove(serverName);
		}
	}

	public void stopService() throws JeusException {
        // The map is cleared and observers are removed before the handler reference is dropped.
        // Each observer is unregistered under the same lock used when it was added, and then the
        // list is emptied so a later startService starts fresh.
        serverNodeMap.clear();
        synchronized (observersAdded) {
            for (NodeNameTypeObserver nodeNameTypeObserver: observersAdded) {
                ConfigurationManagerAgentService.removeDomainListener(nodeNameTypeObserver);
            }
            observersAdded.clear();
        }
		nodeTaskHandler = null;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Node(Physical Machine) methods
	// ///////////////////////////////////////////////////////////////////////////////

	public void addNode(Node node) throws JAXBException, IOException, NodeAlreadyExistsException {
        // Adding and deleting a node both need the "edit" action on that node's resource
        // permission.
        checkPermissionWithRuntimeException(getNodeResourcePermission(node.getNodeName(), EDIT_NODE_PERMISSION_NAME));
		nodeTaskHandler.addNode(node);
	}

	public void deleteNode(String nodeName) throws JAXBException, IOException, NoSuchNodeException {
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, EDIT_NODE_PERMISSION_NAME));
		nodeTaskHandler.deleteNode(nodeName);
	}

	/**
	 * No permission check is made for reads such as getNodeClone, getNodeInfo, getNodeNames and
	 * nodeExist.
	 */
	public Node getNodeClone(String nodeName) throws NoSuchNodeException {
		return nodeTaskHandler.getNodeClone(nodeName);
	}

	public String getNodeInfo(String nodeName) throws NoSuchNodeException {
		return nodeTaskHandler.getNodeClone(nodeName).toString();
	}

	public Set<String> getNodeNames() {
		return nodeTaskHandler.getNodeNames();
	}

	/**
	 * Existence is tested by attempting the clone: NoSuchNodeException means false, and any other
	 * exception propagates.
	 */
	public boolean nodeExist(String nodeName) {
		try {
            nodeTaskHandler.getNodeClone(nodeName);
			return true;
		} catch (NoSuchNodeException e) {
			return false;
		}
	}

	/**
	 * send Domain Configuration file to server.
	 * @param serverName target serverName
	 */
	public void sendDomainConfigToServer(String serverName) throws NodeTaskCommandException, IOException,
			NoSuchNodeException {
        // The server is resolved to its node through the map first, so an unmapped server throws
        // NoSuchNodeException before the handler is called.
        nodeTaskHandler.sendDomainConfigToServer(getNodeName(serverName), domainName);
	}

	/**
	 * Make standard Zip file to send remote host
	 */
	public void makeStandardDomainZipFile() throws IOException,
    NoSuchNodeException {
        // Uses the domain name cached by startService; no permission is checked.
        nodeTaskHandler.makeStandardDomainZipFile(domainName);

    }

	public void sendJeus(String nodeName) throws IOException,
			SSHCommandException, NoSuchNodeException {
        // sendJeus, unPackZipFile, removeZipFile and innerInstall all need the "install" action on
        // the target node. isInstalled and executeJava do not check permissions.
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeTaskHandler.sendJeus(nodeName);
	}

	public void unPackZipFile(String nodeName) throws IOException,
			NodeTaskCommandException, NoSuchNodeException {
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeTaskHandler.unPackZipFile(nodeName);
    }

	public void removeZipFile(String nodeName) throws IOException,
			NodeTaskCommandException, NoSuchNodeException {
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeTaskHandler.removeZipFile(nodeName);

    }

	public void innerInstall(String nodeName) throws IOException,
			NodeTaskCommandException, NoSuchNodeException {
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, INSTALL));
        nodeTaskHandler.innerInstall(nodeName);
	}

	public boolean isInstalled(String nodeName) throws SSHCommandException,
			IOException, NoSuchNodeException {
        return nodeTaskHandler.isInstalled(nodeName);
	}

	public String executeJava(String nodeName)
			throws NodeTaskCommandException, IOException, NoSuchNodeException {
        return nodeTaskHandler.executeJava(nodeName);
	}

	public ManagedServerState startServer(String serverName, boolean force, boolean standby)
			throws NoSuchNodeException, NodeTaskCommandException, IOException {

        // This overload uses the local server's own address as the admin server URL and then
        // delegates to the four-argument startServer.
        String dasurl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
        if (logger.isLoggable(_28_LEVEL)) {
            logger.log(_28_LEVEL, _28);
        }

		return startServer(serverName, dasurl, force, standby);
	}

	public ManagedServerState startServer(String serverName, String dasUrl, boolean force, boolean standby)
			throws NoSuchNodeException, NodeTaskCommandException, IOException {
		// Asking to start the admin server returns RUNNING at once, with no permission check and
		// no handler call.
		if (serverName.equals(dasName)) {
			return ManagedServerState.RUNNING;
		}

        // The "boot" permission is checked before the node lookup, so a caller without permission
        // fails even for an unmapped server.
        checkPermissionWithRuntimeException(getServerResourcePermission(serverName, "boot"));

		String nodeName = getNodeName(serverName);

		// The current caller's user name and password are forwarded to the handler so the started
		// server can be reached with the same credentials.
		String[] userpass = getUserPass();
		String user = userpass[0];
		String pass = userpass[1];

        return nodeTaskHandler.startServer(nodeName, dasUrl, domainName, serverName, user,
				pass, force, standby, false);
	}

    public void applyPatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError, Map<String, String> resultMap)
            throws NodeTaskCommandException, NoSuchNodeException, IOException {

		// Needs the domain "apply-patch" permission before the handler is checked or called.
		checkPermissionWithRuntimeException(getDomainResourcePermission("apply-patch"));

        if (nodeTaskHandler == null) {
            throw new NodeTaskCommandException(
                    ErrorMsgManager.getErrorStringMessage(_201));
        }

        String result;
        try {
            // A RollbackPatchException from the handler is answered by removing the same patch
            // with rollback set to true; the method then returns without any rolling step.
            result = nodeTaskHandler.applyPatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, resultMap);
        } catch (RollbackPatchException e) {
            // If applying fails with a rollback request, the same patch is removed with rollback
            // set to true and nothing further is done here. Only the file name is passed on, as
            // below, because removePatch rejects absolute paths.
            removePatch(new File(filename).getName(), nodeSet, rollingPatch, noDAS, actionOnError, true, resultMap);
            return;
        }
        
        // In rolling mode, the handler patches managed servers from here when noDAS is set, or
        // when a non-empty nodeSet leaves out this server's node, or when the handler returned
        // null and filled no results. Example: nodeSet {n1, n2} with myNodeName n0 rolls at once.
        // In any other case nothing more is done here.
        if (rollingPatch) {
            if (noDAS ||
                (nodeSet != null && !nodeSet.isEmpty() && !nodeSet.contains(myNodeName)) ||
                (result == null && resultMap.isEmpty())) {
                try {
                    nodeTaskHandler.rollingPatchToManagedServers(resultMap);
                } catch (RollbackPatchException e) {
                    // A rollback request raised during the rolling step is handled like one raised
                    // from applyPatch: the patch's bare file name is removed with rollback set to
                    // true.
                    File patchFile = new File(filename);
                    removePatch(patchFile.getName(), nodeSet, rollingPatch, noDAS, actionOnError, true, resultMap);
                }
            }
        }
    }

    public void removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError, Map<String, String> resultMap)
            throws NodeTaskCommandException, NoSuchNodeException, IOException {

        removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, false, resultMap);
    }

    public void removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError, boolean rollback, Map<String, String> resultMap)
            throws NodeTaskCommandException, NoSuchNodeException, IOException {

		// Needs the domain "remove-patch" permission. The rollback path from applyPatch and
		// RollingPatchWorkImpl goes through here too, so that caller's subject must also hold it.
		checkPermissionWithRuntimeException(getDomainResourcePermission("remove-patch"));

        if (nodeTaskHandler == null) {
            throw new NodeTaskCommandException(
                    ErrorMsgManager.getErrorStringMessage(_201));
        }

        // Only relative patch names are accepted. Example: "C:/p.jar" has ":/" at index 1 and is
        // rejected, and "/p.jar" starts with "/" and is rejected, while "p.jar" passes. A null or
        // empty name skips this check and goes to the handler unchanged.
        if (filename != null && !filename.isEmpty()) {
            File patchFile = new File(filename);
            if (patchFile.isAbsolute() || filename.startsWith("/") ||
                filename.indexOf(":/") > 0 || filename.indexOf(":\\") > 0) {
                throw new NodeTaskCommandException(ErrorMsgManager.getErrorStringMessage(_202));
            }
        }

        String result = nodeTaskHandler.removePatch(filename, nodeSet, rollingPatch, noDAS, actionOnError, rollback, resultMap);
        // Same three conditions as in applyPatch for rolling the removal out to managed servers
        // right away.
        if (rollingPatch) {
            if (noDAS ||
                (nodeSet != null && !nodeSet.isEmpty() && !nodeSet.contains(myNodeName)) || 
                (result == null && resultMap.isEmpty())) {
                nodeTaskHandler.rollingPatchToManagedServers(resultMap);
                return;
            } 
    
            // Otherwise the removal is rolled out only once the named file, or the whole patch
            // directory when no name is given, no longer exists in this server's patch lib
            // directory. If it still exists, nothing more happens here.
            final File patchDir = new File(JeusEnvironment.currentDomain().getServerPatchLibDirPath());
            File patchFile;
            if (filename != null && !filename.isEmpty()) {
                patchFile = new File(patchDir, filename);
            } else {
                patchFile = patchDir;
            }
            if (!patchFile.exists()) {
                nodeTaskHandler.rollingPatchToManagedServers(resultMap);
            }
        }
    }

    public void sendBackupToNode(File backupFile, String nodeName, String remoteDirPath) throws IOException, NoSuchNodeException, NodeTaskCommandException {
		// Needs the domain "das-backup" permission; the handler sends the given file to the remote
		// directory on the node.
		checkPermissionWithRuntimeException(getDomainResourcePermission("das-backup"));

        nodeTaskHandler.sendBackupFileToNode(backupFile, nodeName, remoteDirPath);
    }

    public Map<String, String> getPatchFileList(List<String> nodeList) throws NodeTaskCommandException, NoSuchNodeException {

		// Both patch queries need the domain "patch-info" permission.
		checkPermissionWithRuntimeException(getDomainResourcePermission("patch-info"));

        return nodeTaskHandler.getPatchFileList(nodeList);
    }

    public Map<String, String> getPatchInfo(String nodeName) throws NodeTaskCommandException, NoSuchNodeException {

		checkPermissionWithRuntimeException(getDomainResourcePermission("patch-info"));

        return nodeTaskHandler.getPatchInfo(nodeName);
    }

    public void sendSignalToNodeMananager(boolean isAdminServer, String dasUrl) {
        // Runs asynchronously: the work is only scheduled on the system thread pool, so this
        // returns before any node manager is contacted. No permission is checked.
        if (logger.isLoggable(_304_LEVEL)) {
            logger.log(_304_LEVEL, _304, isAdminServer, dasUrl);
        }

        ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
        SendSignalToNodeManager sendSignalToNodeManager = new SendSignalToNodeManager(isAdminServer, dasUrl);
        systemThreadPool.schedule(sendSignalToNodeManager);
    }

    /**
     * Pool work that tells this server's node manager the domain, admin server, process id, server
     * state, credentials and URLs, retrying while the server or connection is not ready.
     */
    private class SendSignalToNodeManager implements Work {
        private boolean isAdminServer;
        private String dasUrl;

        public SendSignalToNodeManager(boolean isAdminServer, String dasUrl) {
            this.isAdminServer = isAdminServer;
            this.dasUrl = dasUrl;
        }

        public void run() {
            if (logger.isLoggable(_303_LEVEL)) {
                logger.log(_303_LEVEL, _303);
            }

            Node node;
            try {
                // Only nodes of type JAVA get the signal. If this server's node is unknown or of
                // another type, the work ends quietly without logging in.
                node = nodeTaskHandler.getNode(myNodeName);
                if (node.getType() != NODE_TYPE.JAVA) {
                    return;
                }
            } catch (NoSuchNodeException e) {
                return;
            }

            // Logs in as the server's own login user in SYSTEM_DOMAIN only so that getUserPass
            // reads those credentials. It then logs out and switches to the code subject for the
            // rest of the work. This first login happens before the try, so the finally logout
            // only covers the code-subject login.
            loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", Server.getInstance().getLoginUserName(),
                Server.getInstance().getLoginPassword()));

            String[] userpass = getUserPass();
            String user = userpass[0];
            String pass = userpass[1];

            logoutWithRuntimeException();

            loginCodeSubjectWithRuntimeException();

            try {

                // At most 100 attempts. An attempt that finds services down, or that fails with
                // IOException, sleeps one second and retries, so the wait is bounded to roughly
                // 100 seconds. Any other outcome, success or another exception, ends the loop
                // after that attempt.
                int count = 100;
                String successMsg = null;
                while (count > 0) {
                    count--;

                    JeusServerState serverState = Server.getInstance().getServerState();
                    if (!serverState.isServiceUp()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        continue;
                    }

                    try {
                        NodeHandler nodeHandler = node.getNodeHandler();

                        String domainName = JeusEnvironment.currentServerContext().getDomainName();
                        String serverUrl;
                        // The admin server reports the given admin URL as its own URL; a managed
                        // server reports its local address.
                        if (isAdminServer) {
                            serverUrl = dasUrl;
                        } else {
                            serverUrl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
                        }

                        // Fields are joined by single spaces in a fixed order, with serverState
                        // contributing its string form. A value that itself contains a space would
                        // shift every later field.
                        String command = NodeManagerCommand.SET_SERVER_INFO + " " + domainName + " "
                                + dasName + " " + dasUrl + " " + CUtility.thisProcessPID + " "
                                + serverState + " " + user + " " + pass + " " + isAdminServer + " "
                                + myServerName + " " + serverUrl;

                        successMsg = nodeHandler.executeCommand(command);
                    } catch (NodeTaskCommandException e) {
                        if (logger.isLoggable(_58_LEVEL)) {
                            logger.log(_58_LEVEL, _58, e);
                        }
                    } catch (InvalidMessageException e) {
                        if (logger.isLoggable(_59_LEVEL)) {
                            logger.log(_59_LEVEL, _59, e);
                        }
                    } catch (SSLException e) {
                        if (logger.isLoggable(_60_LEVEL)) {
                            logger.log(_60_LEVEL, _60, e);
                        }
                    } catch (IOException e) {
                        // IOException is treated as transient and retried after a pause. The other
                        // caught exceptions are logged once and fall through to the break.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                        continue;
                    } catch (Exception e) {
                        if (logger.isLoggable(_61_LEVEL)) {
                            logger.log(_61_LEVEL, _61, e);
                        }
                    }

                    break;
                }

                // A null or empty reply, including the case where all 100 attempts ran out, is
                // logged as a failure.
                if (successMsg != null && !successMsg.isEmpty()) {
                    if (logger.isLoggable(_57_LEVEL)) {
                        logger.log(_57_LEVEL, _57, successMsg);
                    }
                } else {
                    if (logger.isLoggable(_62_LEVEL)) {
                        logger.log(_62_LEVEL, _62);
                    }
                }
            } finally {
                logoutWithRuntimeException();
            }
        }

        public String getName() {
            return SendSignalToNodeManager.class.getSimpleName();
        }

        public void release() {
        }
    }

    /**
     * Schedules the rolling patch asynchronously, with a fresh result map for each run.
     */
    public void rollingPatchToManagedServers() {
        Work rollingPatchWork= new RollingPatchWorkImpl();
        ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
        systemThreadPool.schedule(rollingPatchWork);
    }

    private class RollingPatchWorkImpl implements Work {
        /**
         * Per-run result map handed to the handler and to the rollback removal; it is never
         * returned to the caller.
         */
        private final Map<String, String> resultMap = new HashMap<String, String>();

        public void run() {
            if (logger.isLoggable(_66_LEVEL)) {
                logger.log(_66_LEVEL, _66);
            }

            // Runs under the code subject. The finally block logs it out whether the rolling step
            // succeeds, triggers a rollback or fails.
            loginCodeSubjectWithRuntimeException();

            try {
                nodeTaskHandler.rollingPatchToManagedServers(resultMap);
            } catch (RollbackPatchException e) {
                // On a rollback request, the patch details are read back from this server's node
                // manager and the patch is removed across the nodes they name. Each step that
                // cannot fetch them returns early.
                e.printStackTrace();
                // Get patch info from this server's node
                String myNodeName = getInstance().getMyNodeName();
                Node myNode = null;
                try {
                    myNode = nodeTaskHandler.getNode(myNodeName);
                } catch (NoSuchNodeException e1) {
                    e1.printStackTrace();
                    return;
                }

                // Stays empty if the node manager call fails; the returns above leave the method
                // before parsing in that case.
                String patchInfos = "";
                try {
                    NodeHandler nodeHandler = myNode.getNodeHandler();
                    patchInfos = nodeHandler.executeCommand(NodeManagerCommand.GET_ROLLING_PATCH_INFO + " " + JeusEnvironment.currentDomain().getName());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return;
                } catch (NodeTaskCommandException e1) {
                    e1.printStackTrace();
                    return;
                }

                // Parse the info, and call NodeTaskHandlerService.removePatch()
                String nodeNames = null;
                String actionOnError = null;
                String filename = null;
                Set<String> nodeSet = new HashSet<String>();
                List<String> patchOptions = new ArrayList<String>();
                // The reply is split on spaces. Token 0 is the comma-separated node list, token 2
                // is actionOnError, and token 3 is the patch name; token 1 and any later tokens
                // are ignored. Example: "n1,n2 x stop p.jar" gives nodes {n1, n2}, action "stop"
                // and file "p.jar". Fewer tokens leave the remaining fields null.
                StringTokenizer tokenizer = new StringTokenizer(patchInfos, " ");
                while (tokenizer.hasMoreTokens()) {
                    patchOptions.add(tokenizer.nextToken());
                }
                for (int i = 0; i < patchOptions.size(); i++) {
                    if (i == 0) { // nodeName
                        nodeNames = patchOptions.get(i);
                    }
                    if (i == 2) { // actionOnError
                        actionOnError = patchOptions.get(i);
                    }
                    if (i == 3) { // patch name
                        filename = patchOptions.get(i);
                    }
                }
                // An empty list or the literal text "null" means every node used by a server in
                // the domain.
                if (nodeNames != null && !nodeNames.isEmpty() && !nodeNames.equals("null")) {
                    StringTokenizer nodeNameTokenizer = new StringTokenizer(nodeNames, ",");
                    while (nodeNameTokenizer.hasMoreTokens()) {
                        String nodeName = nodeNameTokenizer.nextToken().trim();
                        nodeSet.add(nodeName);
                    }
                } else {
                    nodeSet.addAll(getInstance().getNodeSetOnDomain());
                }
                try {
                    // The removal is always rolling, with the admin server included and rollback
                    // set to true. A runtime exception thrown here is not caught by the sibling
                    // catch below and leaves run after the finally logout.
                    removePatch(filename, nodeSet, true, false, actionOnError, true, resultMap);
                } catch (NodeTaskCommandException e1) {
                    e1.printStackTrace();
                } catch (NoSuchNodeException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                // Failures of the rolling step other than a rollback request are only logged.
                if (logger.isLoggable(_67_LEVEL)) {
                    logger.log(_67_LEVEL, _67, e);
                }
            } finally {
                logoutWithRuntimeException();
            }
        }

        public String getName() {
            return "RollingPatchWork";
        }

        public void release() {
        }
    }

	public void uninstall(String nodeName) throws IOException,
			NoSuchNodeException {
        // Needs the "uninstall" action on the node.
        checkPermissionWithRuntimeException(getNodeResourcePermission(nodeName, UNINSTALL));
        nodeTaskHandler.uninstall(nodeName);
	}

	/**
	 * No Protection from Outside
	 *
	 * @param serverName
	 * @return nodeName, mapped with serverName.
	 */
	public String getNodeName(String serverName) throws NoSuchNodeException {
		// A server with no node mapping, including one never listed with a node name, throws
		// NoSuchNodeException naming the server.
		String nodeName = serverNodeMap.get(serverName);
		if (nodeName == null) {
			throw new NoSuchNodeException(ErrorMsgManager.getErrorStringMessage(_13, serverName));
		}
		return nodeName;
	}

	/**
	 * Get user and password from the current subject. If the password has an
	 * algorithm, it is returned as "{algorithm}password".
	 */
	private String[] getUserPass() {
		// Takes the first non-SystemPassword credential in the subject's iteration order. If there
		// is none, the password is an empty string. Example: algorithm "SHA" and password "abc"
		// give "{SHA}abc".
		String[] userpass = new String[2];
		String pass = "";
        Subject currentSubject = getCurrentSubject();
        String user = currentSubject.getPrincipal().getName();

		for (Object o : currentSubject
				.getPrivateCredentials(Password.class)) {
			Password password = (Password) o;
			if (password instanceof SystemPassword)
				continue;
			else if (password.getAlgorithm() == null) {
				pass = password.getPassword();
			} else {
				pass = "{" + password.getAlgorithm() + "}"
						+ password.getPassword();
			}
			break;
		}
		userpass[0] = user;
		userpass[1] = pass;
		return userpass;

	}

    /**
     * Thin delegate so node permission checks in this class read alike.
     */
    private ResourcePermission getNodeResourcePermission(final String nodeName, final String action) {
        return JeusServerPermissions.getNodeResourcePermission(nodeName, action);
    }

    public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(final boolean start) {
		this.startOnBoot = start;
	}

	@Deprecated
	public List<String> getServerNamesInCluster(String clusterName) throws NoSuchClusterException {
		// Throws only when the descriptor lists no servers for the cluster. A cluster holding only
		// the admin server returns an empty list.
		List<String> clusteredServerNames = JEUSConfigurationRoot.getInstance().getDomainDescriptor()
				.getServerNamesFromClusterName(clusterName);
		if (clusteredServerNames.size() == 0) {
			throw new NoSuchClusterException(ErrorMsgManager.getErrorStringMessage(_14, clusterName));
		}

		List<String> result = new ArrayList<String>();
		for (String element : clusteredServerNames) {
			if (!element.equals(dasName)) {
				result.add(element);
			}
		}

		return result;
	}

    public List<String> getManagedServerNamesInDomain() {
		// Every server in the domain except the admin server, whether or not it is mapped to a
		// node.
		List<String> allServerNames = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAllServerNames();

		List<String> result = new ArrayList<String>();
		for (String element : allServerNames) {
			if (!element.equals(dasName)) {
				result.add(element);
			}
		}

		return result;
	}

    public String getJeusVersion(String nodeName) throws NoSuchNodeException, IOException,
            NodeTaskCommandException {
        // The earliest start time among servers mapped to the node is passed along with the
        // version request.
        return nodeTaskHandler.getJeusVersionWithStartedTime(nodeName, getFirstStartedTime(nodeName));
    }

    private long getFirstStartedTime(String nodeName) {
        // Starts at Long.MAX_VALUE, which is returned unchanged when no server maps to the node.
        // Example: servers started at 500 and 300 give 300.
        long firstStartedTime = Long.MAX_VALUE;
        for (String mappedServer : getServerListMappedNode(nodeName)) {
            long startedTime = ManagedServerManager.getServerInfo(mappedServer).getServerStateInfo().getStartedTime();
            if (firstStartedTime > startedTime) {
                firstStartedTime = startedTime;
            }
        }
        return firstStartedTime;
    }

    // Servers mapped to the given node
    public List<String> getServerListMappedNode(String nodeName) {
        List<String> serverList = new ArrayList<String>();
        // Linear scan of the map; each server whose node name equals the given one is collected,
        // in the map's iteration order.
        for( String serverName : serverNodeMap.keySet()) {
            if(nodeName.equals(serverNodeMap.get(serverName))) {
                serverList.add(serverName);
            }
        }
        return serverList;
    }

    public Set<String> getNodeSetOnDomain() {
        // Read-only copy of the nodes used by the servers in the domain
        Set<String> set = new HashSet<String>();
        // Several servers on one node collapse to a single entry, so the set has one element per
        // distinct node.
        set.addAll(serverNodeMap.values());
        return Collections.unmodifiableSet(set);
    }

    public String getMyNodeName() {
        return myNodeName;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Generic Process Models
    ///////////////////////////////////////////////////////////////////////////////

    public void startProcess(String nodeName, String domainName, String processName) {
        // Both process calls pass the caller's domain name straight to the handler rather than the
        // cached one, and check no permission.
        nodeTaskHandler.startProcess(nodeName, domainName, processName);
    }

    public void stopProcess(String nodeName, String domainName, String processName) {
        nodeTaskHandler.stopProcess(nodeName, domainName, processName);
    }
}

/*
 * Drives the node task service of an admin server booted in this JVM against a node manager
 * process running in a second home on the port that replaced 7730. Tests run in name order and
 * share state: the domain is changed and restored, node2 is added and deleted, server1 is started
 * through node1, and z_ stops the service last. Progress on the node side is followed through the
 * lines the node manager prints, matched with await or counted.
 */
package jeus.node;

import static jeus.TestHome.PASSWORD;
import static jeus.TestHome.USER;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jeus.TestHome;
import jeus.TestHome.ServerProcess;
import jeus.config.ConfigurationType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.node.exception.NoSuchClusterException;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeAlreadyExistsException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.nodemanager.SshNodeServer;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * The DAS runs in this JVM; node1's node manager stand-in runs in a home of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeTaskHandlerServiceTest {
    private static TestHome das;
    private static TestHome node1Home;
    private static ServerProcess nodeManager;
    private static NodeTaskHandlerService service;

    @BeforeClass
    public static void start() throws Exception {
        das = new TestHome();
        node1Home = new TestHome(das);
        // The node manager starts before the admin server boots, because setup then waits for it
        // to store adminServer's info.
        nodeManager = node1Home.startNodeManager(das.port(7730));
        // Must be set before Server.main so the in-process admin server uses das as its home.
        System.setProperty("jeus.home", das.home.getPath());
        Server.main(new String[]{"-domain", "domain1", "-server", "adminServer", "-u", USER, "-p", PASSWORD});
        service = NodeTaskHandlerService.getInstance();
        // Waiting for the node's confirmation keeps the first test from running before boot has
        // reached node1.
        nodeManager.await("SET_SERVER_INFO domain1: OK stored adminServer");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only the node manager process is closed; the in-process admin server lives until the JVM
        // exits.
        nodeManager.close();
    }

    @Test
    public void a_serversMappedToNodesFollowTheDomain() throws Exception {
        // All three servers map to node1 in the sample domain; TreeSets make the comparison ignore
        // order.
        assertEquals(new TreeSet<String>(Arrays.asList("adminServer", "server1", "server2")), new TreeSet<String>(service.getServerListMappedNode("node1")));
        assertEquals(Collections.singleton("node1"), service.getNodeSetOnDomain());
        assertEquals("node1", service.getMyNodeName());
        assertEquals("adminServer", service.getDasName());
        assertEquals(Arrays.asList("server1", "server2"), service.getServerNamesInCluster("cluster1"));
        // An unknown cluster name throws NoSuchClusterException instead of returning an empty
        // list.
        assertEquals(Arrays.asList("server1", "server2"), service.getManagedServerNamesInDomain());
        try {
            service.getServerNamesInCluster("cluster9");
            fail();
        } catch (NoSuchClusterException expected) {
        }

        // The deep copy is edited so that before stays as loaded, then both go through the agent's
        // resynchronization as old and new configuration.
        DomainType before = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        DomainType after = (DomainType) JeusBindingInterface.copy(before);
        // The node change comes before the removal, while index 2 still points at the third
        // server; the asserts show it is server2 and the removed index 1 is server1.
        after.servers.get(2).nodeName = "node2";
        after.servers.remove(1);
        after.clusters.clear();
        resynchronize(before, after);
        assertEquals("node2", service.getNodeName("server2"));
        try {
            service.getNodeName("server1");
            fail();
        } catch (NoSuchNodeException expected) {
        }
        // Swapping the arguments restores the original mapping for the later tests.
        resynchronize(after, before);
        assertEquals("node1", service.getNodeName("server1"));
        assertEquals("node1", service.getNodeName("server2"));
    }

    private static void resynchronize(DomainType before, DomainType after) {
        ConfigurationManagerAgentService.getInstance().resynchronizeConfigurations(Collections.singletonMap(ConfigurationType.DOMAIN_TYPE, before),
                Collections.singletonMap(ConfigurationType.DOMAIN_TYPE, after));
    }

    @Test
    public void b_nodesAreKeptInTheNodesFile() throws Exception {
        // Port 1 gives the clone check below a stored value to compare against.
        Node node2 = new Node();
        node2.name = "node2";
        node2.port = 1;
        service.addNode(node2);
        try {
            service.addNode(node2);
            fail();
        } catch (NodeAlreadyExistsException expected) {
        }
        File nodesFile = new File(das.config, "nodes.xml");
        // addNode writes the node into nodes.xml at once, and deleteNode takes every mention of it
        // out again.
        assertTrue(TestHome.read(nodesFile).contains("<name>node2</name>"));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("node1", "node2")), service.getNodeNames());
        assertTrue(service.getNodeInfo("node2").contains("node node2 (JAVA)"));
        // getNodeClone returns a copy, so setting its port to 2 leaves the stored port at 1.
        service.getNodeClone("node2").port = 2;
        assertEquals(1, service.getNodeClone("node2").port);
        service.deleteNode("node2");
        assertFalse(service.nodeExist("node2") || TestHome.read(nodesFile).contains("node2"));
        try {
            service.deleteNode("node2");
            fail();
        } catch (NoSuchNodeException expected) {
        }
    }

    @Test
    public void c_domainGoesToTheServersNode() throws Exception {
        // The node's web.xml is deleted first, so an equal file afterwards can only have come from
        // the admin side.
        File nodeWebXml = new File(node1Home.config, "web.xml");
        assertTrue(nodeWebXml.delete());
        // The zip is made before the new web.xml exists, yet the node must end up with the new
        // content, so sending has to carry the current config.
        service.makeStandardDomainZipFile();
        Files.write(new File(das.config, "web.xml").toPath(), "<web-app/>".getBytes());
        service.sendDomainConfigToServer("server1");
        assertEquals(TestHome.read(new File(das.config, "web.xml")), TestHome.read(nodeWebXml));
    }

    @Test
    public void d_managedServerStartsThroughItsNode() throws Exception {
        // The admin server already runs in this JVM and reports RUNNING; a server with no node
        // throws NoSuchNodeException.
        assertEquals(ManagedServerState.RUNNING, service.startServer("adminServer", false, false));
        try {
            service.startServer("server9", false, false);
            fail();
        } catch (NoSuchNodeException expected) {
        }
        // With the last flag true, server1 comes up through node1 as STANDBY.
        assertEquals(ManagedServerState.STANDBY, service.startServer("server1", false, true));
        // Waits until the node has stored server1's info; a second start must then fail with a
        // message naming it as running.
        nodeManager.await("SET_SERVER_INFO domain1: OK stored server1");
        try {
            service.startServer("server1", false, false);
            fail();
        } catch (NodeTaskCommandException e) {
            assertEquals("server1 is running.", e.getMessage());
        }
        // Stopping and starting through the node's process commands leaves server1 RUNNING as
        // tracked by the managed server manager.
        service.stopProcess("node1", "domain1", "server1");
        service.startProcess("node1", "domain1", "server1");
        assertEquals(ManagedServerState.RUNNING, ManagedServerManager.getServerState("server1"));
        assertTrue(service.getJeusVersion("node1").startsWith("1.0 patches"));
    }

    @Test
    public void e_patchesAndBackups() throws Exception {
        // An empty temporary jar is enough; the patch lands under lib/patch of the domain in both
        // homes under its own file name.
        File patch = File.createTempFile("patch", ".jar");
        File dasPatch = new File(das.home, "domains/domain1/lib/patch/" + patch.getName());
        File nodePatch = new File(node1Home.home, "domains/domain1/lib/patch/" + patch.getName());
        Map<String, String> result = new HashMap<String, String>();
        // With no node set given, the patch reaches both the admin and node1 homes and the result
        // map stays empty.
        service.applyPatch(patch.getPath(), null, false, false, "stop", result);
        assertTrue(dasPatch.exists() && nodePatch.exists() && result.isEmpty());
        assertEquals(Collections.singletonMap("node1", patch.getName()), service.getPatchFileList(Collections.singletonList("node1")));
        assertEquals(Collections.singletonMap(patch.getName(), "0"), service.getPatchInfo("node1"));
        service.removePatch(patch.getName(), null, false, false, "stop", result);
        assertFalse(dasPatch.exists() || nodePatch.exists());
        try {
            // removePatch takes the file name; a full path fails with a message about relative
            // paths.
            service.removePatch(patch.getPath(), null, false, false, "stop", result);
            fail();
        } catch (NodeTaskCommandException e) {
            assertTrue(e.getMessage().contains("relative"));
        }

        // node9 fails after node1 took the patch: the rollback removes it again
        service.applyPatch(patch.getPath(), new LinkedHashSet<String>(Arrays.asList("node1", "node9")), false, false, "rollback", result);
        assertFalse(dasPatch.exists() || nodePatch.exists());
        // The path with x appended names no file, so nothing of that name reaches the node.
        service.applyPatch(patch + "x", Collections.singleton("node1"), false, true, "stop", result);
        assertFalse(new File(nodePatch + "x").exists());

        // the rolling pass restarts the running managed server
        int starts = count("START_PROCESS domain1: OK");
        service.applyPatch(patch.getPath(), Collections.singleton("node1"), true, false, "stop", new HashMap<String, String>());
        awaitStarts(starts + 1);
        // Asked directly, the node reports its name, apply, the failure mode given above and the
        // patch name.
        assertEquals("node1 apply stop " + patch.getName(), new NodeHandler("localhost", das.port(7730)).executeCommand("GET_ROLLING_PATCH_INFO domain1"));
        // A second rolling pass restarts server1 once more.
        service.rollingPatchToManagedServers();
        awaitStarts(starts + 2);

        // Copies the file into the named folder under node1's home.
        service.sendBackupToNode(patch, "node1", "backup");
        assertTrue(new File(node1Home.home, "backup/" + patch.getName()).exists());

        // node1 out of reach: the rolling pass fails, and with no patch info nothing is removed
        Node node1 = NodeTaskHandler.getInstance().getNode("node1");
        // A free port where nothing listens makes node1 unreachable; the sleep gives the pass time
        // to fail before the real port is restored.
        node1.port = TestHome.freePort();
        service.rollingPatchToManagedServers();
        Thread.sleep(2000);
        node1.port = das.port(7730);
        assertTrue(dasPatch.exists());
    }

    private static int count(String text) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts matches even at the
        // end. Example: "a X b X" split on X gives three pieces, count 2.
        return nodeManager.output.toString().split(text, -1).length - 1;
    }

    /** The node manager's output is read on a thread of its own, so its lines come a little later. */
    private static void awaitStarts(int starts) throws InterruptedException {
        // Polls up to 300 times at 100 ms, then asserts the exact count, so an extra start fails
        // too.
        for (int i = 0; i < 300 && count("START_PROCESS domain1: OK") < starts; i++) {
            Thread.sleep(100);
        }
        assertEquals(starts, count("START_PROCESS domain1: OK"));
    }

    @Test
    public void f_sshNodeInstall() throws Exception {
        // An SSH server started in this JVM on a free port serves as the remote host, and jeusHome
        // is a fresh temporary folder.
        int sshPort = TestHome.freePort();
        SshNodeServer.start(sshPort, "nodeuser", "nodepassword");
        Node node = new Node();
        node.name = "sshnode";
        node.type = NODE_TYPE.SSH;
        node.port = TestHome.freePort();
        node.sshPort = sshPort;
        node.sshUser = "nodeuser";
        node.sshPassword = "nodepassword";
        node.jeusHome = Files.createTempDirectory("remote").toString();
        service.addNode(node);

        assertFalse(service.isInstalled("sshnode"));
        // The install runs in steps in this order: send the archive, unpack it, remove the zip,
        // then finish; jeus.zip must be gone afterwards.
        service.sendJeus("sshnode");
        service.unPackZipFile("sshnode");
        service.removeZipFile("sshnode");
        service.innerInstall("sshnode");
        assertTrue(service.isInstalled("sshnode"));
        assertFalse(new File(node.jeusHome, "jeus.zip").exists());
        // executeJava returns the started process id as text, and the finally destroys that
        // process even when the version check fails.
        long pid = Long.parseLong(service.executeJava("sshnode"));
        try {
            String version = null;
            // Retries up to 100 times at 100 ms while the new node manager's port still refuses
            // connections.
            for (int i = 0; i < 100 && version == null; i++) {
                try {
                    version = node.getNodeHandler().executeCommand("GET_VERSION domain1 0");
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals("1.0 patches []", version);
        } finally {
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
        service.uninstall("sshnode");
        assertFalse(service.isInstalled("sshnode"));

        // A clone with the same remote home but a wrong password makes isInstalled fail with
        // SSHCommandException.
        Node wrong = node.clone();
        wrong.name = "wrongpassword";
        wrong.sshPassword = "guess";
        service.addNode(wrong);
        try {
            service.isInstalled("wrongpassword");
            fail();
        } catch (SSHCommandException expected) {
        }
    }

    @Test
    public void z_stoppedServiceRefusesPatches() throws Exception {
        // Named z_ to run last: server1 is stopped first, then the service, after which node
        // mappings are empty and applyPatch is refused with a fixed message.
        service.stopProcess("node1", "domain1", "server1");
        service.stopService();
        assertTrue(service.getServerListMappedNode("node1").isEmpty());
        try {
            service.applyPatch("p.jar", null, false, false, "stop", new HashMap<String, String>());
            fail();
        } catch (NodeTaskCommandException e) {
            assertEquals("The node task service is stopped.", e.getMessage());
        }
    }
}

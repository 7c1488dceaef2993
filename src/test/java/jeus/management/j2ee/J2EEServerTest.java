/*
 * Tests the server management bean against two live servers: adminServer runs as a child process
 * booted in standby and is driven through a JMX proxy, while server1 boots in this JVM from a
 * second home that shares the port map and points at the admin server's base port. Name order runs
 * a_lifecycle first, so it sees the fresh standby state before any other test. After all tests the
 * admin server is told to go down and must exit within 20 seconds.
 */
package jeus.management.j2ee;

import static jeus.TestHome.PASSWORD;
import static jeus.TestHome.USER;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jeus.TestHome;
import jeus.TestHome.ServerProcess;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.identity.JeusEngineType;
import jeus.server.jbatch.BatchThreadPoolThreadFactory;
import jeus.transport.unification.UnifiedTransportServerInfo;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.Work;

/**
 * The DAS runs as a process, reached over JMX; server1 runs in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J2EEServerTest {
    /**
     * Shared by all tests and set once in start(); ms is server1's bean inside this JVM.
     */
    private static TestHome das;
    private static ServerProcess dasProcess;
    private static MBeanServerConnection dasConnection;
    private static ObjectName dasName;
    private static J2EEServerMBean dasBean;
    private static J2EEServer ms;

    @BeforeClass
    public static void start() throws Exception {
        das = new TestHome();
        // The -standby flag stops boot at STANDBY, which the await pattern in start accepts as
        // ready.
        dasProcess = das.start("-server", "adminServer", "-u", USER, "-p", PASSWORD, "-standby");
        dasConnection = connect(USER, PASSWORD);
        dasName = new ObjectName("JEUS:J2EEDomain=domain1,j2eeType=J2EEServer,name=adminServer");
        dasBean = JMX.newMBeanProxy(dasConnection, dasName, J2EEServerMBean.class);
        // server1's home copies the admin home's config and ports, so its -dasurl below reaches
        // the running admin server.
        TestHome msHome = new TestHome(das);
        // Must be set before Server.main so that the in-process server uses msHome.
        System.setProperty("jeus.home", msHome.home.getPath());
        Server.main(new String[]{"-domain", "domain1", "-server", "server1", "-u", USER, "-p", PASSWORD, "-dasurl", "localhost:" + das.port(9736)});
        ms = J2EEServer.getInstance();
    }

    /**
     * JMX listens on the free port that replaced 9737; the login goes in the standard credentials
     * entry as a two-element array.
     */
    private static MBeanServerConnection connect(String user, String password) throws Exception {
        return JMXConnectorFactory.connect(Server.getJMXServiceURL("localhost", das.port(9737)),
                Collections.singletonMap(JMXConnector.CREDENTIALS, new String[]{user, password})).getMBeanServerConnection();
    }

    @AfterClass
    public static void down() throws Exception {
        assertTrue(dasBean.down(-1));
        // waitFor returns false if the process is still alive after 20 seconds, which fails the
        // class.
        assertTrue(dasProcess.process.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    public void a_lifecycle() throws Exception {
        // Right after boot the bean reports STANDBY and no alive servers.
        assertEquals(JeusServerState.STANDBY, dasBean.getCurrentStatus());
        assertEquals(Collections.emptyList(), dasBean.getAliveServerNames());
        // Each transition must succeed once and return false when repeated, covering the guards on
        // start from standby and on resume.
        assertTrue(dasBean.startOnStandby(false));
        assertFalse(dasBean.startOnStandby(false));
        assertEquals(JeusServerState.RUNNING, dasBean.getCurrentStatus());
        assertTrue(dasBean.suspend(1000));
        assertEquals(JeusServerState.SUSPENDED, dasBean.getCurrentStatus());
        assertTrue(dasBean.resume());
        assertFalse(dasBean.resume());
        // Once running again, adminServer lists itself as alive.
        assertEquals(Collections.singletonList("adminServer"), dasBean.getAliveServerNames());
    }

    @Test
    public void identityAndItsPermission() throws Exception {
        assertEquals("adminServer", dasBean.getServerName());
        assertEquals("1.0", dasBean.getserverVersion());
        assertEquals("EXAMPLE VENDOR", dasBean.getserverVendor());
        // The bean's PID must be the operating system id of the child this test launched.
        assertEquals(dasProcess.process.pid(), dasBean.getPID());
        // Checks only that the started time contains the current year, which holds for any format
        // that prints it.
        assertTrue(dasBean.getStartedTime().contains(String.valueOf(java.time.Year.now())));
        // Canonical paths resolve any links in the temporary directory path before comparing.
        assertEquals(das.home.getCanonicalPath(), dasBean.getJeusHome());
        assertEquals(new File(das.home, "domains/domain1").getCanonicalPath(), dasBean.getDomainHome());
        assertEquals(new File(das.home, "domains/domain1/servers/adminServer").getCanonicalPath(), dasBean.getServerHome());
        assertEquals("adminServer", dasBean.getDomainAdminServerName());
        // The guest login connects, but every call, getter or setter alike, must be refused with
        // SecurityException, and the getter's message begins with the user name.
        J2EEServerMBean guest = JMX.newMBeanProxy(connect("guest", "guest1"), dasName, J2EEServerMBean.class);
        assertTrue(assertThrows(SecurityException.class, guest::getServerName).getMessage().startsWith("guest has no"));
        assertThrows(SecurityException.class, () -> guest.setActionOnResourceLeak("NoAction"));
        assertThrows(SecurityException.class, () -> guest.getServerLog("2026.01.01 00:00:00", "2026.01.01 00:00:01", 0));
    }

    @Test
    public void enginesByFlagsAndOnDemand() throws Exception {
        // The admin server reports two engines; server1 is checked through J2EEServer's static
        // flags, with web and JMS in use and EJB not.
        assertEquals(2, dasBean.getEngines().length);
        assertTrue(J2EEServer.useWebEngine() && J2EEServer.useJMSEngine() && !J2EEServer.useEJBEngine());
        // With init on startup off, the web engine neither runs nor exists until it is asked for.
        assertFalse(J2EEServer.isEngineInitOnStartup() || J2EEServer.isWebEngineOn() || J2EEServer.doesWebEngineExist());
        J2EEServer.createAndStartEngine(JeusEngineType.WEB);
        // Creating the web engine on demand leaves JMS off, and the engine's ObjectName carries
        // jeusType WebEngine.
        assertTrue(J2EEServer.isWebEngineOn() && J2EEServer.doesWebEngineExist() && !J2EEServer.isJMSEngineOn());
        assertEquals("WebEngine", ms.getEngines()[0].getKeyProperty("jeusType"));
    }

    @Test
    public void childrenAreSortedByTypeForTheCodeSubjectOnly() throws Exception {
        // One child for each of the four lists checked below, plus a fifth whose type is outside
        // them.
        ObjectName[] children = {new ObjectName("JEUS:j2eeType=JVM,name=a"), new ObjectName("JEUS:j2eeType=JDBCResource,name=b"),
                new ObjectName("JEUS:j2eeType=WebModule,name=c"), new ObjectName("JEUS:j2eeType=JeusService,name=d"),
                new ObjectName("JEUS:j2eeType=Other,name=e")};
        // Without a logged-in code subject, addChild must throw SecurityException.
        try {
            ms.addChild(children[0]);
            fail();
        } catch (SecurityException expected) {
        }
        // The finally block logs out even when an assertion fails, so the login does not outlive
        // this test.
        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {
            for (ObjectName child : children) {
                ms.addChild(child);
            }
            // Children are filed by j2eeType: JVM into javaVMs, JDBCResource into resources,
            // WebModule into deployedObjects and JeusService into jeusServices.
            assertEquals(Arrays.asList(children[0].toString(), children[1].toString(), children[2].toString(), children[3].toString()),
                    Arrays.asList(ms.getjavaVMs()[0], ms.getresources()[0], ms.getdeployedObjects()[0], ms.getjeusServices()[0]));
            for (ObjectName child : children) {
                ms.removeChild(child);
            }
            // Removing all five children leaves the four lists empty.
            assertEquals(0, ms.getjavaVMs().length + ms.getresources().length + ms.getdeployedObjects().length + ms.getjeusServices().length);
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    @Test
    public void clusterAndServers() {
        assertEquals("cluster1", ms.getClusterName());
        // The admin server belongs to no cluster and reports null.
        assertNull(dasBean.getClusterName());
        assertEquals(Arrays.asList("server1", "server2"), dasBean.getServerNameListFromClusterName("cluster1"));
        assertEquals(Arrays.asList("adminServer", "server1", "server2"), dasBean.getAllServerNames());
        // From server1's side only server1 is listed as alive.
        assertEquals(Collections.singletonList("server1"), ms.getAliveServerNames());
    }

    @Test
    public void threadDumpResourceLeakActionAndCompiler() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failing dump cannot
        // leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dump));
        try {
            ms.dumpThread();
        } finally {
            System.setOut(out);
        }
        assertTrue(dump.toString(), dump.toString().contains("jeus.util.CUtility.dumpThreadStack("));

        assertEquals("NoAction", dasBean.getActionOnResourceLeak());
        // AutoClose is never reset, so it stays set on the admin server for the remaining tests.
        dasBean.setActionOnResourceLeak("AutoClose");
        assertEquals("AutoClose", dasBean.getActionOnResourceLeak());
        try {
            dasBean.setActionOnResourceLeak("Close");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // The relative path resolves against the admin server's home, where bootstrap.jar exists;
        // for a missing jar the exception message ends with the path and a trailing space.
        String compiled = dasBean.ejbCompiler(new String[]{"lib/system/bootstrap.jar"});
        assertTrue(compiled, compiled.contains("classes compiled"));
        try {
            dasBean.ejbCompiler(new String[]{"no/such.jar"});
            fail();
        } catch (JeusServerException e) {
            assertTrue(e.getMessage().endsWith("no/such.jar "));
        }
    }

    @Test
    public void networkListeners() {
        // The admin server has one listener, base, on the port that replaced 9736; it is found by
        // name, by socket ID and by address, while an unknown name such as http throws
        // IllegalArgumentException.
        UnifiedTransportServerInfo base = dasBean.getNetworkListenerInfo("base");
        assertEquals("localhost:" + das.port(9736), base.getSocketID().toString());
        assertEquals(base.getSocketID(), dasBean.getNetworkListenerInfo(base.getSocketID()).getSocketID());
        assertEquals("base", dasBean.getNetworkListenerInfo(new InetSocketAddress("localhost", das.port(9736))).getName());
        assertEquals(1, dasBean.getAllNetworkListenerInfo().size());
        try {
            dasBean.getNetworkListenerInfo("http");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void serverLogBetweenTwoTimes() throws Exception {
        // The window runs from an hour before now to an hour after, in the date format the log
        // query expects, so the boot lines fall inside it.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String log = dasBean.getServerLog(now.minusHours(1).format(format), now.plusHours(1).format(format), 0);
        assertTrue(log.contains("adminServer is STANDBY"));
        // The same window with the last argument 1 must leave out the STANDBY line that 0 returns.
        assertFalse(dasBean.getServerLog(now.minusHours(1).format(format), now.plusHours(1).format(format), 1).contains("is STANDBY"));
        // A window lying wholly in the future yields an empty string, not null.
        assertEquals("", dasBean.getServerLog(now.plusHours(1).format(format), now.plusHours(2).format(format), 0));

        // The file is removed by name from the admin server's logs folder; the second call returns
        // false because nothing is left to remove.
        File temp = new File(das.home, "domains/domain1/servers/adminServer/logs/extract.tmp");
        assertTrue(temp.createNewFile());
        assertTrue(dasBean.removeTempServerLog("extract.tmp"));
        assertFalse(dasBean.removeTempServerLog("extract.tmp"));
    }

    @Test
    public void serverInfoDasConnectionThreadPoolsAndEvents() throws Exception {
        // The first two entries of the server info are the name and the current state's enum name.
        assertEquals(Arrays.asList("adminServer", dasBean.getCurrentStatus().name()), Arrays.asList(dasBean.getServerInfo()).subList(0, 2));
        // server1 holds its own JMX connection to the admin server and reads ServerName through
        // it.
        assertEquals("adminServer", ms.getDASMBeanServerConnection().getAttribute(dasName, "ServerName"));

        // One latch holds a system pool task and a batch thread in await until the pool views
        // below have been read; countDown then frees both.
        CountDownLatch release = new CountDownLatch(1);
        ManagedThreadPoolFactory.getSystemThreadPool().schedule(new Work() {
            public void run() {
                await(release);
            }

            public String getName() {
                return "waiting";
            }

            public void release() {
            }
        });
        Executors.newSingleThreadExecutor(new BatchThreadPoolThreadFactory("batch1")).execute(() -> await(release));
        // Gives both threads 200 ms to reach await before their stacks are sampled.
        Thread.sleep(200);
        // With true the thread map holds stack text and one stack shows the waiting task; with
        // false every stack string is empty.
        assertTrue(ms.getThreadPoolInfo(true).get(0).getThreads().values().stream().anyMatch(stack -> stack.contains("CountDownLatch.await")));
        assertTrue(ms.getThreadPoolInfo(false).get(0).getThreads().values().stream().allMatch(String::isEmpty));
        // The first thread from the batch1 factory is keyed batch1-0.
        assertTrue(ms.getBatchThreadPoolInfo(true).get(0).getThreads().get("batch1-0").contains("CountDownLatch.await"));
        release.countDown();

        assertTrue(Arrays.asList(dasBean.getEventTypes()).contains("j2ee.state.running"));
        // The admin bean's MBeanInfo declares exactly one notification type.
        assertEquals(1, dasConnection.getMBeanInfo(dasName).getNotifications().length);
    }

    /**
     * Returns on interruption as well, so a waiter ends either way.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignore) {
        }
    }
}

/*
 * Starts a DAS as a separate process once for the class and runs server1's side in this JVM, using
 * a managed home made from the DAS's home. ConfigurationSynchronizer and ConfigurationUtility
 * reach the DAS through dasInfo. One test checks how the DAS's refusals reach the caller as
 * exceptions. The other changes the DAS's domain.xml and accounts.xml, resynchronizes, and checks
 * the domain listener, the new password, the runtime descriptor and the copied timestamp. The DAS
 * process is closed after all tests.
 */
package jeus.server.filetransfer;

import static jeus.TestHome.PASSWORD;
import static jeus.TestHome.USER;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.TestHome;
import jeus.TestHome.ServerProcess;
import jeus.config.ConfigurationType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.HostInfo;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * The managed server's side in this JVM against a DAS process.
 */
public class ConfigurationSynchronizerTest {
    private static TestHome das;
    private static ServerProcess dasProcess;
    private static HostInfo dasInfo;

    @BeforeClass
    public static void startDas() throws Exception {
        das = new TestHome();
        dasProcess = das.start("-server", "adminServer", "-u", USER, "-p", PASSWORD);
        dasInfo = new HostInfo("localhost", das.port(9736));
        // useInProcess must come before init so the utility's paths point into server1's home.
        new TestHome(das).useInProcess("server1");
        ConfigurationUtility.init();
    }

    @AfterClass
    public static void stopDas() throws Exception {
        dasProcess.close();
    }

    @Test
    public void refusedRequestsComeBackAsTheDasException() throws Exception {
        List<ConfigurationType> types = Collections.singletonList(ConfigurationType.DOMAIN_TYPE);
        Subject admin = Subject.makeSubject("SYSTEM_DOMAIN", USER, PASSWORD);
        try {
            // A wrong domain name arrives as an IllegalStateException carrying the DAS's message,
            // and an unknown server as ServerNotExistException.
            ConfigurationSynchronizer.getInstance(dasInfo, "domain9", "server1", admin, types).downloadConfigFileFromDAS();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("domain9 is not this domain domain1"));
        }
        try {
            ConfigurationSynchronizer.getInstance(dasInfo, "domain1", "server9", admin, types).downloadConfigFileFromDAS();
            fail();
        } catch (ServerNotExistException e) {
            assertTrue(e.getMessage().contains("server9"));
        }
        // guest with guest1 is refused as well as a wrong administrator password; the other test
        // logs guest in after guest1 is replaced by new1, so a valid login alone is not enough
        // here.
        for (Subject user : new Subject[]{Subject.makeSubject("SYSTEM_DOMAIN", USER, "wrong"), Subject.makeSubject("SYSTEM_DOMAIN", "guest", "guest1")}) {
            try {
                ConfigurationSynchronizer.getInstance(dasInfo, "domain1", "server1", user, types).downloadConfigFileFromDAS();
                fail();
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void resynchronizeWhileRunningTakesTheNewDomainAndTellsListeners() throws Exception {
        File dasDomain = new File(das.config, "domain.xml");
        // The plain text replace depends on the exact layout of server2's entry in the file; if it
        // does not match, nothing changes and the listener check fails.
        Files.write(dasDomain.toPath(), TestHome.read(dasDomain).replace("<name>server2</name>\n        <node-name>node1", "<name>server2</name>\n        <node-name>node2").getBytes());
        dasDomain.setLastModified(System.currentTimeMillis() + 2000);
        File accounts = new File(das.config, "security/SYSTEM_DOMAIN/accounts.xml");
        Files.write(accounts.toPath(), TestHome.read(accounts).replace("guest1", "new1").getBytes());
        List<String> told = new ArrayList<String>();
        // The listener records the third server's node before and after, so exactly one call with
        // node1>node2 is expected.
        ConfigurationManagerAgentService.addDomainListener((before, after) -> told.add(before.servers.get(2).nodeName + ">" + after.servers.get(2).nodeName));

        SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", USER, PASSWORD));
        ConfigurationUtility.resynchronizeWithDas(dasInfo);

        assertEquals(Collections.singletonList("node1>node2"), told);
        // This login only succeeds if the changed accounts.xml was downloaded and taken into use.
        SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", "guest", "new1"));
        DomainType runtime = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        assertEquals("node2", runtime.servers.get(2).nodeName);
        // The runtime domain.xml must carry the DAS file's modification time, compared in whole
        // seconds.
        assertEquals(dasDomain.lastModified() / 1000, new File(ConfigurationUtility.getRuntimeXmlPath(ConfigurationType.DOMAIN_TYPE)).lastModified() / 1000);
    }
}

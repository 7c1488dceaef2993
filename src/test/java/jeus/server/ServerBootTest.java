/*
 * Boots a DAS as a separate process and, against it, boots server1 several times from a second
 * home, reading each boot's output to see which configuration files were downloaded. The change
 * helper makes a DAS file differ and look newer. bootServer1 returns the output up to the RUNNING
 * line, and its process is closed before the next boot. The DAS stays up for the whole first test.
 * The second test expects a wrong password to end the DAS process with exit code 1.
 */
package jeus.server;

import static jeus.TestHome.PASSWORD;
import static jeus.TestHome.USER;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import jeus.TestHome;
import jeus.TestHome.ServerProcess;

public class ServerBootTest {
    @Test
    public void managedServerDownloadsWhatChangedOnTheDas() throws Exception {
        TestHome das = new TestHome();
        try (ServerProcess dasProcess = das.start("-server", "adminServer", "-u", USER, "-p", PASSWORD)) {
            dasProcess.await("adminServer is RUNNING");
            // Connecting once checks that the DAS port takes connections before any managed server
            // is pointed at it.
            new Socket("localhost", das.port(9736)).close();
            TestHome ms = new TestHome(das);
            String dasUrl = "localhost:" + das.port(9736);

            // The first boot expects nothing to download, so the managed home built from das
            // starts with configuration matching the DAS's.
            assertTrue(bootServer1(ms, dasUrl).contains("No configuration file changed"));

            change(das, "web.xml");
            assertTrue(bootServer1(ms, dasUrl).contains("Configuration files [web.xml] were downloaded"));
            assertEquals(TestHome.read(new File(das.config, "web.xml")), TestHome.read(new File(ms.config, "web.xml")));

            change(das, "webcommon.xml");
            change(das, "security/SYSTEM_DOMAIN/accounts.xml");
            String output = bootServer1(ms, dasUrl);
            // The output is passed as the failure message so a failed check shows what was logged;
            // both changed files must arrive in the same boot.
            assertTrue(output, output.contains("security/SYSTEM_DOMAIN/accounts.xml") && output.contains("webcommon.xml"));
            for (String name : new String[]{"webcommon.xml", "security/SYSTEM_DOMAIN/accounts.xml"}) {
                assertEquals(TestHome.read(new File(das.config, name)), TestHome.read(new File(ms.config, name)));
            }

            // the DAS's own home: refused as self-sync, nothing comes
            change(das, "web.xml");
            // Booting server1 from the DAS's own home must not copy anything even though web.xml
            // was just changed; the DAS logs the refusal.
            assertTrue(bootServer1(das, dasUrl).contains("No configuration file changed"));
            dasProcess.await("server1 has the same home as the DAS");
        }
    }

    @Test
    public void wrongPasswordIsRefusedAtBoot() throws Exception {
        try (ServerProcess process = new TestHome().start("-server", "adminServer", "-u", USER, "-p", "wrong")) {
            process.await("failed to boot: java.lang.SecurityException: The user administrator failed to log in");
            // waitFor returns the exit code of the process that failed to boot.
            assertEquals(1, process.process.waitFor());
        }
    }

    private static String bootServer1(TestHome home, String dasUrl) throws Exception {
        try (ServerProcess process = home.start("-server", "server1", "-u", USER, "-p", PASSWORD, "-dasurl", dasUrl)) {
            process.await("server1 is RUNNING");
            // The output is read after the RUNNING line was seen, so it holds every download
            // message logged before it.
            return process.output.toString();
        }
    }

    private static void change(TestHome home, String name) throws Exception {
        File file = new File(home.config, name);
        // The nanoTime marker makes each change to the same file distinct, as web.xml is changed
        // twice.
        Files.write(file.toPath(), (TestHome.read(file) + "<!-- changed " + System.nanoTime() + " -->\n").getBytes());
        // The modification time is set two seconds ahead so the DAS copy stays newer than the
        // managed copy even where timestamps keep only whole seconds.
        file.setLastModified(System.currentTimeMillis() + 2000);
    }
}

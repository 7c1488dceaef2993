/*
 * Runs ConfigurationUtility in this JVM against one shared test home acting as adminServer,
 * initialised once for all tests. It covers the registry of configuration types and their file
 * paths, reading root descriptors from XML or from the cache, deep cloning, and writing pending
 * files that are cleaned and validated. It also covers promoting pending or backup files to
 * runtime with a bounded history. Files the tests write stay in the shared home, and
 * writePendingPolicies always starts from the policies read from XML.
 */
package jeus.server.admin.config;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import jeus.TestHome;
import jeus.config.ConfigurationType;
import jeus.config.ConfigurationType.ROOT_TYPE;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.service.internal.ConfigurationException;
import jeus.util.properties.JeusServerProperties;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.DomainType.ClusterType;
import jeus.xml.binding.jeusDD.PoliciesType;

public class ConfigurationUtilityTest {
    /**
     * Types are keyed by root type plus domain name, and a freshly built type is expected to equal
     * these, as the list comparison relies on.
     */
    private static final ConfigurationType ACCOUNTS = new ConfigurationType(ROOT_TYPE.accounts, "SYSTEM_DOMAIN");
    private static final ConfigurationType POLICIES = new ConfigurationType(ROOT_TYPE.policies, "SYSTEM_DOMAIN");
    private static TestHome home;

    @BeforeClass
    public static void init() throws Exception {
        home = new TestHome();
        home.useInProcess("adminServer");
        // init runs after useInProcess so the registry's paths resolve under this home's config
        // folder, which the path assertions expect.
        ConfigurationUtility.init();
    }

    @Test
    public void registryListsTheTypesWithTheirPaths() {
        // The expected order has nine entries, with the two security types before the nodes type,
        // so a newly added security type is expected at index 9.
        assertEquals(Arrays.asList(ConfigurationType.DOMAIN_TYPE, new ConfigurationType(ROOT_TYPE.webXml),
                new ConfigurationType(ROOT_TYPE.webCommonXml), new ConfigurationType(ROOT_TYPE.securityKey),
                new ConfigurationType(ROOT_TYPE.policy), new ConfigurationType(ROOT_TYPE.jarscan), ACCOUNTS, POLICIES,
                ConfigurationType.NODES_TYPE), ConfigurationUtility.getConfigurationTypeList());
        assertEquals(new File(home.config, "security/SYSTEM_DOMAIN/accounts.xml").getPath(), ConfigurationUtility.getRuntimeXmlPath(ACCOUNTS));
        // The relative form uses the config:/ prefix in place of the home's config folder.
        assertEquals("config:/security/SYSTEM_DOMAIN/accounts.xml", ConfigurationUtility.getRelativeRuntimeXmlPath(ACCOUNTS));
        assertTrue(ConfigurationUtility.hasConfig());

        ConfigurationType other = new ConfigurationType(ROOT_TYPE.accounts, "OTHER_DOMAIN");
        ConfigurationUtility.addSecurityXml(other);
        assertEquals(other, ConfigurationUtility.getConfigurationTypeList().get(9));
        assertEquals(new File(home.config, "security/OTHER_DOMAIN/accounts.xml").getPath(), ConfigurationUtility.getRuntimeXmlPath(other));
        // hasConfig is expected to be false while the OTHER_DOMAIN type is registered and true
        // again once it is removed, after which its path lookup gives null.
        assertFalse(ConfigurationUtility.hasConfig());
        ConfigurationUtility.removeSecurityXml(other);
        assertNull(ConfigurationUtility.getRuntimeXmlPath(other));
        assertTrue(ConfigurationUtility.hasConfig());
    }

    @Test
    public void readsFromXmlAndFromCacheAndClones() {
        DomainType fromXml = (DomainType) ConfigurationUtility.getRootTypeFromXml(ConfigurationType.DOMAIN_TYPE);
        assertEquals("adminServer", fromXml.adminServerName);
        // The cache is expected to hand back the very object JEUSConfigurationRoot holds, while
        // reading from XML parses a new one.
        assertSame(JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType(), ConfigurationUtility.getRootTypeFromCache(ConfigurationType.DOMAIN_TYPE));
        assertEquals("administrator", ((AccountsType) ConfigurationUtility.getRootTypeFromXml(ACCOUNTS)).users.get(0).name);
        assertEquals("administrator", ((PoliciesType) ConfigurationUtility.getRootTypeFromCache(POLICIES)).grants.get(0).principal);
        assertNull(ConfigurationUtility.getRootTypeFromXml(ConfigurationType.NODES_TYPE));

        DomainType clone = (DomainType) ConfigurationUtility.cloneJaxbType(ConfigurationType.DOMAIN_TYPE, fromXml);
        // The clone must be deep: nested server entries are different objects, so renaming one in
        // the clone leaves the original unchanged.
        assertNotSame(fromXml.servers.get(0), clone.servers.get(0));
        clone.servers.get(0).name = "changed";
        assertEquals("adminServer", fromXml.servers.get(0).name);
        // A null source, or a source that is not of the type's class (a DomainType for the nodes
        // type), is expected to give null rather than throw.
        assertNull(ConfigurationUtility.cloneJaxbType(ConfigurationType.DOMAIN_TYPE, null));
        assertNull(ConfigurationUtility.cloneJaxbType(ConfigurationType.NODES_TYPE, fromXml));
    }

    @Test
    public void writePendingCleansAndValidates() throws Exception {
        File pendingDomain = new File(home.config, ".pending/domain.xml");
        DomainType invalid = (DomainType) ConfigurationUtility.getRootTypeFromXml(ConfigurationType.DOMAIN_TYPE);
        invalid.adminServerName = "noSuchServer";
        try {
            // An admin server name that matches no server must fail validation, and no pending
            // domain.xml may be left behind.
            ConfigurationUtility.writePendingXml(ConfigurationType.DOMAIN_TYPE, invalid);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage().startsWith("Writing domain.xml failed"));
        }
        assertFalse(pendingDomain.exists());

        DomainType domain = (DomainType) ConfigurationUtility.getRootTypeFromXml(ConfigurationType.DOMAIN_TYPE);
        // A blank server name and an empty cluster are expected to be dropped from the passed
        // object itself before writing, leaving one cluster with server1 and server2.
        domain.clusters.get(0).serverNames.add(" ");
        domain.clusters.add(new ClusterType());
        ConfigurationUtility.writePendingXml(ConfigurationType.DOMAIN_TYPE, domain);
        assertEquals(Arrays.asList("server1", "server2"), domain.clusters.get(0).serverNames);
        assertEquals(1, domain.clusters.size());
        assertTrue(pendingDomain.exists());
        // Writing a domain descriptor under the jarscan type must fail, with a cause whose message
        // names jarscan.
        assertTrue(assertThrows(ConfigurationException.class, () -> ConfigurationUtility.writePendingXml(new ConfigurationType(ROOT_TYPE.jarscan), domain)).getCause().getMessage().contains("jarscan"));

        AccountsType accounts = (AccountsType) ConfigurationUtility.getRootTypeFromXml(ACCOUNTS);
        // The first user is already administrator, so this makes a duplicate user name, which must
        // be refused; renaming it to operator lets the write pass.
        accounts.users.get(1).name = "administrator";
        try {
            ConfigurationUtility.writePendingXml(ACCOUNTS, accounts);
            fail();
        } catch (ConfigurationException expected) {
        }
        accounts.users.get(1).name = "operator";
        ConfigurationUtility.writePendingXml(ACCOUNTS, accounts);
        writePendingPolicies("resource");
        assertTrue(TestHome.read(new File(home.config, ".pending/security/SYSTEM_DOMAIN/accounts.xml")).contains("operator"));
        assertTrue(TestHome.read(new File(home.config, ".pending/security/SYSTEM_DOMAIN/policies.xml")).contains("resource"));
    }

    @Test
    public void pendingToRuntimeKeepsHistoryOrNone() throws Exception {
        File history = new File(home.config, ".history");
        // With CONFIG_FILE_BACKUP_SIZE at 2, three promotions each move the earlier runtime file
        // into .history, yet only two history files are expected to remain.
        JeusServerProperties.CONFIG_FILE_BACKUP_SIZE = 2;
        for (int i = 0; i < 3; i++) {
            writePendingPolicies("resource" + i);
            ConfigurationUtility.updatePendingToRuntimeXml(POLICIES);
        }
        assertEquals(2, history.list().length);
        assertTrue(runtimePolicies().contains("resource2"));

        // the pending file is gone, so the rename fails and the rotated file comes back
        try {
            ConfigurationUtility.updatePendingToRuntimeXml(POLICIES);
            fail();
        } catch (ConfigurationException expected) {
        }
        assertTrue(runtimePolicies().contains("resource2"));

        // With the size at 0, promotion is expected to keep no history, and the .history folder is
        // gone altogether.
        JeusServerProperties.CONFIG_FILE_BACKUP_SIZE = 0;
        writePendingPolicies("resource3");
        ConfigurationUtility.updatePendingToRuntimeXml(POLICIES);
        assertFalse(history.exists());
        assertTrue(runtimePolicies().contains("resource3"));

        File backup = new File(home.config, "web.xml.backup");
        java.nio.file.Files.write(backup.toPath(), "backup".getBytes());
        // The backup's contents are expected to replace the runtime web.xml, and the backup file
        // is removed.
        ConfigurationUtility.updateBackupToRuntimeXml(new File(home.config, "web.xml").getPath(), backup.getPath());
        assertEquals("backup", TestHome.read(new File(home.config, "web.xml")));
        assertFalse(backup.exists());
    }

    private static String runtimePolicies() throws Exception {
        return TestHome.read(new File(ConfigurationUtility.getRuntimeXmlPath(POLICIES)));
    }

    private static void writePendingPolicies(String resource) {
        PoliciesType policies = (PoliciesType) ConfigurationUtility.getRootTypeFromXml(POLICIES);
        policies.grants.get(0).resource = resource;
        ConfigurationUtility.writePendingXml(POLICIES, policies);
    }
}

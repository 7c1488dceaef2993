/*
 * Keeps a registry of configuration XML types with their runtime and pending file paths, and moves
 * configuration between in-memory binding objects, pending files and runtime files. init must run
 * first: it fills the type list and both path maps, which addSecurityXml and removeSecurityXml
 * then adjust and every path lookup reads. Edits are written by writePendingXml to the pending
 * path, then updatePendingToRuntimeXml promotes the pending file to the runtime path, optionally
 * rotating a backup into the history directory. resynchronizeWithDas snapshots the runtime XML
 * roots, downloads changed files from DAS, rereads those and hands both snapshots to the agent
 * service. Reads, writes and promotions all hold the shared config lock file while they work.
 */
package jeus.server.admin.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.config.ConfigurationType;
import jeus.config.ConfigurationType.ROOT_TYPE;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.internal.message.MessageBundlesFactory;
import jeus.server.config.util.ConfigurationCleaner;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.server.service.internal.ConfigurationException;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.HostInfo;
import jeus.util.file.ConfigFile;
import jeus.util.file.FileLockManager;
import jeus.util.file.FileUtils;
import jeus.util.logging.FileRotator;
import jeus.util.logging.FileRotator.FileRotationType;
import jeus.util.logging.FileRotator.FileRotatorBuilder;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.properties.JeusServerProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.util.JeusBindingInterface;

public class ConfigurationUtility {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    /**
     * Registered types in insertion order; this same list is handed to the DAS synchronizer, so it
     * decides which files are downloaded.
     */
    private static final List<ConfigurationType> configurationTypeList = new ArrayList<ConfigurationType>();
    /**
     * Absolute pending path per type, built as pending dir + separator + XML path; lookups depend
     * on ConfigurationType equality and hashing.
     */
    private static final Map<ConfigurationType, String> pendingXmlPaths = new HashMap<ConfigurationType, String>();
    /**
     * Absolute runtime path per type, built the same way from the runtime config dir; hasConfig
     * and every runtime read use these entries.
     */
    private static final Map<ConfigurationType, String> runtimeXmlPaths = new HashMap<ConfigurationType, String>();

    /**
     * One manager shared by tryLock and releaseLock, which lock and unlock the file returned by
     * ConfigurationType.getConfigLockFile.
     */
    private static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager(Integer.MAX_VALUE);
    /**
     * Set once by init; until then addSecurityXml and removeSecurityXml do nothing.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);


    /**
     * Returns null for a null input, a clone for domain, accounts and policies roots, and null for
     * the other listed root types; a root type not listed, such as jarscan, falls through to the
     * RuntimeException.
     */
    public static JeusBindingInterface cloneJaxbType(ConfigurationType type, JeusBindingInterface cloneBeforeEdit) {
        if (cloneBeforeEdit == null) {
            return null;
        }

        switch (type.getRootType()) {
        case domain:
            return (DomainType) ((DomainType) cloneBeforeEdit).clone();
        case accounts:
            return (AccountsType) ((AccountsType) cloneBeforeEdit).clone();
        case policies:
            return (PoliciesType) ((PoliciesType) cloneBeforeEdit).clone();
        case nodes:
        case webXml:
        case webCommonXml:
        case securityKey:
        case policy:
            return null;
        }
        throw new RuntimeException("ROOT type is not proper.");
    }

    public static void init() {
        // compareAndSet lets only the first caller fill the registry; later calls return without
        // rereading the domain.
        if (initialized.compareAndSet(false, true)) {
            // Both prefixes end with the separator so an XML path can be appended directly.
            final String RUNTIME_XML = JeusEnvironment.currentDomain().getConfigDirPath() + File.separator;
            final String PENDING_XML = JeusEnvironment.currentDomain().getPendingConfigDirPath() + File.separator;

            configurationTypeList.add(ConfigurationType.DOMAIN_TYPE);
            configurationTypeList.add(new ConfigurationType(ROOT_TYPE.webXml));
            configurationTypeList.add(new ConfigurationType(ROOT_TYPE.webCommonXml));
            configurationTypeList.add(new ConfigurationType(ROOT_TYPE.securityKey));
            configurationTypeList.add(new ConfigurationType(ROOT_TYPE.policy));
            configurationTypeList.add(new ConfigurationType(ROOT_TYPE.jarscan));

            // One accounts type per security domain that uses an XML authentication repository,
            // and below one policies type per domain using an XML authorization repository.
            for (String securityDomainName : JEUSConfigurationRoot.getInstance().getDomainDescriptor().getSecurityDomainNamesUsingXmlAuthenticationRepository()) {
                configurationTypeList.add(new ConfigurationType(ROOT_TYPE.accounts, securityDomainName));
            }
            for (String securityDomainName : JEUSConfigurationRoot.getInstance().getDomainDescriptor().getSecurityDomainNamesUsingXmlAuthorizationRepository()) {
                configurationTypeList.add(new ConfigurationType(ROOT_TYPE.policies, securityDomainName));
            }
            configurationTypeList.add(ConfigurationType.NODES_TYPE);

            // Paths are computed for every type added above; a runtime dir D and XML path X give D
            // + separator + X.
            for (ConfigurationType type : getConfigurationTypeList()) {
                runtimeXmlPaths.put(type, RUNTIME_XML + type.getXMLPath());
                pendingXmlPaths.put(type, PENDING_XML + type.getXMLPath());
            }
        }
    }

    /**
     * Adds a type after init. The list accepts duplicates while the maps just overwrite, so adding
     * the same type twice leaves two list entries.
     */
    public static void addSecurityXml(ConfigurationType configType) {
        if (initialized.get()) {
            final String RUNTIME_XML = JeusEnvironment.currentDomain().getConfigDirPath() + File.separator;
            final String PENDING_XML = JeusEnvironment.currentDomain().getPendingConfigDirPath() + File.separator;
            configurationTypeList.add(configType);
            runtimeXmlPaths.put(configType, RUNTIME_XML + configType.getXMLPath());
            pendingXmlPaths.put(configType, PENDING_XML + configType.getXMLPath());
        }
    }

    /**
     * List.remove drops only the first equal entry; both map entries go.
     */
    public static void removeSecurityXml(ConfigurationType configType) {
        if (initialized.get()) {
            configurationTypeList.remove(configType);
            runtimeXmlPaths.remove(configType);
            pendingXmlPaths.remove(configType);
        }
    }

    public static List<ConfigurationType> getConfigurationTypeList() {
        return configurationTypeList;
    }

    /**
     * True only when every registered runtime path exists on disk; with an empty map, as before
     * init, it returns true.
     */
    public static boolean hasConfig() {
        for (String file : runtimeXmlPaths.values()) {
            File configFile = new File(file);
            if (!configFile.exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads the files of all registered types from DAS and returns the types whose files
     * changed; an empty result is logged as nothing changed. Any failure is logged with the DAS
     * host and rethrown unchanged.
     */
    private static List<ConfigurationType> receiveConfigurationFromDas(HostInfo dasHostInfo, String domainName, String serverName) throws Exception {
        try {
            ConfigurationSynchronizer configSync = ConfigurationSynchronizer.getInstance(dasHostInfo, domainName, serverName, null, configurationTypeList);

            List<ConfigurationType> modifiedList = configSync.downloadConfigFileFromDAS();

            if (modifiedList.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Configuration._300_LEVEL)) {
                    logger.log(JeusMessage_Configuration._300_LEVEL, JeusMessage_Configuration._300);
                }
            } else {
                if (logger.isLoggable(JeusMessage_Configuration._302_LEVEL)) {
                    logger.log(JeusMessage_Configuration._302_LEVEL, JeusMessage_Configuration._302, modifiedList, dasHostInfo);
                }
            }

            return modifiedList;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Configuration._304_LEVEL)) {
                logger.log(JeusMessage_Configuration._304_LEVEL, JeusMessage_Configuration._304, dasHostInfo);
            }
            throw e;
        }
    }

    /**
     * The before snapshot covers every registered type and is read before downloading, while the
     * after snapshot covers only the changed types; types without a binding root map to null in
     * both.
     */
    public static void resynchronizeWithDas(HostInfo dasHostInfo) throws Exception {
        Map<ConfigurationType, JeusBindingInterface> beforeRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();
        for (ConfigurationType type : configurationTypeList) {
            beforeRootTypes.put(type, getRootTypeFromXml(type));
        }

        List<ConfigurationType> updatedTypes = receiveConfigurationFromDas(dasHostInfo, JeusEnvironment.currentDomain().getName(), JeusEnvironment.getCurrentServerName());

        Map<ConfigurationType, JeusBindingInterface> afterRootTypes = new HashMap<ConfigurationType, JeusBindingInterface>();
        for (ConfigurationType type : updatedTypes) {
            afterRootTypes.put(type, getRootTypeFromXml(type));
        }

        ConfigurationManagerAgentService.getInstance().resynchronizeConfigurations(beforeRootTypes, afterRootTypes);
    }


    /**
     * Returns the live map, so callers see later init, add and remove changes.
     */
    public static Map<ConfigurationType, String> getRuntimeXmlPaths() {
        return runtimeXmlPaths;
    }

    /**
     * Unregistered types yield null paths from both maps.
     */
    public static void updatePendingToRuntimeXml(ConfigurationType type) {
        updatePendingToRuntimeXml(type, runtimeXmlPaths.get(type), pendingXmlPaths.get(type));
    }

    /**
     * Restores a backup over the original file through the same promotion logic; DOMAIN_TYPE only
     * labels error messages.
     */
    public static void updateBackupToRuntimeXml(String origin, String backup) {
        updatePendingToRuntimeXml(ConfigurationType.DOMAIN_TYPE, origin, backup);
    }

    /**
     * Promotes pendingFileName onto fileName under the config lock. A failed tryLock throws before
     * the try block, so no release is attempted; once locked, the finally always releases.
     */
    public static void updatePendingToRuntimeXml(ConfigurationType type, String fileName, String pendingFileName) {
        if (tryLock() == false) {
            throw new ConfigurationException(JeusMessage_Configuration._314, new Object[]{type.getXMLPath()});
        }

        try {

            // With no backups configured, no history is kept: the runtime file is replaced and any
            // existing history directory is deleted.
            if (JeusServerProperties.CONFIG_FILE_BACKUP_SIZE <= 0) {
                File pendingFile = new File(pendingFileName);
                File configFile = new File(fileName);
                // The old runtime file is deleted first so the rename has no existing target to
                // collide with.
                if (configFile.exists()) {
                    configFile.delete();
                }
                boolean renameResult = pendingFile.renameTo(configFile);

                if (renameResult == false) {
                    // When renaming fails, for example across file systems, the content is copied
                    // instead and the pending file stays where it was.
                    FileUtils.copy(pendingFile, configFile, new CopyOption[0]);
                }

                String backupDirPath = JeusEnvironment.currentDomain().getHistoryConfigDirPath();
                File backupDir = new File(backupDirPath);
                if (backupDir.exists()) {
                    FileUtils.remove(backupDir);
                }
                return;
            }

            // 1. generate backup file
            FileRotator fileRotator = makeFileRotator(fileName);
            // The current runtime file is rotated into the history directory before it is
            // replaced; a false result aborts with the runtime file untouched.
            boolean rotateResult = fileRotator.generate(Calendar.getInstance());
            if (rotateResult == false) {
                throw new IOException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._308, new Object[]{type.getXMLPath()}));
            }

            // 2. rename pending to runtime xml
            boolean renameResult = rename(pendingFileName, fileName);
            // On a failed rename the rotation just made is rolled back, so the history does not
            // gain a backup for a file that was never replaced.
            if (renameResult == false) {
                // rollback
                fileRotator.rollbackRotatedFile();
                throw new IOException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._306, new Object[]{type.getXMLPath()}));
            }
        } catch (Throwable t) {
            // Catches Throwable, including the IOExceptions thrown above, and reports every
            // failure as one ConfigurationException.
            throw new ConfigurationException(t, JeusMessage_Configuration._310, new Object[]{type.getXMLPath()});
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads from the runtime path, not the pending one.
     */
    public static JeusBindingInterface getRootTypeFromXml(ConfigurationType type) throws ConfigurationException {
        return readXml(type, getRuntimeXmlPath(type));
    }

    /**
     * Returns the in-memory copy rather than parsing a file: domain from the domain descriptor,
     * security roots by security domain name, null for the other listed types. Any failure is
     * wrapped in a ConfigurationException.
     */
    public static JeusBindingInterface getRootTypeFromCache(ConfigurationType type) throws ConfigurationException {
        try {
            switch (type.getRootType()) {
            case domain:
                return JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
            case accounts:
                return JEUSSecurityConfigurationUtil.getRuntimeAccountsType(type.getSecurityDomain());
            case policies:
                return JEUSSecurityConfigurationUtil.getRuntimePoliciesType(type.getSecurityDomain());
            case nodes:
            case webXml:
            case webCommonXml:
            case securityKey:
            case policy:
            case jarscan:
                return null;
            }

            throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, ConfigurationType.ROOT_TYPE.values()));

        } catch (Exception e) {
            throw new ConfigurationException(e, JeusMessage_Configuration._310, new Object[]{type.getXMLPath()});
        }
    }

    /**
     * Parses the XML for one type under the config lock. Accounts and policies are read by
     * security domain name and do not use xmlPath.
     */
    private static JeusBindingInterface readXml(ConfigurationType type, String xmlPath) throws ConfigurationException {
        if (tryLock() == false) {
            throw new ConfigurationException(JeusMessage_Configuration._314, new Object[]{type.getXMLPath()});
        }

        try {
            switch (type.getRootType()) {
            case domain:
                // The lock is dropped before parsing the domain file, so that parse runs unlocked.
                releaseLock();
                return new JEUSDomainDescriptorFile(new ConfigFile("config://" + xmlPath)).getConfigDescriptor(null);
            case accounts:
                return JEUSSecurityConfigurationUtil.getXmlAccountsType(type.getSecurityDomain());
            case policies:
                return JEUSSecurityConfigurationUtil.getXmlPoliciesType(type.getSecurityDomain());
            case nodes:
            case webXml:
            case webCommonXml:
            case securityKey:
            case policy:
            case jarscan:
                return null;
            }

            throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, ConfigurationType.ROOT_TYPE.values()));

        } catch (Exception e) {
            throw new ConfigurationException(e, JeusMessage_Configuration._314, new Object[]{type.getXMLPath()});
        } finally {
            // Releases only if still held, because the domain case has already released it.
            if (lockManager.hasLock(ConfigurationType.getConfigLockFile())) {
                releaseLock();
            }
        }
    }

    /**
     * Only the pending file is written; the runtime file changes when updatePendingToRuntimeXml is
     * called.
     */
    public static void writePendingXml(ConfigurationType type, JeusBindingInterface jaxbType) throws ConfigurationException {
        writeXml(type, jaxbType, getPendingXmlPath(type));
    }


    /*
     * Root Type에 따라 XML Write 동작이 나뉜다.
     *    1. domain, accounts, policies : 검증 후 XML 로 Write
     *        - domain 은 ConfigurationCleaner.clean 으로 정리한 뒤
     *          JEUSDomainDescriptor 로 검증하고 JEUSDomainDescriptorFile.marshalConfigDescriptor 로 Write
     *    2. nodes, webXml, webCommonXml, securityKey, policy : 별도 처리 없음
     */
    private static void writeXml(ConfigurationType type, JeusBindingInterface jaxbType, String xmlPath) throws ConfigurationException {
        if (tryLock() == false) {
            throw new ConfigurationException(JeusMessage_Configuration._314, new Object[]{type.getXMLPath()});
        }

        try {
            switch (type.getRootType()) {
            case domain:
                // clean modifies the passed DomainType itself, so the caller's object changes even
                // if validation then fails.
                ConfigurationCleaner.clean((DomainType)jaxbType);
                JEUSDomainDescriptor newDomainDescriptor = new JEUSDomainDescriptor(JeusEnvironment.currentDomain().getName(), (DomainType) jaxbType);
                newDomainDescriptor.validate();

                // Validation runs under the lock; marshalling the domain file runs after it is
                // released.
                releaseLock();
                new JEUSDomainDescriptorFile(new ConfigFile("config://" + xmlPath)).marshalConfigDescriptor(newDomainDescriptor.getDomainType());
                break;
            case accounts:
                JEUSSecurityConfigurationUtil.validateAccountsType(type.getSecurityDomain(), (AccountsType) jaxbType);
                JEUSSecurityConfigurationUtil.writeAccountsXml(type.getSecurityDomain(), (AccountsType) jaxbType, xmlPath);
                break;
            case policies:
                JEUSSecurityConfigurationUtil.validatePoliciesType(type.getSecurityDomain(), (PoliciesType) jaxbType);
                JEUSSecurityConfigurationUtil.writePoliciesXml(type.getSecurityDomain(), (PoliciesType) jaxbType, xmlPath);
                break;
            case nodes:
            case webXml:
            case webCommonXml:
            case securityKey:
            case policy:
                break;
            default:
                throw new RuntimeException(MessageBundlesFactory.getInstance().getMessageString(JeusMessage_Configuration._312, ConfigurationType.ROOT_TYPE.values()));
            }
        } catch (Exception e) {
            throw new ConfigurationException(e, JeusMessage_Configuration._316, new Object[]{type.getXMLPath()});
        } finally {
            // Skips the release when the domain case has already dropped the lock.
            if (lockManager.hasLock(ConfigurationType.getConfigLockFile())) {
                releaseLock();
            }
        }
    }

    private static String getPendingXmlPath(ConfigurationType type) {
        return pendingXmlPaths.get(type);
    }

    public static String getRuntimeXmlPath(ConfigurationType type) {
        return runtimeXmlPaths.get(type);
    }

    /**
     * Builds a config:/ relative form from the XML path alone, unlike the absolute paths held in
     * the maps.
     */
    public static String getRelativeRuntimeXmlPath(ConfigurationType type) {
        return "config:/" + type.getXMLPath();
    }


    /**
     * A false result means the lock was not acquired; every caller turns it into a
     * ConfigurationException before touching any file.
     */
    private static boolean tryLock() {
        return lockManager.acquireLock(ConfigurationType.getConfigLockFile());
    }

    private static void releaseLock() {
        lockManager.releaseLock(ConfigurationType.getConfigLockFile());
    }

    /**
     * Backups go to the domain history directory, are rotated by seconds, and their rotation count
     * is taken from CONFIG_FILE_BACKUP_SIZE.
     */
    private static FileRotator makeFileRotator(String fileName) {
        FileRotator.FileRotatorBuilder builder = new FileRotatorBuilder();
        String backupDir = JeusEnvironment.currentDomain().getHistoryConfigDirPath();

        return builder.fileName(fileName).rotationDir(backupDir).rotationType(FileRotationType.SECONDS).rotationCount(
                JeusServerProperties.CONFIG_FILE_BACKUP_SIZE).isLogFile(false).build();
    }

    private static boolean renamePendingToRuntime(ConfigurationType type) {
        return rename(pendingXmlPaths.get(type), runtimeXmlPaths.get(type));
    }

    /**
     * File.renameTo reports failure by returning false instead of throwing, so callers must check
     * the result.
     */
    private static boolean rename(String before, String after) {
        File pendingFile = new File(before);
        File runtimeFile = new File(after);
        return pendingFile.renameTo(runtimeFile);
    }
}

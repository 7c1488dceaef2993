/*
 * Maps a configuration file, named by its root type and an optional security domain, to its path
 * under the domain's config folder. Instances act as values: equality and hash use both fields, so
 * two objects built from the same pair are interchangeable as map keys. The static lock-file
 * lookups find the lock file in the config folder of a named domain, or of the current one.
 */
package jeus.config;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import jeus.util.server.JeusEnvironment;

/**
 * One configuration file of a domain: a root type and, for accounts and policies, the security
 * domain that keeps them.
 */
public class ConfigurationType implements Serializable {
    /**
     * Each constant carries its file name, relative to the config folder or, when a security
     * domain is set, to that domain's folder under security.
     */
    public enum ROOT_TYPE {
        domain("domain.xml"), accounts("accounts.xml"), policies("policies.xml"), nodes("nodes.xml"),
        webXml("web.xml"), webCommonXml("webcommon.xml"), securityKey("security/security.key"),
        policy("security/policy"), jarscan("jarscan.xml");

        private final String fileName;

        ROOT_TYPE(String fileName) {
            this.fileName = fileName;
        }

        public boolean isSecurityKeyType() {
            return this == securityKey || this == policy;
        }

        public boolean isServletType() {
            return this == webXml || this == webCommonXml || this == jarscan;
        }

        public boolean isNodesType() {
            return this == nodes;
        }
    }

    public static final ConfigurationType DOMAIN_TYPE = new ConfigurationType(ROOT_TYPE.domain);
    public static final ConfigurationType NODES_TYPE = new ConfigurationType(ROOT_TYPE.nodes);

    private static final String LOCK_FILE_NAME = ".config.lock";

    private final ROOT_TYPE rootType;
    private final String securityDomain;

    public ConfigurationType(ROOT_TYPE rootType) {
        this(rootType, null);
    }

    public ConfigurationType(ROOT_TYPE rootType, String securityDomain) {
        this.rootType = rootType;
        this.securityDomain = securityDomain;
    }

    public ROOT_TYPE getRootType() {
        return rootType;
    }

    public String getSecurityDomain() {
        return securityDomain;
    }

    public boolean isNodesType() {
        return rootType.isNodesType();
    }

    /**
     * The path relative to the config folder, "/" separated.
     */
    public String getXMLPath() {
        // For example, accounts with security domain SD gives security/SD/accounts.xml; with no
        // security domain the bare file name is returned, such as domain.xml.
        return securityDomain == null ? rootType.fileName : "security/" + securityDomain + "/" + rootType.fileName;
    }

    public static File getConfigLockFile() {
        return getConfigLockFile(null);
    }

    public static File getConfigLockFile(String domainName) {
        // A null or empty name falls back to the domain this process runs in.
        if (domainName == null || domainName.isEmpty()) {
            domainName = JeusEnvironment.currentDomain().getName();
        }
        // The result is the lock file in the config folder under the domain's root path, that is
        // <root>/config/.config.lock.
        return new File(JeusEnvironment.Domain.getRootPath(domainName) + File.separator + "config", LOCK_FILE_NAME);
    }

    public boolean equals(Object o) {
        // Objects.equals lets a null security domain equal only another null one.
        return o instanceof ConfigurationType && rootType == ((ConfigurationType) o).rootType
                && Objects.equals(securityDomain, ((ConfigurationType) o).securityDomain);
    }

    public int hashCode() {
        return Objects.hash(rootType, securityDomain);
    }

    public String toString() {
        return getXMLPath();
    }
}

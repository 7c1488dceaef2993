/*
 * Holds the current domain and server, set by init, and derives their folder paths under
 * JEUS_HOME; values that need descriptor data are read from JEUSConfigurationRoot. Until init
 * runs, currentDomain and currentServerContext return null and getCurrentServerName throws
 * NullPointerException.
 */
package jeus.util.server;

import java.io.File;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.util.HostInfo;
import jeus.util.properties.JeusBootstrapProperties;

public class JeusEnvironment {
    private static Domain domain;
    private static ServerContext serverContext;

    public static void init(String domainName, String serverName) {
        // A second init replaces both, and ServerContext reads the static domain, so an older
        // context then reports the new domain.
        domain = new Domain(domainName);
        serverContext = new ServerContext(serverName);
    }

    public static Domain currentDomain() {
        return domain;
    }

    public static ServerContext currentServerContext() {
        return serverContext;
    }

    public static String getCurrentServerName() {
        return serverContext.serverName;
    }

    public static class Domain {
        private final String name;

        Domain(String name) {
            this.name = name;
        }

        public static String getRootPath(String domainName) {
            // For example, JEUS_HOME /opt/jeus with domain d1 gives /opt/jeus/domains/d1 and a
            // config folder of /opt/jeus/domains/d1/config, inside which the .pending and .history
            // folders sit.
            return JeusBootstrapProperties.JEUS_HOME + File.separator + "domains" + File.separator + domainName;
        }

        public String getName() {
            return name;
        }

        public String getRootPath() {
            return getRootPath(name);
        }

        public String getConfigDirPath() {
            return getRootPath() + File.separator + "config";
        }

        public String getPendingConfigDirPath() {
            return getConfigDirPath() + File.separator + ".pending";
        }

        public String getHistoryConfigDirPath() {
            return getConfigDirPath() + File.separator + ".history";
        }

        public String getServerPatchLibDirPath() {
            return getRootPath() + File.separator + "lib" + File.separator + "patch";
        }
    }

    public static class ServerContext {
        private final String serverName;

        ServerContext(String serverName) {
            this.serverName = serverName;
        }

        public String getJeusHome() {
            return JeusBootstrapProperties.JEUS_HOME;
        }

        public String getDomainName() {
            return domain.getName();
        }

        public String getDomainAdminServerName() {
            // Read from the loaded domain descriptor, not from this object.
            return JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName();
        }

        public String getServerRootPath() {
            // For example, server s1 in that domain gives /opt/jeus/domains/d1/servers/s1.
            return domain.getRootPath() + File.separator + "servers" + File.separator + serverName;
        }

        public HostInfo getLocalServerHostInfo() {
            return JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor().getHostInfo();
        }
    }
}

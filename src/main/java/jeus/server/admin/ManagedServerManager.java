package jeus.server.admin;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.Server;
import jeus.util.CUtility;
import jeus.util.server.JeusEnvironment;

/**
 * What this server knows of the servers of its domain.
 */
public class ManagedServerManager {
    /**
     * UNKNOWN for a name that is no server of the domain; another server is asked over JMX, and
     * one that does not answer is SHUTDOWN.
     */
    public static ManagedServerState getServerState(String serverName) {
        if (!JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAllServerNames().contains(serverName)) {
            return ManagedServerState.UNKNOWN;
        }
        if (serverName.equals(JeusEnvironment.getCurrentServerName())) {
            return ManagedServerState.valueOf(Server.getInstance().getServerState().name());
        }
        try {
            return ManagedServerState.valueOf(getJ2EEServerAttribute(serverName, "CurrentStatus").toString());
        } catch (Exception e) {
            return ManagedServerState.SHUTDOWN;
        }
    }

    private static Object getJ2EEServerAttribute(String serverName, String attribute) throws Exception {
        MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
        ObjectName j2eeServer = connection.queryNames(new ObjectName("JEUS:j2eeType=J2EEServer,*"), null).iterator().next();
        return connection.getAttribute(j2eeServer, attribute);
    }

    /**
     * A server's info; the started time of a server that does not answer is Long.MAX_VALUE.
     */
    public static ServerInfo getServerInfo(String serverName) {
        if (serverName.equals(JeusEnvironment.getCurrentServerName())) {
            return new ServerInfo(Server.getStartedTime());
        }
        try {
            return new ServerInfo((Long) ((Object[]) getJ2EEServerAttribute(serverName, "ServerInfo"))[2]);
        } catch (Exception e) {
            return new ServerInfo(Long.MAX_VALUE);
        }
    }

    public static class ServerInfo {
        private final ServerStateInfo serverStateInfo;

        ServerInfo(long startedTime) {
            serverStateInfo = new ServerStateInfo(startedTime);
        }

        public ServerStateInfo getServerStateInfo() {
            return serverStateInfo;
        }
    }

    public static class ServerStateInfo {
        private final long startedTime;

        ServerStateInfo(long startedTime) {
            this.startedTime = startedTime;
        }

        public long getStartedTime() {
            return startedTime;
        }
    }

    /**
     * This server's name, state, started time, process id and address.
     */
    public static Object[] createServerInfo() {
        Server server = Server.getInstance();
        return new Object[]{server.getServerName(), server.getServerState().name(), Server.getStartedTime(),
                CUtility.thisProcessPID, JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress()};
    }
}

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
            MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
            ObjectName j2eeServer = connection.queryNames(new ObjectName("JEUS:j2eeType=J2EEServer,*"), null).iterator().next();
            return ManagedServerState.valueOf(connection.getAttribute(j2eeServer, "CurrentStatus").toString());
        } catch (Exception e) {
            return ManagedServerState.SHUTDOWN;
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

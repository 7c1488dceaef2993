package jeus.server.admin;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.Server;
import jeus.util.server.JeusEnvironment;

/**
 * What this server knows of the servers of its domain.
 */
public class ManagedServerManager {
    public static ManagedServerState getServerState(String serverName) {
        if (!JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAllServerNames().contains(serverName)) {
            return ManagedServerState.UNKNOWN;
        }
        if (serverName.equals(JeusEnvironment.getCurrentServerName())) {
            return ManagedServerState.valueOf(Server.getInstance().getServerState().name());
        }
        return ManagedServerState.SHUTDOWN;
    }
}

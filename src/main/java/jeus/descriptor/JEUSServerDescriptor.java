/*
 * Pairs a server's bound configuration with its cluster entry, null when the server is not
 * clustered, and builds its host info from them.
 */
package jeus.descriptor;

import jeus.util.HostInfo;
import jeus.xml.binding.jeusDD.DomainType.ClusterType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * A server of the domain with the cluster it belongs to, if any.
 */
public class JEUSServerDescriptor {
    private final ServerType serverType;
    private final ClusterType clusterType;

    public JEUSServerDescriptor(ServerType serverType, ClusterType clusterType) {
        this.serverType = serverType;
        this.clusterType = clusterType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public boolean isClustered() {
        return clusterType != null;
    }

    public ClusterType getClusterType() {
        return clusterType;
    }

    public HostInfo getHostInfo() {
        // Each call creates a new HostInfo from the server's listen address and listen port.
        return new HostInfo(serverType.listenAddress, serverType.listenPort);
    }
}

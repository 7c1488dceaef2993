/*
 * Keeps the node task handler's record of which node runs one server in step with domain changes.
 * It looks the server up by name in the old and the new domain. It removes the server from its
 * node when the server is gone, and updates the node when the server appears or its node name
 * changes.
 */
package jeus.server.config;

import jeus.node.NodeTaskHandlerService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

public class NodeNameTypeObserver implements ConfigurationManagerAgentService.DomainListener {
    private final String serverName;

    public NodeNameTypeObserver(String serverName) {
        this.serverName = serverName;
    }

    public void domainChanged(DomainType oldDomain, DomainType newDomain) {
        ServerType oldServer = find(oldDomain);
        ServerType newServer = find(newDomain);
        if (newServer == null) {
            NodeTaskHandlerService.getInstance().removeNodeFromServer(serverName);
        } else if (oldServer == null || !String.valueOf(newServer.nodeName).equals(String.valueOf(oldServer.nodeName))) {
            NodeTaskHandlerService.getInstance().update(newServer.nodeName, serverName);
        }
    }

    /**
     * Returns null for a null domain or when no server has this name; the first match wins.
     */
    private ServerType find(DomainType domain) {
        if (domain != null) {
            for (ServerType server : domain.servers) {
                if (server.name.equals(serverName)) {
                    return server;
                }
            }
        }
        return null;
    }
}

/*
 * Captures a listener's name and SocketID as a Serializable value, either from a server object or
 * by finding a registered UnifiedTransportServer by its SocketID, local address or name.
 */
package jeus.transport.unification;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.function.Predicate;

import jeus.net.SocketID;

public class UnifiedTransportServerInfo implements Serializable {
    private final String name;
    private final SocketID socketID;

    public UnifiedTransportServerInfo(UnifiedTransportServer server) {
        this.name = server.getName();
        this.socketID = server.getSocketID();
    }

    public UnifiedTransportServerInfo(SocketID socketID) {
        this(find(uts -> uts.getSocketID().equals(socketID), socketID));
    }

    public UnifiedTransportServerInfo(InetSocketAddress address) {
        this(find(uts -> uts.getAddress().equals(address), address));
    }

    public UnifiedTransportServerInfo(String listenerName) {
        this(find(uts -> uts.getName().equals(listenerName), listenerName));
    }

    /**
     * Returns the first registered server, in construction order, that matches. When none does, it
     * throws IllegalArgumentException naming the key, so each lookup constructor fails instead of
     * holding nulls.
     */
    private static UnifiedTransportServer find(Predicate<UnifiedTransportServer> matches, Object key) {
        for (UnifiedTransportServer server : UnifiedTransportServer.getAllUnifiedTransportServer()) {
            if (matches.test(server)) {
                return server;
            }
        }
        throw new IllegalArgumentException("No listener " + key + ".");
    }

    public String getName() {
        return name;
    }

    public SocketID getSocketID() {
        return socketID;
    }
}

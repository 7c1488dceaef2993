/*
 * Builds ResourcePermission objects named after a server, the current domain or a node, and keeps
 * a server's "rftp" and "getPID" permissions ready-made. For server "s1" the resource name is
 * "jeus.server.s1", and node "n1" gives "jeus.node.n1", each paired with the action passed in.
 */
package jeus.server;

import jeus.security.resource.ResourcePermission;
import jeus.util.server.JeusEnvironment;

public class JeusServerPermissions {
    public final ResourcePermission rftp;
    public final ResourcePermission getPID;

    public JeusServerPermissions(String serverName) {
        rftp = getServerResourcePermission(serverName, "rftp");
        getPID = getServerResourcePermission(serverName, "getPID");
    }

    public static String getPermissionName(String serverName) {
        return "jeus.server." + serverName;
    }

    public static ResourcePermission getServerResourcePermission(String serverName, String action) {
        return new ResourcePermission(getPermissionName(serverName), action);
    }

    public static ResourcePermission getDomainResourcePermission(String action) {
        // The domain name is read from JeusEnvironment on every call rather than stored.
        return new ResourcePermission("jeus.domain." + JeusEnvironment.currentDomain().getName(), action);
    }

    public static ResourcePermission getNodeResourcePermission(String nodeName, String action) {
        return new ResourcePermission("jeus.node." + nodeName, action);
    }
}

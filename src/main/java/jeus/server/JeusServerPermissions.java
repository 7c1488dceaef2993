package jeus.server;

import jeus.security.resource.ResourcePermission;
import jeus.util.server.JeusEnvironment;

/**
 * Resource permissions of a server, of the domain and of a node, and the server's own ones.
 */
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
}

package jeus.server.config.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.DomainType.ClusterType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * Removes what an edit leaves empty in a domain: blank node names, blank or repeated cluster
 * members, and clusters without members.
 */
public class ConfigurationCleaner {
    public static void clean(DomainType domainType) {
        for (ServerType server : domainType.servers) {
            if (server.nodeName != null && server.nodeName.trim().isEmpty()) {
                server.nodeName = null;
            }
        }
        for (Iterator<ClusterType> it = domainType.clusters.iterator(); it.hasNext(); ) {
            ClusterType cluster = it.next();
            cluster.serverNames.removeIf(name -> name == null || name.trim().isEmpty());
            cluster.serverNames = new ArrayList<String>(new LinkedHashSet<String>(cluster.serverNames));
            if (cluster.serverNames.isEmpty()) {
                it.remove();
            }
        }
    }
}

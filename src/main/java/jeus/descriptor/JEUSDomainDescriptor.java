/*
 * Pairs a domain name with its bound configuration and answers lookups over servers, clusters and
 * security domains. Server descriptors are not cached: each call builds them again by pairing each
 * server with the first cluster that lists it, so the results follow the current contents of the
 * bound lists. validate checks the structure those lookups assume, and throws
 * ConfigurationException at the first violation.
 */
package jeus.descriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jeus.server.service.internal.ConfigurationException;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.DomainType.ClusterType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * A domain's configuration with the lookups its users need.
 */
public class JEUSDomainDescriptor {
    private final String domainName;
    private final DomainType domainType;

    public JEUSDomainDescriptor(String domainName, DomainType domainType) {
        this.domainName = domainName;
        this.domainType = domainType;
    }

    public DomainType getDomainType() {
        return domainType;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getAdminServerName() {
        return domainType.adminServerName;
    }

    /**
     * Server names are unique, the admin server is one of them, and every cluster member is a
     * server of no other cluster.
     */
    public void validate() throws ConfigurationException {
        Set<String> names = new HashSet<String>();
        for (ServerType server : domainType.servers) {
            // Set.add returns false for a name already seen, which marks a duplicate; a null or
            // empty name fails as well, and the message reads, for example, server null.
            if (server.name == null || server.name.isEmpty() || !names.add(server.name)) {
                throw new ConfigurationException(JeusMessage_Configuration._318, new Object[]{"server " + server.name});
            }
        }
        // Checked only after all names are collected, so the admin server may appear anywhere in
        // the list.
        if (!names.contains(domainType.adminServerName)) {
            throw new ConfigurationException(JeusMessage_Configuration._318, new Object[]{"admin server " + domainType.adminServerName});
        }
        Set<String> clustered = new HashSet<String>();
        for (ClusterType cluster : domainType.clusters) {
            for (String member : cluster.serverNames) {
                // A member must be a known server and may appear in only one cluster entry;
                // listing a member twice in the same cluster also fails, because the set is shared
                // across all clusters.
                if (!names.contains(member) || !clustered.add(member)) {
                    throw new ConfigurationException(JeusMessage_Configuration._318, new Object[]{"cluster " + cluster.name + " member " + member});
                }
            }
        }
    }

    public List<String> getSecurityDomainNamesUsingXmlAuthenticationRepository() {
        // Keeps the security domains whose accounts flag is set, in list order, and returns their
        // names in a new list; the policies variant below does the same with its own flag.
        return domainType.securityDomains.stream().filter(sd -> sd.xmlAccounts).map(sd -> sd.name).collect(Collectors.toList());
    }

    public List<String> getSecurityDomainNamesUsingXmlAuthorizationRepository() {
        return domainType.securityDomains.stream().filter(sd -> sd.xmlPolicies).map(sd -> sd.name).collect(Collectors.toList());
    }

    public List<JEUSServerDescriptor> getAllServerDescriptors() {
        List<JEUSServerDescriptor> result = new ArrayList<JEUSServerDescriptor>();
        for (ServerType server : domainType.servers) {
            // getClusterOf returns null for a server in no cluster, which yields an unclustered
            // descriptor.
            result.add(new JEUSServerDescriptor(server, getClusterOf(server.name)));
        }
        return result;
    }

    /** Returns null for a name that is no server of the domain. */
    public JEUSServerDescriptor getServerDescriptor(String serverName) {
        // Builds descriptors for all servers on every call, so each lookup scans every server and,
        // for each server, the clusters.
        for (JEUSServerDescriptor descriptor : getAllServerDescriptors()) {
            // equals is called on the stored name, so a null argument matches nothing and the
            // method returns null.
            if (descriptor.getServerType().name.equals(serverName)) {
                return descriptor;
            }
        }
        return null;
    }

    public List<String> getAllServerNames() {
        return domainType.servers.stream().map(server -> server.name).collect(Collectors.toList());
    }

    /** An unknown cluster gives an empty list. */
    public List<String> getServerNamesFromClusterName(String clusterName) {
        for (ClusterType cluster : domainType.clusters) {
            if (cluster.name.equals(clusterName)) {
                // Returns a copy, so callers can change the list without touching the
                // configuration.
                return new ArrayList<String>(cluster.serverNames);
            }
        }
        return new ArrayList<String>();
    }

    private ClusterType getClusterOf(String serverName) {
        for (ClusterType cluster : domainType.clusters) {
            // The first cluster that lists the server wins; validate rejects a server that appears
            // in two clusters.
            if (cluster.serverNames.contains(serverName)) {
                return cluster;
            }
        }
        return null;
    }
}

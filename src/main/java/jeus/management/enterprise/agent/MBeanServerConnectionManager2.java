/*
 * Keeps one JMX connector per server name in a singleton and returns that connector's connection.
 * A cached connector is probed before it is reused. If the probe fails, the connector is dropped
 * and a new one is opened to the server's listen address and JMX port, taken from the domain
 * descriptor, with this server's login user and password as credentials. The method is
 * synchronized, which serializes every access to the unsynchronized map.
 */
package jeus.management.enterprise.agent;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.JeusManagementException;
import jeus.server.Server;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * JMX connections to the servers of the domain by name, as the user this server booted with.
 */
public class MBeanServerConnectionManager2 {
    private static final MBeanServerConnectionManager2 instance = new MBeanServerConnectionManager2();

    private final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

    public static MBeanServerConnectionManager2 getInstance() {
        return instance;
    }

    /**
     * A connection that no longer answers is opened again.
     */
    public synchronized MBeanServerConnection getMBeanServerConnection(String serverName) throws JeusManagementException {
        try {
            JMXConnector connector = connectors.get(serverName);
            if (connector != null) {
                try {
                    // getMBeanCount is a cheap round trip used as a liveness probe; any exception
                    // sends control to the reconnect path below.
                    connector.getMBeanServerConnection().getMBeanCount();
                    return connector.getMBeanServerConnection();
                } catch (Exception closed) {
                    // Removing the entry lets the code below open and store a fresh connector
                    // under the same name.
                    connectors.remove(serverName);
                }
            }
            // For a name that is not a server of the domain, getServerDescriptor returns null; the
            // resulting exception is wrapped by the outer catch like any other failure.
            ServerType server = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getServerDescriptor(serverName).getServerType();
            Map<String, Object> env = new HashMap<String, Object>();
            env.put(JMXConnector.CREDENTIALS, new String[]{Server.getInstance().getLoginUserName(), Server.getInstance().getLoginPassword()});
            connector = JMXConnectorFactory.connect(Server.getJMXServiceURL(server.listenAddress, server.jmxPort), env);
            connectors.put(serverName, connector);
            return connector.getMBeanServerConnection();
        } catch (Exception e) {
            throw new JeusManagementException("No JMX connection to " + serverName + ".", e);
        }
    }
}

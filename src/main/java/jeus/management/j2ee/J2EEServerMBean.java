/*
 * Declares the operations and attributes a server exposes as a standard MBean. They cover
 * lifecycle control with timeouts, current state, lookups of servers, clusters, network listeners
 * and home folders, log access, and thread pool snapshots.
 */
package jeus.management.j2ee;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.management.JeusManagementException;
import jeus.net.SocketID;
import jeus.server.JeusServerException;
import jeus.transport.unification.UnifiedTransportServerInfo;
import jeus.util.pool.ThreadPoolInfo;

public interface J2EEServerMBean {
    String getServerName();

    /**
     * Under standard MBean naming, the attribute name is whatever follows get, so getserverVersion
     * exposes an attribute named serverVersion, starting in lowercase; the getters around it
     * follow the same pattern.
     */
    String getserverVersion();

    String getserverVendor();

    String[] getjavaVMs();

    String[] getresources();

    String[] getjeusServices();

    String[] getdeployedObjects();

    ObjectName[] getEngines();

    boolean startOnStandby(boolean force);

    boolean resume();

    boolean suspend(long suspendTimeout);

    boolean down(long shutdownTimeout) throws JeusServerException;

    JeusServerState getCurrentStatus();

    String getStartedTime();

    long getPID();

    void checkAlive();

    String getClusterName();

    String[] getEventTypes();

    void dumpThread();

    String getActionOnResourceLeak();

    void setActionOnResourceLeak(String action);

    String ejbCompiler(String[] args) throws JeusServerException;

    List<String> getServerNameListFromClusterName(String clusterName);

    List<String> getAllServerNames();

    List<String> getAliveServerNames();

    /**
     * These three overloads form one JMX operation name; a remote client chooses one by the
     * signature array it passes to invoke.
     */
    UnifiedTransportServerInfo getNetworkListenerInfo(SocketID socketID);

    UnifiedTransportServerInfo getNetworkListenerInfo(InetSocketAddress socketAddress);

    UnifiedTransportServerInfo getNetworkListenerInfo(String listenerName);

    Collection<UnifiedTransportServerInfo> getAllNetworkListenerInfo();

    String getServerLog(String beginTime, String endTime, int startLine) throws IOException;

    Boolean removeTempServerLog(String fileName);

    /**
     * Returns plain objects, so a remote caller needs their classes on its own classpath.
     */
    Object[] getServerInfo() throws IOException;

    String getDomainAdminServerName();

    /** Works for a caller in the same process: a connection does not serialize. */
    MBeanServerConnection getDASMBeanServerConnection() throws JeusManagementException;

    String getJeusHome();

    String getDomainHome();

    String getServerHome();

    List<ThreadPoolInfo> getThreadPoolInfo(boolean getStackTrace);

    List<ThreadPoolInfo> getBatchThreadPoolInfo(boolean getStackTrace);
}

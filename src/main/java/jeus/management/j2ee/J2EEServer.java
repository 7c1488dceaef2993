package jeus.management.j2ee;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.annotation.Published;
import jeus.deploy.TargetImpl;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.ejb.util.StringUtil;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.net.SocketID;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusServerException;
import jeus.server.JeusServerPermissions;
import jeus.server.ResourceLeakManager;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.identity.JeusEngineType;
import jeus.server.jbatch.BatchThreadPoolThreadFactory;
import jeus.server.service.JEUSService;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerInfo;
import jeus.util.CUtility;
import jeus.util.JeusVersion;
import jeus.util.logging.ServerLogExtractor;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.ThreadPoolInfo;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.JeusEnvironment;

/**
 * <b>J2EEServer</b> is responsible for monitoring the
 * server of <font color="red">JEUS</font>
 * & The information retrieved from <font color="red">J2EE Module</font> of
 * <font color="red">JEUS</font>.
 *
 */
@SuppressWarnings("unchecked")
public class J2EEServer extends JEUSService implements J2EEServerMBean {
	public static final String SYSTEM_APP = "isSystemApp";
	public static final String APP_NAME = "app-name";
	
	private Vector<ObjectName> mDeployedObjects;
	private Vector mJVMs;
	private Vector mResources;
	private Vector<ObjectName> mEngines;
	private Vector services;

	private Server server;
	private String serverName;
	private TargetImpl target;
	
	/**
	 * caching this object is not harmful
	 * because,
	 * J2EEServer MBean exists only once.
	 */
	private String serverStartedTime;

	/**
	 * Permission to retrieve the Engine names.
	 */
	private Permission getEnginesPermission;

	/**
	 * Permission to retrieve the JavaVM names.
	 */
	private Permission getjavaVMsPermission;

	/**
	 * Permission to retrieve the Resource names.
	 */
	private Permission getresourcesPermission;

	/**
	 * Permission to retrieve the module names.
	 */
	private Permission getModulesPermission;

	/**
	 * Permission to retrieve the server info
	 */
	private ResourcePermission getserverInfoPermission;

    /**
	 * Permission to retrieve the PID
	 */
	private Permission getPIDPermission;

    /**
     * Permission to retrieve the Server Info
     */
    private Permission getServerInfoPermission;

    private Permission compilerPermission;

	private static volatile boolean doesWebEngineExist;
	private static volatile boolean doesEJBEngineExist;

	private static J2EEServer instance;

	@Published
	public static J2EEServer getInstance() throws IOException {
		if (instance == null)
			instance = new J2EEServer(Server.getInstance());
		return instance;
	}

	private J2EEServer(Server server) throws IOException {
		mDeployedObjects = new Vector();
		mJVMs = new Vector();
		mResources = new Vector();
		mEngines = new Vector();
		services = new Vector();
		
		this.server = server;
		serverName = server.getServerName();
		setParentType(PARENT_DOMAIN);
	}

	/**
     * Regist J2EEServer mbean
     * @param srvName target server name
     * @param parent parent mbean
     * @throws InstanceAlreadyExistsException
     * @throws IOException
     */
    public void createMBean(String srvName, ObjectName parent)
            throws InstanceAlreadyExistsException, IOException {
        instance.createMBean(srvName, "J2EEServer", parent, null, null);
    }

    /**
     * Make permission name.
     *
     * @return {@link String} - permission name
     * @throws JMXManagerException Make permission name using JeusServerPermissions
     */
    protected String initPermissionName() throws JMXManagerException {
        return JeusServerPermissions.getPermissionName(serverName);
    }

    /**
     * Return server Name{@link String}
     * @see J2EEServerMBean#getServerName()
     * @return {@link String}
     */
    public String getServerName() {
        SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);

        return serverName;
    }

    /**
     * Return server version{@link String}
     * @see J2EEServerMBean#getserverVersion()
     * @return {@link String}
     */
    public String getserverVersion() {
        SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);

        return JeusVersion.getVersion();
    }

    /**
     * Return server vendor{@link String}
     * @see J2EEServerMBean#getserverVendor()
     * @return {@link String}
     */
    public String getserverVendor() {
        SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);

        return "EXAMPLE VENDOR";
    }

    /**
     * Return Java vm infomation as an {@link String} array
     * @see J2EEServerMBean#getjavaVMs()
     * @return Java vm infomation as an {@link String} array
     */
    public String[] getjavaVMs() {
        SecurityCommonService.checkPermissionWithRuntimeException(getjavaVMsPermission);

        return JMXUtility.getAsStringArray(mJVMs);
    }

    /**
     * Registered JMX resource in List Vector the{@link String} array match
     * Return type in form as on.
     * @see J2EEServerMBean#getresources()
     * @return {@link String} array : {@link String}
     */
    public String[] getresources() {
        SecurityCommonService.checkPermissionWithRuntimeException(getresourcesPermission);

        return JMXUtility.getAsStringArray(mResources);
    }

    /**
     * Return JEUS service information as an {@link String} array
     * @see J2EEServerMBean#getjeusServices()
     * @return JEUS service information as an {@link String} array
     */
    public String[] getjeusServices() {
        SecurityCommonService.checkPermissionWithRuntimeException(getserverInfoPermission);

        return JMXUtility.getAsStringArray(services);
    }

    /**
     * Start server on standby.
     *
     * @param force passed on to {@link Server#startOnStandby(boolean, boolean)}
     * @return true if start successfully. false if not started
     * @see J2EEServerMBean#startOnStandby(boolean) 
     */
    public boolean startOnStandby(boolean force) {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getServerResourcePermission(serverName, "boot"));

        boolean isSuccess = false;
        try {
            isSuccess = server.startOnStandby(force, true);
        } catch (JeusServerException ignore) {
        }

        return isSuccess;
    }

    /**
     * Resume server. This will invoke Server.resumeServer()
     *
     * @return the result of Server.resumeServer()
     * @see Server#resumeServer()
     * @see J2EEServerMBean#resume() 
     */
    public boolean resume() {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getServerResourcePermission(serverName, "boot"));

        return server.resumeServer();
    }

    /**
     * Suspend server
     *
     * @param suspendTimeout Timeout for suspending the server.
     * @return true if server suspended successfully, otherwise false.
     * @throws java.lang.RuntimeException If the permission check fails
     * @see J2EEServerMBean#suspend(long)
     */
    public boolean suspend(long suspendTimeout) {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getServerResourcePermission(serverName, "down"));

        return server.suspendServer(suspendTimeout);
    }

    /* (non-Javadoc)
    * @see J2EEServerMBean#down(long)
    */
	@Override
    public boolean down(long shutdownTimeout) throws JeusServerException {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getServerResourcePermission(serverName, "down"));

        try {
            return server.shutdown(shutdownTimeout);

        } catch (Throwable t) {
            throw new JeusServerException(JeusMessage_JMX.JMX_38, myNameString, t);
        }
    }

    /**
     * returns a current serverState of the server.
     *
     * @return the server's current state
     */
    @Override
    public JeusServerState getCurrentStatus() {
    	return server.getServerState();
    }

    /**
     * Return the time the server was started, cached after the first call.
     *
     * @return started time as {@link String}
     */
    public String getStartedTime() {
        if (serverStartedTime == null) {
            serverStartedTime = new Date(Server.getStartedTime()).toString();
        }
        return serverStartedTime;
    }

    /**
     * Return the process id of this server.
     *
     * @return process id
     */
    public long getPID() {
        SecurityCommonService.checkPermissionWithRuntimeException(getPIDPermission);
        return CUtility.thisProcessPID;
    }

    /**
     * Return Engine information as an {@link ObjectName} array
     * @return Engine information as an {@link ObjectName} array
     * @see J2EEServerMBean#getEngines()
     */
    public ObjectName[] getEngines() {
        SecurityCommonService.checkPermissionWithRuntimeException(getEnginesPermission);
        return mEngines.toArray(new ObjectName[mEngines.size()]);
    }

    /**
     * Check alive server.
     * Do nothing.
     */
    public void checkAlive() {
    }

    /**
	 * Return Deploy information as an {@link String} array
	 * @see J2EEServerMBean#getdeployedObjects()
	 * @return Deploy information as an {@link String} array
	 */
	public String[] getdeployedObjects() {
        SecurityCommonService.checkPermissionWithRuntimeException(getModulesPermission);

        return JMXUtility.getAsStringArray(mDeployedObjects);
	}

	/**
	 * Return cluster name as an {@link String}</br>
	 * If no cluster return null
	 * @return cluster name as an {@link String} or null
	 */
	public String getClusterName() {
		JEUSServerDescriptor serverDes =
			JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
		if (serverDes.isClustered()) {
			return serverDes.getClusterType().getName();
		}

		return null; //not clustered
	}

    /**
	 * Return Event Information.</br>
	 * @return eventTypes for notification
	 */
	public String[] getEventTypes() {
		return eventType;
	}

	/**
	 * Return Notification info list information
	 * @see javax.management.NotificationEmitter#getNotificationInfo()
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		return eventNotificationInfo;
	}
	
	/** 
	 * Dump all threads of this process.
	 */
	public void dumpThread() {
		System.out.println(JeusMessageBundles.getMessage(JeusMessage_JMX._242, new Object[]{serverName}));
		CUtility.dumpThreadStack(CUtility.thisProcessPID);
		System.out.println(JeusMessageBundles.getMessage(JeusMessage_JMX._243, new Object[]{serverName}));
		System.out.println(JeusMessageBundles.getMessage(JeusMessage_JMX._244));
	}

    public String getActionOnResourceLeak() {
        return DatabaseResourceJaxbHelper.convertActionOnConnectionLeakToString(ResourceLeakManager.getGlobalActionOnLeak());
    }

    public void setActionOnResourceLeak(final String action) {
        SecurityCommonService.checkPermissionWithRuntimeException(JeusServerPermissions.getServerResourcePermission(serverName, "setActionOnResourceLeak"));
        ResourceLeakManager.setGlobalActionOnLeak(DatabaseResourceJaxbHelper.convertActionOnConnectionLeakToInt(action));
    }

	/**
	 * exists loaded web engine
	 */
	public static boolean doesWebEngineExist() {
		return doesWebEngineExist;
	}

	/**
	 * exists loaded ejb engine
	 */
	public static boolean doesEJBEngineExist() {
		return doesEJBEngineExist;
	}

	public static boolean useWebEngine() {
		return Server.getInstance().isUseWebEngine();
	}

	public static boolean useEJBEngine() {
		return Server.getInstance().isUseEjbEngine();
	}

	public static boolean useJMSEngine() {
		return Server.getInstance().isUseJmsEngine();
	}

	public static boolean isWebEngineOn() {
		return Server.getInstance().isWebEngineOn();
	}

	public static boolean isEJBEngineOn() {
		return Server.getInstance().isEjbEngineOn();
	}

	public static boolean isJMSEngineOn() {
		return Server.getInstance().isJmsEngineOn();
	}

	public static boolean isEngineInitOnStartup() {
		return Server.getInstance().isEngineInitOnStartup();
	}

	/**
	 * Create and start the new Engine.
	 *
	 * @param engineType {@link JeusEngineType} the type of the engine.
	 * @throws Exception if error occur starting the engine
	 */
	public static void createAndStartEngine(JeusEngineType engineType) throws Exception {
		Server.getInstance().createEngine(engineType).startEngine();
	}

	public TargetImpl getTarget() {
		return target;
	}

	public MBeanServer getMbs() {
		return mbs;
	}

	/**
	 * Create the permissions checked by this MBean.
	 */
	@Override
	protected void makePermissions() {
		super.makePermissions();
		getEnginesPermission = PermissionMaker.makeResourcePermission(permissionName, "getEngines");
		getjavaVMsPermission = PermissionMaker.makeResourcePermission(permissionName, "getjavaVMs");
		getresourcesPermission = PermissionMaker.makeResourcePermission(permissionName, "getresources");
		getserverInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "getserverInfo");
		getModulesPermission = PermissionMaker.makeResourcePermission(permissionName, "getModules");
		getPIDPermission = server.getPermissions().getPID;
		getServerInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "getserverInfo");
		compilerPermission = PermissionMaker.makeResourcePermission(permissionName, "remote_compiler");
	}

	/**
	 * postPrecessing when created.
	 */
	protected void postCreation(boolean pRegistrationDone) throws Exception {
		target = new TargetImpl(myObjectName);
	}

    /**
	 * Add the child if exists or create child having pChildObject's info.
	 */
	@Override
	public void addChild(ObjectName pChild) {
		SecurityCommonService.checkCodeSubject();

		String lType = JMXUtility.getJ2eeType(pChild);

		if ("J2EEApplication".equals(lType) || "EJBModule".equals(lType) ||
				"ResourceAdapterModule".equals(lType) || "WebModule".equals(lType) ||
				"AppClientModule".equals(lType)) {
			mDeployedObjects.add(pChild);
			super.addChild(pChild);
		} else if ("JVM".equals(lType)) {
			mJVMs.add(pChild);
			super.addChild(pChild);
		} else if ("JNDIResource".equals(lType) || "JMSResource".equals(lType) ||
				"URLResource".equals(lType) || "JavaMailResource".equals(lType) ||
				"JDBCResource".equals(lType) || "JCAResource".equals(lType) ||
				"JTAResource".equals(lType)) {
			mResources.add(pChild);
			super.addChild(pChild);
		} else {
			String jeusType = JMXUtility.getJeusType(pChild);
			if ("WebEngine".equals(jeusType) || "EJBEngine".equals(jeusType) || "JMSEngine".equals(jeusType)) {
				mEngines.add(pChild);
				if ("WebEngine".equals(jeusType)) {
					doesWebEngineExist = true;
				} else if ("EJBEngine".equals(jeusType)) {
					doesEJBEngineExist = true;
				}
				super.addChild(pChild);
			} else if ("JeusService".equals(lType)) {
				services.add(pChild);
				super.addChild(pChild);
			}
		}
	}

	/**
	 * Remove the child from the list matching its type.
	 */
	@Override
	public void removeChild(ObjectName pChild) {
		SecurityCommonService.checkCodeSubject();

		String lType = JMXUtility.getJ2eeType(pChild);

		if ("J2EEApplication".equals(lType) || "EJBModule".equals(lType) ||
			"ResourceAdapterModule".equals(lType) || "WebModule".equals(lType) ||
			"AppClientModule".equals(lType)) {
			mDeployedObjects.remove(pChild);
			super.removeChild(pChild);
		} else if ("JVM".equals(lType)) {
			mJVMs.remove(pChild);
			super.removeChild(pChild);
		} else if ("JNDIResource".equals(lType) || "JMSResource".equals(lType) ||
				"URLResource".equals(lType) || "JavaMailResource".equals(lType) ||
				"JDBCResource".equals(lType) || "JCAResource".equals(lType) ||
				"JTAResource".equals(lType)) {
			mResources.remove(pChild);
			super.removeChild(pChild);
		} else {
			String jeusType = JMXUtility.getJeusType(pChild);
			if ("WebEngine".equals(jeusType) || "EJBEngine".equals(jeusType) || "JMSEngine".equals(jeusType)) {
				if ("WebEngine".equals(jeusType)) {
					doesWebEngineExist = false;
				} else if ("EJBEngine".equals(jeusType)) {
					doesEJBEngineExist = false;
				}
				mEngines.remove(pChild);
				super.removeChild(pChild);
			} else if ("JeusService".equals(lType)) {
				services.remove(pChild);
				super.removeChild(pChild);
			}
		}
	}

	/**
	 * Set Properties
	 * @param prop java.util.Map
	 */
	protected void setAdditionalNameProperties(Map prop) {

	}

    /**
     * Compile ejb file using ejbc(Application compiler)
     *
     * @param args argument for syntax. Same syntax as ejbc
     * @return {@link String} execution result from ejbc.
     * @throws JeusServerException catch exception thrown from ejbc
     * @see J2EEServerMBean#ejbCompiler(String[])
     */
    public String ejbCompiler(String[] args) throws JeusServerException {
        SecurityCommonService.checkPermissionWithRuntimeException(compilerPermission);

        try {
            String jrePath = System.getProperty("java.home");
            List<String> command = new ArrayList<String>();
            command.add(jrePath + File.separator + "bin" + File.separator + "java");
            command.add("-classpath");

            // bootstrap.jar is always placed here
            command.add(JeusBootstrapProperties.JEUS_HOME + File.separator + "lib" + File.separator + "system" + File.separator + "bootstrap.jar");

            // jeus.home
            command.add("-Djeus.home=" + JeusBootstrapProperties.JEUS_HOME);

            command.add("jeus.tool.compiler.AppCompilerBootstrapper");

            for (String arg : args)
                command.add(arg);

            Process p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));

            return StringUtil.getStringFromInputStream(p);
        } catch (Throwable e) {
            String msg = JeusMessageBundles.getMessage(JeusMessage_JMX._245);
            for (String arg : args)
                msg += arg + " ";
            throw new JeusServerException(msg);
        }
    }

    /**
     * Return server name list from cluster name.
     *
     * @param clusterName cluster name
     * @return servername list included clusterName
     */
    public List<String> getServerNameListFromClusterName(String clusterName) {
        return Collections.unmodifiableList(JEUSConfigurationRoot.getInstance().getDomainDescriptor().
                getServerNamesFromClusterName(clusterName));
    }

    /**
     * Return all server names in current domain.
     *
     * @return all server names{@link List}
     */
    public List<String> getAllServerNames() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return Collections.unmodifiableList(JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAllServerNames());
    }

    /**
     * Return all the alive server names in current domain.
     *
     * @return alive server names{@link List}
     */
    public List<String> getAliveServerNames() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return Collections.unmodifiableList(server.getAliveServerListInCluster());
    }

    /**
	 * Returns unified transport server informations with matching socket id.
	 *
	 * @return unified transport server informations {@link UnifiedTransportServerInfo}
	 * @see #getNetworkListenerInfo(String)
	 * @see #getNetworkListenerInfo(InetSocketAddress)
	 */
	public UnifiedTransportServerInfo getNetworkListenerInfo(SocketID socketID) {
		return new UnifiedTransportServerInfo(socketID);
	}

	/**
	 * Returns unified transport server informations with matching address.
	 *
	 * @return unified transport server informations {@link UnifiedTransportServerInfo}
	 * @see #getNetworkListenerInfo(String)
	 * @see #getNetworkListenerInfo(SocketID)
	 */
	public UnifiedTransportServerInfo getNetworkListenerInfo(InetSocketAddress socketAddress) {
		return new UnifiedTransportServerInfo(socketAddress);
	}

	/**
	 * Returns unified transport server informations with matching listener name.
	 *
	 * @return unified transport server informations {@link UnifiedTransportServerInfo}
	 * @see #getNetworkListenerInfo(SocketID)
	 * @see #getNetworkListenerInfo(InetSocketAddress)
	 */
	public UnifiedTransportServerInfo getNetworkListenerInfo(String listenerName) {
		return new UnifiedTransportServerInfo(listenerName);
	}

	/**
	 * Returns all unified transport server informations.
	 *
	 * @return all unified transport server informations {@code Collection<UnifiedTransportServerInfo>}
	 */
	public Collection<UnifiedTransportServerInfo> getAllNetworkListenerInfo() {
		Collection<UnifiedTransportServerInfo> result = new LinkedList<UnifiedTransportServerInfo>();
		for (UnifiedTransportServer uts : UnifiedTransportServer.getAllUnifiedTransportServer()) {
			result.add(new UnifiedTransportServerInfo(uts));
		}

		return result;
	}

    /**
     * Returns log of the server as {@link String} between begin and end time.
     *
     * @param beginTime begin time
     * @param endTime end time
     * @param startLine line passed to the log extractor
     * @return Log between begin and end time as {@link String}
     *
     * @throws IOException error occur retrieving log of the server
     */
    public String getServerLog(String beginTime, String endTime, int startLine) throws IOException {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);
        return new ServerLogExtractor().getLogText(beginTime, endTime, startLine);
    }

    public Boolean removeTempServerLog(String fileName) {
        return new ServerLogExtractor().removeTempLogFile(fileName);
    }

    /**
     * Return various info of the server.<br/>
     *
     * @return various info of the server
     * @throws IOException thrown when the info can not be created
     */
    public Object[] getServerInfo() throws IOException {
        return ManagedServerManager.createServerInfo();
    }

    /**
     * Return the Domain Administration server name.
     *
     * @return domain administration server name{@link String}
     * @see J2EEServerMBean#getDomainAdminServerName()
     */
    public String getDomainAdminServerName() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return JeusEnvironment.currentServerContext().getDomainAdminServerName();
    }

    /**
     * Return the Domain Administration server's MBeanServerConnection.
     *
     * @return domain administration server's MBeanServerConnection{@link MBeanServerConnection}
     * @see J2EEServerMBean#getDASMBeanServerConnection()
     */
    public MBeanServerConnection getDASMBeanServerConnection() throws JeusManagementException {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(getDomainAdminServerName());
    }

    /**
     * Return the Jeus Home path.
     *
     * @return JEUS_HOME.{@link String}
     */
    public String getJeusHome() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return JeusEnvironment.currentServerContext().getJeusHome();
    }

    /**
     * Return the Domain Home path.
     * @see J2EEServerMBean#getDomainHome()
     * @return DOMAIN_HOME.{@link String}
     */
    public String getDomainHome() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return JeusEnvironment.currentDomain().getRootPath();
    }

    /**
     * Return the Server Home path.
     * @see J2EEServerMBean#getServerHome()
     * @return Home path of the server
     */
    public String getServerHome() {
        SecurityCommonService.checkPermissionWithRuntimeException(getServerInfoPermission);

        return JeusEnvironment.currentServerContext().getServerRootPath();
    }

	/**
	 * Return thread-pool info of the server.<br/>
	 * It returns list of created thread pool from the server.
	 * 
	 * @param getStackTrace Gives whether to include all thread stack trace or not
	 * @return list of created thread pool{@link List<ThreadPoolInfo>}
	 */
	public List<ThreadPoolInfo> getThreadPoolInfo(boolean getStackTrace) {
        return ManagedThreadPoolFactory.getAllThreadPoolInfo(getStackTrace);
    }

	/**
	 * Return batch-thread-pool info of the server.<br/>
	 * It returns list of created batch thread pool from the server.
	 *
	 * @param getStackTrace Gives whether to include all thread stack trace or not
	 * @return list of created thread pool{@link List<ThreadPoolInfo>}
	 */
	public List<ThreadPoolInfo> getBatchThreadPoolInfo(boolean getStackTrace) {
        return BatchThreadPoolThreadFactory.getAllThreadPoolInfo(getStackTrace);
	}
}

/*
 * Boots one server process of a domain from its command line, then holds its lifecycle state for
 * other threads. main parses the flags into a map and runs boot, which sets up the environment and
 * logging, checks that the server exists in the domain, logs the given user in on the boot thread,
 * and resynchronizes a non-admin server with the DAS. boot then opens the transport and JMX
 * listeners, instantiates the service classes, optionally starts the engines and starts the node
 * task handler service before entering RUNNING or STANDBY. Later, startOnStandby, suspendServer,
 * resumeServer and shutdown move the state, and callers reach the object through the static
 * instance.
 */
package jeus.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.j2ee.J2EEServer;
import jeus.management.j2ee.JeusServerState;
import jeus.node.NodeTaskHandlerService;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.engine.StandInEngine;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.identity.JeusEngineType;
import jeus.server.service.util.DomainAdminServerServiceList;
import jeus.server.service.util.JeusServiceList;
import jeus.server.service.util.ManagedServerServiceList;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.ServerLogExtractor;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The server process: java -Djeus.home=HOME -jar lib/system/bootstrap.jar -domain DOMAIN
 * -server NAME -u USER -p PASSWORD [-dasurl HOST:PORT] [-standby]
 */
public class Server {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.server");

    /**
     * Set once by main before boot runs; null before that.
     */
    private static Server instance;
    /**
     * Stays 0 until boot has done everything but the final state change.
     */
    private static long startedTime;

    private final String domainName;
    private final String serverName;
    private final String loginUserName;
    private final String loginPassword;
    private final String dasUrl;
    private final boolean standby;
    /**
     * Not final because it is filled in during boot, after the server's existence has been
     * checked; it stays null if boot fails earlier.
     */
    private JeusServerPermissions permissions;
    /**
     * Read without a lock by other threads, such as ManagedServerManager for this server;
     * transitions that must compare first go through the synchronized changeState.
     */
    private volatile JeusServerState serverState = JeusServerState.STARTING;
    /**
     * An engine type is added only through setEngineOn, and the set is read by startEngines and
     * the is*EngineOn methods from different threads.
     */
    private final Set<JeusEngineType> enginesOn = Collections.synchronizedSet(EnumSet.noneOf(JeusEngineType.class));

    /**
     * A missing flag leaves its field null; standby depends only on whether "-standby" was
     * present.
     */
    private Server(Map<String, String> options) {
        domainName = options.get("-domain");
        serverName = options.get("-server");
        loginUserName = options.get("-u");
        loginPassword = options.get("-p");
        dasUrl = options.get("-dasurl");
        standby = options.containsKey("-standby");
    }

    public static Server getInstance() {
        return instance;
    }

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // Every flag except "-standby" takes the next argument as its value, and ++i skips
            // over it; ["-domain", "d1", "-standby", "-server", "s1"] gives {-domain=d1,
            // -standby="", -server=s1}, while a value-taking flag as the last argument throws
            // ArrayIndexOutOfBoundsException before boot is tried.
            options.put(args[i], args[i].equals("-standby") ? "" : args[++i]);
        }
        instance = new Server(options);
        try {
            instance.boot();
        } catch (Throwable t) {
            logger.log(JeusMessage_Server._002_LEVEL, JeusMessage_Server._002, instance.serverName, t);
            System.exit(1);
        }
    }

    private void boot() throws Exception {
        // The environment is initialised first, and the logging set up right after it sends later
        // boot failures to the server's log file as well.
        JeusEnvironment.init(domainName, serverName);
        initLogging();
        JEUSDomainDescriptor domain = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        // A name the domain descriptor does not list stops the boot before any login or listener
        // is set up.
        if (domain.getServerDescriptor(serverName) == null) {
            throw new ServerNotExistException(JeusMessageBundles.getMessage(JeusMessage_Server._226, serverName, domainName));
        }
        permissions = new JeusServerPermissions(serverName);
        // authenticate throws a SecurityException for a wrong user or password, which fails the
        // boot; on success the boot thread runs as this SYSTEM_DOMAIN user from here on.
        SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", loginUserName, loginPassword));

        ConfigurationUtility.init();
        boolean isAdminServer = serverName.equals(domain.getAdminServerName());
        // The DAS address is taken from -dasurl when given, otherwise from the admin server's own
        // descriptor; the admin server itself skips resynchronization.
        HostInfo das = dasUrl != null ? HostInfo.parse(dasUrl) : domain.getServerDescriptor(domain.getAdminServerName()).getHostInfo();
        if (!isAdminServer) {
            ConfigurationUtility.resynchronizeWithDas(das);
        }

        // Read only after resynchronization, so a managed server takes its address and JMX port
        // from the runtime descriptor as it stands then.
        JEUSServerDescriptor descriptor = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
        HostInfo address = descriptor.getHostInfo();
        new UnifiedTransportServer("base", address.getHost(), address.getPort());
        // The JMX connector uses the same host as the transport server but the configured jmxPort.
        startJmxConnector(address.getHost(), descriptor.getServerType().jmxPort);

        J2EEServer.getInstance().createMBean(serverName, null);
        JeusServiceList services = isAdminServer ? new DomainAdminServerServiceList() : new ManagedServerServiceList();
        for (String className : services.getServices()) {
            Class<?> serviceClass;
            try {
                serviceClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                // A service class that is not on the class path is skipped without any log entry.
                continue;
            }
            // Each service is created through its static getInstance; a missing method or an
            // exception it throws propagates and fails the boot.
            serviceClass.getMethod("getInstance").invoke(null);
        }

        // When engines do not start at boot, startOnStandby with startEngines set can start them
        // later.
        if (isEngineInitOnStartup()) {
            startEngines();
        }
        NodeTaskHandlerService.getInstance().startService();
        // The node task service is started before it is given the DAS address.
        NodeTaskHandlerService.getInstance().sendSignalToNodeMananager(isAdminServer, das.composeServerAddress());

        // The started time is stored before the final state, so a caller that sees RUNNING or
        // STANDBY also sees a non-zero time.
        startedTime = System.currentTimeMillis();
        setServerState(standby ? JeusServerState.STANDBY : JeusServerState.RUNNING);
    }

    private void startEngines() throws Exception {
        for (JeusEngineType type : getServerType().engines) {
            // Only types recorded through setEngineOn count as on; an engine that never calls it
            // is created and started again on the next call.
            if (!enginesOn.contains(type)) {
                createEngine(type).startEngine();
            }
        }
    }

    /**
     * Each record is one line, starting with its time, to the console and the server's log file.
     */
    private void initLogging() throws IOException {
        Formatter formatter = new Formatter() {
            public String format(LogRecord record) {
                // Each record becomes one line: the time to the second in brackets, then the level
                // and logger name in brackets, the formatted message, and the thrown exception's
                // toString after a space when there is one.
                return String.format("[%1$tY.%1$tm.%1$td %1$tH:%1$tM:%1$tS] [%2$s] [%3$s] %4$s%5$s%n", record.getMillis(),
                        record.getLevel(), record.getLoggerName(), formatMessage(record),
                        record.getThrown() == null ? "" : " " + record.getThrown());
            }
        };
        Logger root = Logger.getLogger("");
        // The log folder is created first, because FileHandler cannot open a file in a folder that
        // does not exist.
        ServerLogExtractor.getLogDir().mkdirs();
        // Opens the file in append mode, so earlier runs' records are kept.
        root.addHandler(new FileHandler(ServerLogExtractor.getLogFile().getPath(), true));
        // The formatter goes on every root handler, including any console handler already there,
        // so the console and the file show the same line format.
        for (Handler handler : root.getHandlers()) {
            handler.setFormatter(formatter);
        }
    }

    /**
     * An RMI connector on the JMX port; its clients log in as users of the security domain.
     */
    private void startJmxConnector(String host, int port) throws IOException {
        // Set before the registry and connector are created, so RMI stubs handed to clients name
        // this host.
        System.setProperty("java.rmi.server.hostname", host);
        // The registry is on the same port that getJMXServiceURL puts in the JNDI part of the URL.
        LocateRegistry.createRegistry(port);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            // The credentials are expected as a String array of user and password; anything else
            // fails this cast and the connection is refused.
            String[] userPassword = (String[]) credentials;
            Subject subject = Subject.makeSubject("SYSTEM_DOMAIN", userPassword[0], userPassword[1]);
            // A bad login throws a SecurityException here, which rejects the connection.
            SecurityCommonService.authenticate(subject);
            javax.security.auth.Subject jaasSubject = new javax.security.auth.Subject();
            jaasSubject.getPrincipals().add(subject.getPrincipal());
            // Storing the Subject as a private credential is what lets
            // SecurityCommonService.getCurrentSubject find the JMX caller on threads with nothing
            // pushed.
            jaasSubject.getPrivateCredentials().add(subject);
            return jaasSubject;
        });
        JMXConnectorServerFactory.newJMXConnectorServer(getJMXServiceURL(host, port), env, ManagementFactory.getPlatformMBeanServer()).start();
    }

    public static JMXServiceURL getJMXServiceURL(String host, int port) throws IOException {
        return new JMXServiceURL("service:jmx:rmi://" + host + ":" + port + "/jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    private void setServerState(JeusServerState state) {
        serverState = state;
        // Every state change, from any caller, is logged with the server name.
        logger.log(JeusMessage_Server._001_LEVEL, JeusMessage_Server._001, serverName, state);
    }

    public String getServerName() {
        return serverName;
    }

    public JeusServerState getServerState() {
        return serverState;
    }

    public JeusServerPermissions getPermissions() {
        return permissions;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    /**
     * Returns the password exactly as it was given on the command line.
     */
    public String getLoginPassword() {
        return loginPassword;
    }

    public static long getStartedTime() {
        return startedTime;
    }

    /**
     * Goes from STANDBY, or with force from SUSPENDED too, to RUNNING; startEngines first starts
     * the engines this server uses that are not on yet.
     */
    public boolean startOnStandby(boolean force, boolean startEngines) throws JeusServerException {
        // Any state other than STANDBY, or SUSPENDED with force set, returns false and changes
        // nothing.
        if (serverState != JeusServerState.STANDBY && !(force && serverState == JeusServerState.SUSPENDED)) {
            return false;
        }
        if (startEngines) {
            try {
                startEngines();
            } catch (Exception e) {
                // When an engine fails to start, its toString becomes the message and the state is
                // left unchanged.
                throw new JeusServerException(e.toString());
            }
        }
        setServerState(JeusServerState.RUNNING);
        return true;
    }

    public boolean suspendServer(long suspendTimeout) {
        // Succeeds only from RUNNING; suspending an already SUSPENDED server returns false.
        return changeState(JeusServerState.RUNNING, JeusServerState.SUSPENDED);
    }

    public boolean resumeServer() {
        return changeState(JeusServerState.SUSPENDED, JeusServerState.RUNNING);
    }

    /**
     * Synchronized so the comparison and the update happen as one step; of two concurrent suspend
     * calls, only one returns true.
     */
    private synchronized boolean changeState(JeusServerState from, JeusServerState to) {
        if (serverState != from) {
            return false;
        }
        setServerState(to);
        return true;
    }

    /**
     * Ends the process once the caller has had the answer.
     */
    public boolean shutdown(long shutdownTimeout) {
        // The state is set to SHUTDOWN before the exit thread starts, so a caller polling the
        // state sees it while the process is still alive.
        setServerState(JeusServerState.SHUTDOWN);
        Thread exit = new Thread(() -> {
            try {
                // The 500 ms pause lets this method return its answer before System.exit runs; an
                // interrupt just ends the pause early.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }
            System.exit(0);
        });
        exit.start();
        return true;
    }

    private ServerType getServerType() {
        // The runtime descriptor is looked up on each call, so the engine flags below always
        // reflect the current runtime configuration.
        return JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor().getServerType();
    }

    public boolean isUseWebEngine() {
        return getServerType().engines.contains(JeusEngineType.WEB);
    }

    public boolean isUseEjbEngine() {
        return getServerType().engines.contains(JeusEngineType.EJB);
    }

    public boolean isUseJmsEngine() {
        return getServerType().engines.contains(JeusEngineType.JMS);
    }

    public boolean isEngineInitOnStartup() {
        return getServerType().engineInitOnStartup;
    }

    public boolean isWebEngineOn() {
        return enginesOn.contains(JeusEngineType.WEB);
    }

    public boolean isEjbEngineOn() {
        return enginesOn.contains(JeusEngineType.EJB);
    }

    public boolean isJmsEngineOn() {
        return enginesOn.contains(JeusEngineType.JMS);
    }

    /** Called by an engine once it has started. */
    public void setEngineOn(JeusEngineType type) {
        // The only place an engine type is marked as on.
        enginesOn.add(type);
    }

    public JeusEngineType.Engine createEngine(JeusEngineType type) {
        // Returns a new engine object on each call; nothing here records it in enginesOn.
        return new StandInEngine(type);
    }

    /**
     * The running servers of this server's cluster, or this server alone when not clustered.
     */
    public List<String> getAliveServerListInCluster() {
        JEUSServerDescriptor descriptor = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
        List<String> alive = new ArrayList<String>();
        // Uses the cluster's server list when clustered, otherwise a one-element list holding this
        // server.
        for (String name : descriptor.isClustered() ? descriptor.getClusterType().serverNames : Collections.singletonList(serverName)) {
            // ManagedServerManager asks other servers over JMX; STANDBY, SUSPENDED and servers
            // that do not answer (reported as SHUTDOWN) are all left out.
            if (ManagedServerManager.getServerState(name) == ManagedServerState.RUNNING) {
                alive.add(name);
            }
        }
        return alive;
    }
}

package jeus.server.engine;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import jeus.management.j2ee.J2EEServer;
import jeus.security.base.SecurityCommonService;
import jeus.server.Server;
import jeus.server.identity.JeusEngineType;

/**
 * Stand-in for the web, EJB and JMS engines, which are programs of their own. Starting it
 * registers the engine's management bean as a child of J2EEServer and turns the engine on.
 */
public class StandInEngine implements JeusEngineType.Engine {
    private final JeusEngineType type;

    public StandInEngine(JeusEngineType type) {
        this.type = type;
    }

    public void startEngine() throws Exception {
        String serverName = Server.getInstance().getServerName();
        ObjectName name = new ObjectName("JEUS:j2eeType=JeusService,jeusType=" + type.getJeusType() + ",name="
                + serverName + "_" + type + ",J2EEServer=" + serverName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(this, JeusEngineType.Engine.class), name);
        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {
            J2EEServer.getInstance().addChild(name);
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
        Server.getInstance().setEngineOn(type);
    }
}

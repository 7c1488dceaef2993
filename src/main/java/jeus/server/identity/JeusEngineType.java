/*
 * The engine kinds of a server, each with its JEUS type name, and the interface through which an
 * engine is started.
 */
package jeus.server.identity;

public enum JeusEngineType {
    WEB("WebEngine"), EJB("EJBEngine"), JMS("JMSEngine");

    private final String jeusType;

    JeusEngineType(String jeusType) {
        this.jeusType = jeusType;
    }

    public String getJeusType() {
        return jeusType;
    }

    /** An engine of a server, made by Server.createEngine. */
    public interface Engine {
        void startEngine() throws Exception;
    }
}

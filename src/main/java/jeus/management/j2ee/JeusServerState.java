package jeus.management.j2ee;

public enum JeusServerState {
    STARTING, STANDBY, RUNNING, SUSPENDED, SHUTDOWN;

    /** The services are up: started, whether taking requests or not. */
    public boolean isServiceUp() {
        return this == STANDBY || this == RUNNING || this == SUSPENDED;
    }
}

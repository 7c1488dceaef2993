package jeus.server.admin;

/**
 * The state of a server of the domain as the DAS sees it; UNKNOWN for a name that is no server.
 */
public enum ManagedServerState {
    STARTING, STANDBY, RUNNING, SUSPENDED, SHUTDOWN, UNKNOWN;

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}

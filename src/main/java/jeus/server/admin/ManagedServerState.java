/*
 * Lists the lifecycle states of a managed server, with a test for the UNKNOWN state.
 */
package jeus.server.admin;

public enum ManagedServerState {
    STARTING, STANDBY, RUNNING, SUSPENDED, SHUTDOWN, UNKNOWN;

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}

package jeus.nodemanager.command;

/**
 * The commands of the node manager protocol. A request is one line: the command and its
 * arguments, space separated; a command that carries a file ends with its size and the bytes
 * follow. The reply is one line: "OK" or "ERROR", then its text.
 */
public final class NodeManagerCommand {
    public static final String SET_SERVER_INFO = "SET_SERVER_INFO";
    public static final String GET_ROLLING_PATCH_INFO = "GET_ROLLING_PATCH_INFO";
    /** DASURL DOMAIN SERVER USER PASSWORD FORCE STANDBY ASYNC */
    public static final String START_SERVER = "START_SERVER";
    /** DOMAIN SERVER, with the user and DAS of its SET_SERVER_INFO */
    public static final String START_PROCESS = "START_PROCESS";
    /** DOMAIN SERVER */
    public static final String STOP_PROCESS = "STOP_PROCESS";
    /** DOMAIN PATCH NODES ACTION_ON_ERROR ROLLING SIZE */
    public static final String APPLY_PATCH = "APPLY_PATCH";
    /** DOMAIN PATCH|* NODES ACTION_ON_ERROR ROLLING */
    public static final String REMOVE_PATCH = "REMOVE_PATCH";
    /** DOMAIN: NAME:SIZE,... */
    public static final String GET_PATCHES = "GET_PATCHES";
    /** DOMAIN STARTED_TIME: the version and the patches that servers started then run with */
    public static final String GET_VERSION = "GET_VERSION";
    /** DOMAIN SIZE: a zip of the domain's config folder */
    public static final String RECEIVE_DOMAIN = "RECEIVE_DOMAIN";
    /** FOLDER NAME SIZE */
    public static final String RECEIVE_FILE = "RECEIVE_FILE";
}

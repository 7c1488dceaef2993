/*
 * Holds message keys of the NodeManager group, each followed by the Level to log it at. Each key
 * string is the group name joined to the constant's digits; for example, _57 is NodeManager_57.
 */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_NodeManager {
    public static final String _28 = "NodeManager_28";
    public static final Level _28_LEVEL = Level.FINE;
    public static final String _57 = "NodeManager_57";
    public static final Level _57_LEVEL = Level.INFO;
    public static final String _58 = "NodeManager_58";
    public static final Level _58_LEVEL = Level.WARNING;
    public static final String _59 = "NodeManager_59";
    public static final Level _59_LEVEL = Level.WARNING;
    public static final String _60 = "NodeManager_60";
    public static final Level _60_LEVEL = Level.WARNING;
    public static final String _61 = "NodeManager_61";
    public static final Level _61_LEVEL = Level.WARNING;
    public static final String _62 = "NodeManager_62";
    public static final Level _62_LEVEL = Level.WARNING;
    public static final String _66 = "NodeManager_66";
    public static final Level _66_LEVEL = Level.INFO;
    public static final String _67 = "NodeManager_67";
    public static final Level _67_LEVEL = Level.WARNING;
    /**
     * _303 and _304 log at FINE, below the default INFO threshold of java.util.logging, so they
     * stay hidden unless the level is lowered.
     */
    public static final String _303 = "NodeManager_303";
    public static final Level _303_LEVEL = Level.FINE;
    public static final String _304 = "NodeManager_304";
    public static final Level _304_LEVEL = Level.FINE;
}

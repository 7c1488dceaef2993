/*
 * Holds message keys of the Server group. Each key except _208 is followed by a Level field,
 * ranging from INFO up to SEVERE.
 */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Server {
    /**
     * Each key string is Server_ followed by the constant's digits; for example, _001 is
     * Server_001.
     */
    public static final String _001 = "Server_001";
    public static final Level _001_LEVEL = Level.INFO;
    public static final String _002 = "Server_002";
    public static final Level _002_LEVEL = Level.SEVERE;
    /**
     * Has no paired Level field, unlike the keys around it.
     */
    public static final String _208 = "Server_208";
    public static final String _218 = "Server_218";
    public static final Level _218_LEVEL = Level.SEVERE;
    public static final String _225 = "Server_225";
    public static final Level _225_LEVEL = Level.WARNING;
    public static final String _226 = "Server_226";
    public static final Level _226_LEVEL = Level.WARNING;
    public static final String _227 = "Server_227";
    public static final Level _227_LEVEL = Level.INFO;
    public static final String _228 = "Server_228";
    public static final Level _228_LEVEL = Level.INFO;
    public static final String _229 = "Server_229";
    public static final Level _229_LEVEL = Level.INFO;
    public static final String _281 = "Server_281";
    public static final Level _281_LEVEL = Level.SEVERE;
}

/*
 * Holds message keys of the Configuration group as they appear in the bundle; some keys are paired
 * with the java.util.logging Level to log them at.
 */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Configuration {
    public static final String _300 = "Configuration_300";
    public static final Level _300_LEVEL = Level.INFO;
    public static final String _302 = "Configuration_302";
    public static final Level _302_LEVEL = Level.INFO;
    public static final String _304 = "Configuration_304";
    public static final Level _304_LEVEL = Level.SEVERE;
    /**
     * From here on, the keys have no paired Level field.
     */
    public static final String _306 = "Configuration_306";
    public static final String _308 = "Configuration_308";
    public static final String _310 = "Configuration_310";
    public static final String _312 = "Configuration_312";
    public static final String _314 = "Configuration_314";
    public static final String _316 = "Configuration_316";
    public static final String _318 = "Configuration_318";
}

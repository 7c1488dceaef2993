/*
 * Exposes a fixed version string through a static getter.
 */
package jeus.util;

public class JeusVersion {
    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}

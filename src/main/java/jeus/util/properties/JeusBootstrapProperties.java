package jeus.util.properties;

import java.io.File;

public class JeusBootstrapProperties {
    /** The installation home, from the system property jeus.home. */
    public static final String JEUS_HOME = new File(System.getProperty("jeus.home", ".")).getAbsoluteFile().toPath().normalize().toString();
}

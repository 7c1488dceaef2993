package jeus.util.properties;

public class JeusServerProperties {
    /** How many old copies of a configuration file the history folder keeps; 0 keeps none. */
    public static int CONFIG_FILE_BACKUP_SIZE = Integer.getInteger("jeus.config.backup.size", 10);
}

/*
 * A Logger whose messages are resolved through the bundle from MessageBundlesFactory, so callers
 * can log message keys.
 */
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.internal.message.MessageBundlesFactory;

public class JeusLogger extends Logger {
    protected JeusLogger(String name) {
        super(name, null);
        setResourceBundle(MessageBundlesFactory.getInstance().getBundle());
    }

    /**
     * Synchronized so that two callers cannot both create and register a logger for the same name.
     */
    public static synchronized Logger getLogger(String name) {
        // A logger already registered under the name is returned as it is, even one of another
        // Logger class.
        Logger logger = LogManager.getLogManager().getLogger(name);
        if (logger == null) {
            logger = new JeusLogger(name);
            LogManager.getLogManager().addLogger(logger);
        }
        return logger;
    }

    @Override
    public void log(Level level, String msg, Object... params) {
        super.log(level, msg, params);
    }

    public void log(String msg) {
        log(Level.FINE, msg);
    }
}

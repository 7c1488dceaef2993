/*
 * Checked server exception built from a plain message, or from a message-bundle key with one
 * argument and a cause.
 */
package jeus.server;

import jeus.util.message.JeusMessageBundles;

public class JeusServerException extends Exception {
    public JeusServerException(String message) {
        super(message);
    }

    public JeusServerException(String key, String arg, Throwable cause) {
        super(JeusMessageBundles.getMessage(key, arg), cause);
    }
}

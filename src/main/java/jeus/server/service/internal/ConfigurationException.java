/*
 * An unchecked configuration error whose message is looked up by key, with its arguments, in the
 * message bundles.
 */
package jeus.server.service.internal;

import jeus.internal.message.MessageBundlesFactory;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String key, Object[] args) {
        // The message is resolved when the exception is built, not when it is read.
        super(MessageBundlesFactory.getInstance().getMessageString(key, args));
    }

    public ConfigurationException(Throwable cause, String key, Object[] args) {
        super(MessageBundlesFactory.getInstance().getMessageString(key, args), cause);
    }
}

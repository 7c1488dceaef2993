/*
 * Formats a message from its key and arguments through MessageBundlesFactory.
 */
package jeus.util.message;

import jeus.internal.message.MessageBundlesFactory;

public class JeusMessageBundles {
    public static String getMessage(String key, Object... args) {
        return MessageBundlesFactory.getInstance().getMessageString(key, args);
    }
}

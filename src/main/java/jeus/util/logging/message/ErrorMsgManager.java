/*
 * Formats an error message from its key and arguments through the shared message bundles.
 */
package jeus.util.logging.message;

import jeus.internal.message.MessageBundlesFactory;

public class ErrorMsgManager {
    public static String getErrorStringMessage(String key, Object... args) {
        return MessageBundlesFactory.getInstance().getMessageString(key, args);
    }
}

/*
 * Loads one resource bundle when the singleton is created and formats each key's text with
 * MessageFormat and the given arguments.
 */
package jeus.internal.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of the message keys, formatted with their arguments.
 */
public class MessageBundlesFactory {
    public static final String BUNDLE_NAME = "jeus.util.message.JeusMessages";

    private static final MessageBundlesFactory instance = new MessageBundlesFactory();

    private final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static MessageBundlesFactory getInstance() {
        return instance;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getMessageString(String key, Object... args) {
        try {
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            // A missing key returns the key itself instead of failing; for example, an unknown key
            // K yields K.
            return key;
        }
    }
}

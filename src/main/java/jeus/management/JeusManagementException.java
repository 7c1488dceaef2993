/*
 * Checked exception that keeps both a message and the cause underneath it.
 */
package jeus.management;

public class JeusManagementException extends Exception {
    public JeusManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}

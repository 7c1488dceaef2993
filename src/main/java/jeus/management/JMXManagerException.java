/*
 * Checked exception that carries a message only, with no cause.
 */
package jeus.management;

public class JMXManagerException extends Exception {
    public JMXManagerException(String message) {
        super(message);
    }
}

/*
 * A checked exception that carries only a message, with no cause.
 */
package jeus.util;

public class JeusException extends Exception {
    public JeusException(String message) {
        super(message);
    }
}

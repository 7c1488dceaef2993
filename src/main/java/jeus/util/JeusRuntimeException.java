/*
 * An unchecked exception that carries only a message, with no cause.
 */
package jeus.util;

public class JeusRuntimeException extends RuntimeException {
    public JeusRuntimeException(String message) {
        super(message);
    }
}

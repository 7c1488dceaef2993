/*
 * Checked exception that carries only a message for whoever catches it.
 */
package jeus.node.exception;

public class NoSuchClusterException extends Exception {
    public NoSuchClusterException(String message) {
        super(message);
    }
}

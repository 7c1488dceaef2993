/*
 * Checked exception that holds just a message and adds no fields or behavior.
 */
package jeus.node.exception;

public class NoSuchNodeException extends Exception {
    public NoSuchNodeException(String message) {
        super(message);
    }
}

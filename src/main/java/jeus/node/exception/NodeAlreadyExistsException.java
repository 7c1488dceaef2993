/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package jeus.node.exception;

public class NodeAlreadyExistsException extends Exception {
    public NodeAlreadyExistsException(String message) {
        super(message);
    }
}

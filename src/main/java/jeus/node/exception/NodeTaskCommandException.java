/*
 * Checked exception that holds only a message; RollbackPatchException extends it.
 */
package jeus.node.exception;

public class NodeTaskCommandException extends Exception {
    public NodeTaskCommandException(String message) {
        super(message);
    }
}

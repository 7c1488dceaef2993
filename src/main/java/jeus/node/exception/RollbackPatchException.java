/*
 * Subclass of NodeTaskCommandException, so a catch block for that type also catches this one.
 */
package jeus.node.exception;

public class RollbackPatchException extends NodeTaskCommandException {
    public RollbackPatchException(String message) {
        super(message);
    }
}

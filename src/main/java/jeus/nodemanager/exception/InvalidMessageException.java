/*
 * IOException subclass that carries just a message, so IOException catch blocks handle it.
 */
package jeus.nodemanager.exception;

public class InvalidMessageException extends java.io.IOException {
    public InvalidMessageException(String message) {
        super(message);
    }
}

/*
 * IOException subclass that holds only a message, so IOException handlers receive it.
 */
package jeus.node.exception;

public class SSHCommandException extends java.io.IOException {
    public SSHCommandException(String message) {
        super(message);
    }
}

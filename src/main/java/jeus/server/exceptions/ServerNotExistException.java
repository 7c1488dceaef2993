/*
 * A checked exception that carries only a message.
 */
package jeus.server.exceptions;

public class ServerNotExistException extends Exception {
    public ServerNotExistException(String message) {
        super(message);
    }
}

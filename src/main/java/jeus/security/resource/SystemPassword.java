package jeus.security.resource;

/**
 * The credential of the server's own code subject.
 */
public class SystemPassword extends Password {
    public SystemPassword(String password) {
        super(password);
    }
}

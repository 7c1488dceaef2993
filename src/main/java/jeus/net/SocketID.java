/*
 * Value type for a host and port: equality and hash use both fields, toString gives host:port, and
 * a null host throws in equals.
 */
package jeus.net;

import java.io.Serializable;
import java.util.Objects;

public class SocketID implements Serializable {
    private final String host;
    private final int port;

    public SocketID(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object o) {
        return o instanceof SocketID && host.equals(((SocketID) o).host) && port == ((SocketID) o).port;
    }

    public int hashCode() {
        return Objects.hash(host, port);
    }

    public String toString() {
        return host + ":" + port;
    }
}

/*
 * Holds a host and port and converts them to and from HOST:PORT text.
 */
package jeus.util;

import java.io.Serializable;

/**
 * A host and port, written as HOST:PORT.
 */
public class HostInfo implements Serializable {
    private final String host;
    private final int port;

    public HostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static HostInfo parse(String address) {
        // The last colon splits the text, so "[::1]:9736" gives host "[::1]" and port 9736. Text
        // with no colon throws StringIndexOutOfBoundsException, and a port that is not a number
        // throws NumberFormatException.
        int idx = address.lastIndexOf(':');
        return new HostInfo(address.substring(0, idx), Integer.parseInt(address.substring(idx + 1)));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String composeServerAddress() {
        return host + ":" + port;
    }

    public String toString() {
        return composeServerAddress();
    }
}

/*
 * Opens and binds a listening socket for each instance, adds the instance to a shared static list,
 * and serves it on a daemon acceptor thread. Each accepted connection goes to the Consumer last
 * set through setHandler, on a new thread of its own. While no handler is set, accepted
 * connections are closed at once.
 */
package jeus.transport.unification;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import jeus.net.SocketID;

/**
 * A listener of this server: it accepts connections on its address and hands each one, on a
 * thread of its own, to the handler that a service set on it.
 */
public class UnifiedTransportServer {
    /**
     * Copy-on-write, so lookups can iterate while another thread's constructor adds a server; the
     * order is the order of construction.
     */
    private static final List<UnifiedTransportServer> servers = new CopyOnWriteArrayList<UnifiedTransportServer>();

    private final String name;
    private final ServerSocket serverSocket;
    /**
     * Volatile, so the acceptor thread sees a handler set from another thread.
     */
    private volatile Consumer<Socket> handler;

    public UnifiedTransportServer(String name, String host, int port) throws IOException {
        this.name = name;
        this.serverSocket = new ServerSocket();
        // Binding comes before registration, so a port already in use throws IOException and the
        // server is never listed or started.
        serverSocket.bind(new InetSocketAddress(host, port));
        servers.add(this);
        Thread acceptor = new Thread(this::accept, "listener-" + name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static Collection<UnifiedTransportServer> getAllUnifiedTransportServer() {
        return servers;
    }

    /** The first listener that this server opened. */
    public static UnifiedTransportServer getBaseServer() {
        // Throws IndexOutOfBoundsException when no server has been constructed yet.
        return servers.get(0);
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    public SocketID getSocketID() {
        return new SocketID(getAddress().getHostString(), getAddress().getPort());
    }

    public void setHandler(Consumer<Socket> handler) {
        this.handler = handler;
    }

    private void accept() {
        // A failed accept is dropped, and the loop tries again until the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Read into a local so that the null check and the call use the same handler, even
                // if setHandler runs in between.
                Consumer<Socket> h = handler;
                if (h == null) {
                    socket.close();
                } else {
                    new Thread(() -> h.accept(socket), name + "-session").start();
                }
            } catch (IOException ignore) {
            }
        }
    }
}

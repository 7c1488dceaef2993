/*
 * Talks to a node manager over a new TCP socket for each request. It writes one UTF-8 command
 * line, optionally followed by a file's raw bytes, then reads one reply line. An OK reply returns
 * its text, an ERROR reply becomes a NodeTaskCommandException, and anything else becomes an
 * invalid-message exception.
 */
package jeus.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jeus.node.exception.NodeTaskCommandException;
import jeus.nodemanager.exception.InvalidMessageException;

public class NodeHandler {
    private final String host;
    private final int port;

    public NodeHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the text of an "OK" reply; an "ERROR" reply throws NodeTaskCommandException.
     */
    public String executeCommand(String command) throws IOException, NodeTaskCommandException {
        return send(command, null);
    }

    /** Sends the command with the file's size, then its bytes. */
    public String sendFile(String command, File file) throws IOException, NodeTaskCommandException {
        // The size goes on the command line so the receiver knows how many bytes follow the
        // newline; for example, CMD 1024 is followed by 1024 bytes of the file.
        return send(command + " " + Files.size(file.toPath()), file);
    }

    private String send(String line, File file) throws IOException, NodeTaskCommandException {
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (file != null) {
                Files.copy(file.toPath(), out);
            }
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A bare OK gives an empty string; OK 42 gives 42 after substring(2) and trim.
            if (reply != null && (reply.equals("OK") || reply.startsWith("OK "))) {
                return reply.substring(2).trim();
            }
            if (reply != null && reply.startsWith("ERROR ")) {
                // substring(6) strips the ERROR prefix and its space, so the exception holds only
                // the manager's text.
                throw new NodeTaskCommandException(reply.substring(6));
            }
            // A connection closed before any reply also reaches this line, with the reply printed
            // as null.
            throw new InvalidMessageException("Not a node manager reply: " + reply);
        }
    }
}

/*
 * Installs, once per JVM, a handler on the unified transport's base server that runs a file
 * transfer session for each incoming socket.
 */
package jeus.server.service;

import jeus.server.filetransfer.FileTransferSession;
import jeus.transport.unification.UnifiedTransportServer;

public class FileTransferService {
    private static FileTransferService instance;

    private FileTransferService() {
        // The session runs on the thread that calls the handler.
        UnifiedTransportServer.getBaseServer().setHandler(socket -> new FileTransferSession(socket).run());
    }

    public static synchronized FileTransferService getInstance() {
        if (instance == null) {
            instance = new FileTransferService();
        }
        return instance;
    }
}

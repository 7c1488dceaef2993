package jeus.server.filetransfer.operation;

import jeus.server.filetransfer.FileTransferSession;

/**
 * The operations of the file transfer protocol; a request starts with the ordinal as an int.
 */
public enum FileTransferOPcode {
    DOWNLOAD_CONFIG;

    public AbstractOperation createOperation(FileTransferSession session) {
        return new DownloadConfigOperation(session);
    }
}

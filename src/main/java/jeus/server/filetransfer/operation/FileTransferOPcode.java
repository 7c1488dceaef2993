package jeus.server.filetransfer.operation;

import jeus.server.filetransfer.FileTransferSession;

/** A request starts with the ordinal as an int. */
public enum FileTransferOPcode {
    DOWNLOAD_CONFIG;

    public AbstractOperation createOperation(FileTransferSession session) {
        return new DownloadConfigOperation(session);
    }
}

/*
 * Base of a file transfer operation. dataType lists the fields of a request in order, and readData
 * fills dataList from the stream by that list. run calls execute, which works on dataList and
 * replies through the session's streamHandler.
 */
package jeus.server.filetransfer.operation;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jeus.server.filetransfer.FileTransferSession;
import jeus.util.logging.JeusLogger;

public abstract class AbstractOperation {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer");

    protected final FileTransferOPcode opcode;
    protected final FileTransferSession.StreamHandler streamHandler;
    /**
     * Stays null until a subclass sets it; the session checks it before run.
     */
    protected Permission permission;
    protected DataType[] dataType;
    /**
     * BOOLEAN fields are held as Boolean, UTF as String and BYTEARRAY as byte[]; length fields are
     * not stored.
     */
    protected final List<Object> dataList = new ArrayList<Object>();

    protected AbstractOperation(FileTransferSession session, FileTransferOPcode opcode) {
        this.opcode = opcode;
        this.streamHandler = session.getStreamHandler();
    }

    public Permission getPermission() {
        return permission;
    }

    public void readData(DataInputStream in) throws IOException {
        // A SHORT or INT length carries over to the next UTF or BYTEARRAY field, so SHORT 3 then
        // UTF reads three bytes such as "abc".
        int length = 0;
        for (DataType type : dataType) {
            switch (type) {
            case SHORT:
                // Unsigned, giving 0 to 65535, to match a length written with writeShort.
                length = in.readUnsignedShort();
                break;
            case INT:
                length = in.readInt();
                break;
            case BOOLEAN:
                dataList.add(in.readBoolean());
                break;
            case UTF:
            case BYTEARRAY:
                // A UTF or BYTEARRAY with no length before it reads 0 bytes, and a second one in a
                // row reuses the last length.
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                dataList.add(type == DataType.UTF ? new String(bytes, StandardCharsets.UTF_8) : bytes);
                break;
            }
        }
    }

    protected abstract void execute() throws Exception;

    public void run() throws Exception {
        execute();
    }
}

/*
 * Serves one file transfer connection on the thread that calls run. It reads the opcode and
 * credentials, builds the operation for the opcode and reads its fields. Only then does it log in,
 * check the operation's permission and run it. Replies go through the StreamHandler, which the
 * operation copies from the session when it is built.
 */
package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.filetransfer.operation.AbstractOperation;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

/**
 * One connection of the file transfer protocol: the opcode, the user and password, then the
 * operation's fields. The user is logged in and the operation's permission checked before it
 * runs; a refusal goes back as FALSE with the serialized exception.
 */
public class FileTransferSession implements Runnable {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer");

    private final Socket socket;
    /**
     * Null until run sets it; the operation's constructor copies it.
     */
    private StreamHandler streamHandler;

    public FileTransferSession(Socket socket) {
        this.socket = socket;
    }

    public StreamHandler getStreamHandler() {
        return streamHandler;
    }

    public void run() {
        // Try-with-resources closes the socket on every path.
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            // Must be set before createOperation, since AbstractOperation's constructor reads it
            // through getStreamHandler.
            streamHandler = new StreamHandler(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
            // An int outside the opcode range throws ArrayIndexOutOfBoundsException, which the
            // outer catch logs without any reply.
            FileTransferOPcode opcode = FileTransferOPcode.values()[in.readInt()];
            // The two strings are the user name and then the password.
            Subject subject = Subject.makeSubject("SYSTEM_DOMAIN", in.readUTF(), in.readUTF());
            AbstractOperation operation = opcode.createOperation(this);
            // The fields are read before login, so the whole request is consumed before any
            // refusal is written.
            operation.readData(in);
            try {
                SecurityCommonService.loginWithRuntimeException(subject);
                SecurityCommonService.checkPermissionWithRuntimeException(operation.getPermission());
                operation.run();
            } catch (SecurityException e) {
                streamHandler.writeError(e);
            } finally {
                // Runs even when login failed, and the flush sends whatever the operation wrote.
                SecurityCommonService.logoutWithRuntimeException();
                streamHandler.out.flush();
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Server._218_LEVEL)) {
                logger.log(JeusMessage_Server._218_LEVEL, JeusMessage_Server._218, e);
            }
        }
    }

    /**
     * Writes the replies: Boolean and Integer as such, a ByteBuffer as the bytes read into it,
     * and any other object serialized.
     */
    public static class StreamHandler {
        private final DataOutputStream out;

        StreamHandler(DataOutputStream out) {
            this.out = out;
        }

        public void write(Object value) throws IOException {
            if (value instanceof Boolean) {
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else if (value instanceof ByteBuffer) {
                ByteBuffer buffer = (ByteBuffer) value;
                // Sends bytes 0 to position, so the buffer must be filled but not flipped; a
                // flipped buffer sends nothing.
                out.write(buffer.array(), 0, buffer.position());
            } else {
                // The serialized bytes go out with no length before them.
                out.write(serialize(value));
            }
        }

        void writeError(Exception e) throws IOException {
            byte[] bytes = serialize(e);
            // Same layout ConfigurationSynchronizer reads: false, an int length, then the
            // serialized bytes.
            out.writeBoolean(false);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        private static byte[] serialize(Object value) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(baos));
            // This first flush writes the stream header into baos.
            oos.flush();
            oos.writeObject(value);
            // Pushes the buffered bytes into baos before toByteArray; without it the array could
            // be incomplete.
            oos.flush();
            byte[] bytes = baos.toByteArray();
            oos.close();
            return bytes;
        }
    }
}

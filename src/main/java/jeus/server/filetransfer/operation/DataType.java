package jeus.server.filetransfer.operation;

/**
 * A field of a request. SHORT is the byte length of the UTF field after it and INT the length
 * of the BYTEARRAY after it; BOOLEAN stands alone.
 */
public enum DataType {
    SHORT, UTF, BOOLEAN, INT, BYTEARRAY
}

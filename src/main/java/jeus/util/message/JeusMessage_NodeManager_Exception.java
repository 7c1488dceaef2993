/*
 * Holds the NodeManager_Exception group's message keys, with no paired log levels.
 */
package jeus.util.message;

public final class JeusMessage_NodeManager_Exception {
    public static final String _13 = "NodeManager_Exception_13";
    public static final String _14 = "NodeManager_Exception_14";
    public static final String _201 = "NodeManager_Exception_201";
    public static final String _202 = "NodeManager_Exception_202";
}

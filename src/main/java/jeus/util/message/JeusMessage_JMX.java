/*
 * Holds the JMX group's message keys as bundle strings, with no log levels.
 */
package jeus.util.message;

public final class JeusMessage_JMX {
    public static final String JMX_38 = "JMX_38";
    public static final String _242 = "JMX_242";
    public static final String _243 = "JMX_243";
    public static final String _244 = "JMX_244";
    public static final String _245 = "JMX_245";
}

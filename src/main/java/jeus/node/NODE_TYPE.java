/*
 * Node kinds; a Node defaults to JAVA, and SSH adds login details.
 */
package jeus.node;

public enum NODE_TYPE {
    JAVA, SSH
}

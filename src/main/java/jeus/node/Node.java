package jeus.node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A machine of the domain: the address of its node manager and, for an SSH node, how to log in
 * and the folder that is its home.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Node implements Cloneable {
    public String name;
    public String host = "localhost";
    /** The node manager's port. */
    public int port;
    public NODE_TYPE type = NODE_TYPE.JAVA;
    @XmlElement(name = "ssh-port")
    public int sshPort = 22;
    @XmlElement(name = "ssh-user")
    public String sshUser;
    @XmlElement(name = "ssh-password")
    public String sshPassword;
    @XmlElement(name = "jeus-home")
    public String jeusHome;

    public String getNodeName() {
        return name;
    }

    public NODE_TYPE getType() {
        return type;
    }

    public NodeHandler getNodeHandler() {
        return new NodeHandler(host, port);
    }

    public Node clone() {
        try {
            return (Node) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "node " + name + " (" + type + ") node manager " + host + ":" + port
                + (type == NODE_TYPE.SSH ? ", ssh " + sshUser + "@" + host + ":" + sshPort + " home " + jeusHome : "");
    }
}

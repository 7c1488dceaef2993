/*
 * Binds one server element of the domain configuration: its name and node, listen address and
 * ports, the engines it uses and whether they start with it, all read straight into public fields.
 */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import jeus.server.identity.JeusEngineType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ServerType {
    public String name;
    @XmlElement(name = "node-name")
    public String nodeName;
    @XmlElement(name = "listen-address")
    public String listenAddress = "localhost";
    @XmlElement(name = "listen-port")
    public int listenPort;
    @XmlElement(name = "jmx-port")
    public int jmxPort;
    /** The engines this server uses. */
    @XmlElement(name = "engine")
    public List<JeusEngineType> engines = new ArrayList<JeusEngineType>();
    @XmlElement(name = "engine-init-on-startup")
    public boolean engineInitOnStartup;

    public String getName() {
        return name;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * A null node name means the element was absent, since the field has no default.
     */
    public boolean isSetNodeName() {
        return nodeName != null;
    }
}

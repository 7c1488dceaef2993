/*
 * Binds a domain XML document with JAXB by field: the admin server name, then security domains,
 * servers and clusters, with each list element repeated under its own tag.
 * JEUSDomainDescriptorFile reads and writes this tree.
 */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jeus.xml.binding.util.JeusBindingInterface;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainType implements JeusBindingInterface {
    @XmlElement(name = "admin-server-name")
    public String adminServerName;
    @XmlElement(name = "security-domain")
    public List<SecurityDomainType> securityDomains = new ArrayList<SecurityDomainType>();
    @XmlElement(name = "server")
    public List<ServerType> servers = new ArrayList<ServerType>();
    @XmlElement(name = "cluster")
    public List<ClusterType> clusters = new ArrayList<ClusterType>();

    /**
     * Returns what JeusBindingInterface.copy makes of this object.
     */
    public Object clone() {
        return JeusBindingInterface.copy(this);
    }

    /** A security domain and whether its accounts and policies are kept in XML files. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SecurityDomainType {
        @XmlAttribute
        public String name;
        /**
         * A missing attribute leaves these booleans false.
         */
        @XmlAttribute(name = "xml-accounts")
        public boolean xmlAccounts;
        @XmlAttribute(name = "xml-policies")
        public boolean xmlPolicies;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ClusterType {
        /**
         * Unannotated, so under field access JAXB binds it as an element named name.
         */
        public String name;
        /**
         * Each member server is listed by name in its own server-name element.
         */
        @XmlElement(name = "server-name")
        public List<String> serverNames = new ArrayList<String>();

        public String getName() {
            return name;
        }
    }
}

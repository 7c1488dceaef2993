/*
 * Binds an accounts XML document with JAXB by field: each user element becomes a UserType with
 * name and password attributes.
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

@XmlRootElement(name = "accounts")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountsType implements JeusBindingInterface {
    @XmlElement(name = "user")
    public List<UserType> users = new ArrayList<UserType>();

    /**
     * Returns what JeusBindingInterface.copy makes of this object.
     */
    public Object clone() {
        return JeusBindingInterface.copy(this);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UserType {
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String password;
    }
}

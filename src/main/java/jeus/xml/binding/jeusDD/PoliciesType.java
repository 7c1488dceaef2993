/*
 * Maps a policies element to a list of grant entries, each with principal, resource and actions
 * read from XML attributes; clone copies the whole tree through the shared marshal and unmarshal
 * round trip.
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

@XmlRootElement(name = "policies")
@XmlAccessorType(XmlAccessType.FIELD)
public class PoliciesType implements JeusBindingInterface {
    @XmlElement(name = "grant")
    public List<GrantType> grants = new ArrayList<GrantType>();

    /**
     * The round trip builds new objects, so the clone's grants list and entries can change without
     * touching this instance.
     */
    public Object clone() {
        return JeusBindingInterface.copy(this);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GrantType {
        @XmlAttribute
        public String principal;
        @XmlAttribute
        public String resource;
        @XmlAttribute
        public String actions;
    }
}

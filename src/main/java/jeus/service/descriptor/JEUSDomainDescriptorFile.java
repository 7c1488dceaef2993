/*
 * Reads one config file into a DomainType tree and writes a tree back to the same file, both
 * through JeusBindingInterface; validation events met while reading go to the handler the caller
 * passes.
 */
package jeus.service.descriptor;

import javax.xml.bind.JAXBException;
import javax.xml.bind.ValidationEventHandler;

import jeus.util.file.ConfigFile;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Reads and writes a domain.xml.
 */
public class JEUSDomainDescriptorFile {
    private final ConfigFile configFile;

    public JEUSDomainDescriptorFile(ConfigFile configFile) {
        this.configFile = configFile;
    }

    public DomainType getConfigDescriptor(ValidationEventHandler handler) throws JAXBException {
        return JeusBindingInterface.read(configFile.getFile(), DomainType.class, handler);
    }

    public void marshalConfigDescriptor(DomainType domainType) throws JAXBException {
        JeusBindingInterface.write(domainType, configFile.getFile());
    }
}

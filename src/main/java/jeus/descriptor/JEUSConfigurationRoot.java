/*
 * Keeps one root per process that holds the current domain descriptor. getInstance is synchronized
 * and stores the root only after the runtime domain file has been parsed into a descriptor.
 * Readers then get the descriptor through the root, and setDomainDescriptor swaps it for all of
 * them.
 */
package jeus.descriptor;

import jeus.config.ConfigurationType;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.service.internal.ConfigurationException;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.JeusEnvironment;

/**
 * The runtime configuration of this process: the current domain, read from domain.xml on first
 * use and replaced when a new one is taken in.
 */
public class JEUSConfigurationRoot {
    private static JEUSConfigurationRoot instance;

    /**
     * Volatile, so a descriptor set by one thread is seen by other threads without locking.
     */
    private volatile JEUSDomainDescriptor domainDescriptor;

    public static synchronized JEUSConfigurationRoot getInstance() {
        if (instance == null) {
            JEUSConfigurationRoot root = new JEUSConfigurationRoot();
            String path = ConfigurationUtility.getRelativeRuntimeXmlPath(ConfigurationType.DOMAIN_TYPE);
            try {
                root.domainDescriptor = new JEUSDomainDescriptor(JeusEnvironment.currentDomain().getName(),
                        new JEUSDomainDescriptorFile(new ConfigFile(path)).getConfigDescriptor(null));
            } catch (Exception e) {
                // A parse failure leaves instance null, so the next call tries again; the
                // exception carries the path that was tried.
                throw new ConfigurationException(e, JeusMessage_Configuration._314, new Object[]{path});
            }
            instance = root;
        }
        return instance;
    }

    public JEUSDomainDescriptor getDomainDescriptor() {
        return domainDescriptor;
    }

    public void setDomainDescriptor(JEUSDomainDescriptor domainDescriptor) {
        this.domainDescriptor = domainDescriptor;
    }

    public String getServerName() {
        return JeusEnvironment.getCurrentServerName();
    }

    public JEUSServerDescriptor getRuntimeServerDescriptor() {
        // Returns null when this process's server name is not a server of the domain.
        return domainDescriptor.getServerDescriptor(getServerName());
    }
}

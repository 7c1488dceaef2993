/*
 * Applies a resynchronized configuration. The security caches are dropped first. When the new set
 * has a domain configuration, it becomes the current domain descriptor, and every registered
 * domain listener is called with the old and new domain. Listeners are kept in a static list
 * shared by all instances.
 */
package jeus.server.service.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.config.ConfigurationType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Takes configuration that changed under a running server into its runtime configuration and
 * tells the listeners of the domain.
 */
public class ConfigurationManagerAgentService {
    /** Told of a new domain configuration, with the one it replaces. */
    public interface DomainListener {
        void domainChanged(DomainType oldDomain, DomainType newDomain);
    }

    /**
     * Copy-on-write, so listeners may be added or removed while resynchronizeConfigurations
     * iterates.
     */
    private static final List<DomainListener> domainListeners = new CopyOnWriteArrayList<DomainListener>();

    private static ConfigurationManagerAgentService instance;

    public static synchronized ConfigurationManagerAgentService getInstance() {
        if (instance == null) {
            instance = new ConfigurationManagerAgentService();
        }
        return instance;
    }

    public static void addDomainListener(DomainListener listener) {
        domainListeners.add(listener);
    }

    public static void removeDomainListener(DomainListener listener) {
        domainListeners.remove(listener);
    }

    public void resynchronizeConfigurations(Map<ConfigurationType, JeusBindingInterface> before,
            Map<ConfigurationType, JeusBindingInterface> after) {
        // Done first and even when no domain follows, so any resynchronization reloads accounts
        // and policies on their next use.
        JEUSSecurityConfigurationUtil.clearRuntimeTypes();
        DomainType newDomain = (DomainType) after.get(ConfigurationType.DOMAIN_TYPE);
        if (newDomain == null) {
            // Without a new domain, the descriptor and listeners are left untouched.
            return;
        }
        JEUSConfigurationRoot.getInstance().setDomainDescriptor(new JEUSDomainDescriptor(JeusEnvironment.currentDomain().getName(), newDomain));
        for (DomainListener listener : domainListeners) {
            // The old domain is null when before has none; NodeNameTypeObserver then treats its
            // server as newly present.
            listener.domainChanged((DomainType) before.get(ConfigurationType.DOMAIN_TYPE), newDomain);
        }
    }
}

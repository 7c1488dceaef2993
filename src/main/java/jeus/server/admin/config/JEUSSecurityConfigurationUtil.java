/*
 * Reads each security domain's accounts and policies from their runtime XML files through JAXB
 * binding, caches them per domain, checks their entries and writes them out. The runtime getters
 * load a domain once and keep the result in two static maps until clearRuntimeTypes empties both,
 * after which the next call reads the files again. The getXml methods read the file on every call
 * and leave the caches alone. The write methods take the target path from the caller and do not
 * touch the caches either.
 */
package jeus.server.admin.config;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

import jeus.config.ConfigurationType;
import jeus.config.ConfigurationType.ROOT_TYPE;
import jeus.server.service.internal.ConfigurationException;
import jeus.util.file.ConfigFile;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.AccountsType.UserType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.jeusDD.PoliciesType.GrantType;
import jeus.xml.binding.util.JeusBindingInterface;

/**
 * The accounts and policies of the security domains that keep them in XML files.
 */
public class JEUSSecurityConfigurationUtil {
    /**
     * Runtime accounts by security domain name, filled on first use;
     * ConcurrentHashMap.computeIfAbsent runs the loader at most once per absent key while other
     * callers for that key wait.
     */
    private static final Map<String, AccountsType> runtimeAccounts = new ConcurrentHashMap<String, AccountsType>();
    private static final Map<String, PoliciesType> runtimePolicies = new ConcurrentHashMap<String, PoliciesType>();

    public static AccountsType getRuntimeAccountsType(String securityDomain) {
        return runtimeAccounts.computeIfAbsent(securityDomain, sd -> {
            try {
                return getXmlAccountsType(sd);
            } catch (JAXBException e) {
                // A read failure becomes an unchecked ConfigurationException with the domain as
                // message argument; because the mapping function throws, nothing is cached and the
                // next call reads the file again.
                throw new ConfigurationException(e, JeusMessage_Configuration._314, new Object[]{sd});
            }
        });
    }

    public static PoliciesType getRuntimePoliciesType(String securityDomain) {
        return runtimePolicies.computeIfAbsent(securityDomain, sd -> {
            try {
                return getXmlPoliciesType(sd);
            } catch (JAXBException e) {
                throw new ConfigurationException(e, JeusMessage_Configuration._314, new Object[]{sd});
            }
        });
    }

    /** Drops the runtime accounts and policies, so that they are read again from their files. */
    public static void clearRuntimeTypes() {
        // Both maps are emptied together, so accounts and policies are reloaded from the same
        // state of the files.
        runtimeAccounts.clear();
        runtimePolicies.clear();
    }

    public static AccountsType getXmlAccountsType(String securityDomain) throws JAXBException {
        // The file is located from the accounts root type and the domain name through file below.
        return JeusBindingInterface.read(file(ROOT_TYPE.accounts, securityDomain), AccountsType.class, null);
    }

    public static PoliciesType getXmlPoliciesType(String securityDomain) throws JAXBException {
        return JeusBindingInterface.read(file(ROOT_TYPE.policies, securityDomain), PoliciesType.class, null);
    }

    /** User names are unique and not empty, and every user has a password. */
    public static void validateAccountsType(String securityDomain, AccountsType accountsType) {
        Set<String> names = new HashSet<String>();
        for (UserType user : accountsType.users) {
            // The test short-circuits: an empty name fails before it reaches the set, and
            // names.add returns false for a repeated name, so users a, b, a fail at the third;
            // names are compared exactly, so a and A both pass.
            if (isEmpty(user.name) || !names.add(user.name) || isEmpty(user.password)) {
                throw new ConfigurationException(JeusMessage_Configuration._318, new Object[]{securityDomain + " user " + user.name});
            }
        }
    }

    /** Every grant names a principal, a resource and its actions. */
    public static void validatePoliciesType(String securityDomain, PoliciesType policiesType) {
        // Unlike users, grants may repeat; only the three fields are checked.
        for (GrantType grant : policiesType.grants) {
            if (isEmpty(grant.principal) || isEmpty(grant.resource) || isEmpty(grant.actions)) {
                throw new ConfigurationException(JeusMessage_Configuration._318, new Object[]{securityDomain + " grant " + grant.resource});
            }
        }
    }

    /**
     * Writes to xmlPath as given, not to the domain's runtime file, and leaves the cached accounts
     * as they were.
     */
    public static void writeAccountsXml(String securityDomain, AccountsType accountsType, String xmlPath) throws JAXBException {
        JeusBindingInterface.write(accountsType, new File(xmlPath));
    }

    public static void writePoliciesXml(String securityDomain, PoliciesType policiesType, String xmlPath) throws JAXBException {
        JeusBindingInterface.write(policiesType, new File(xmlPath));
    }

    private static File file(ROOT_TYPE rootType, String securityDomain) {
        // ConfigurationUtility gives the relative runtime path of the type named by root type and
        // domain, and ConfigFile turns it into the File that JAXB reads.
        return new ConfigFile(ConfigurationUtility.getRelativeRuntimeXmlPath(new ConfigurationType(rootType, securityDomain))).getFile();
    }

    private static boolean isEmpty(String value) {
        // A value made only of spaces does not count as empty here.
        return value == null || value.isEmpty();
    }
}

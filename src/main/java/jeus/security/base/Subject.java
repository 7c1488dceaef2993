/*
 * Holds one user of a security domain: the domain name, a JMX principal made from the user name,
 * and a private credential set that starts with the given password. SecurityCommonService reads
 * the credentials by type to authenticate, and the domain and principal to pick accounts and
 * grants.
 */
package jeus.security.base;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXPrincipal;

import jeus.security.resource.Password;

/**
 * A user of a security domain with its private credentials.
 */
public class Subject implements Serializable {
    private final String domainName;
    private final Principal principal;
    private final Set<Object> privateCredentials = new HashSet<Object>();

    public Subject(String domainName, String userName, Password password) {
        this.domainName = domainName;
        this.principal = new JMXPrincipal(userName);
        privateCredentials.add(password);
    }

    public static Subject makeSubject(String domainName, String userName, String password) {
        return new Subject(domainName, userName, new Password(password));
    }

    public String getDomainName() {
        return domainName;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Set<Object> getPrivateCredentials(Class<?> type) {
        // Returns a new set with only the credentials that are instances of the type, so
        // Password.class also yields a SystemPassword, and changing the result leaves the subject
        // unchanged.
        Set<Object> result = new HashSet<Object>();
        for (Object credential : privateCredentials) {
            if (type.isInstance(credential)) {
                result.add(credential);
            }
        }
        return result;
    }
}

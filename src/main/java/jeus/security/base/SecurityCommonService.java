/*
 * Gives each thread a stack of subjects it runs as, and checks logins and permissions against the
 * runtime accounts and policy grants of a subject's own domain. Logins push a subject and logouts
 * pop the latest one, so logins nest and must be undone on the same thread that made them. When a
 * thread's stack is empty, the current subject is taken from the JAAS subject of its access
 * control context instead. A single in-process code subject passes every permission check by
 * reference and never goes through authentication.
 */
package jeus.security.base;

import java.security.AccessController;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import jeus.security.resource.Password;
import jeus.security.resource.ResourcePermission;
import jeus.security.resource.SystemPassword;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.xml.binding.jeusDD.AccountsType.UserType;
import jeus.xml.binding.jeusDD.PoliciesType.GrantType;

/**
 * Keeps the subjects that each thread runs as, and checks logins and permissions against the
 * accounts and policies of the subject's security domain. A thread with no subject of its own
 * runs as the JAAS subject of its access context, as a JMX call does.
 */
@SuppressWarnings("removal")
public class SecurityCommonService {
    /**
     * Each thread gets its own deque, created empty on first use, and its head is the subject that
     * thread runs as now; a login left without a logout stays on the thread.
     */
    private static final ThreadLocal<Deque<Subject>> subjects = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Built once per class load with a random UUID password; every check compares against it by
     * reference, so a subject with the same domain and user made elsewhere gets no special
     * treatment.
     */
    private static final Subject CODE_SUBJECT = new Subject("SYSTEM_DOMAIN", "codeSubject",
            new SystemPassword(UUID.randomUUID().toString()));

    /**
     * Throws a SecurityException unless the subject's user has that password in its domain.
     */
    public static void authenticate(Subject subject) {
        String userName = subject.getPrincipal().getName();
        for (Object o : subject.getPrivateCredentials(Password.class)) {
            // Every Password credential, a SystemPassword included, is tried against every user of
            // the domain's runtime accounts; name and password string must match exactly with any
            // algorithm prefix, so "{SHA}abc" matches a stored "{SHA}abc" but never a stored
            // "abc".
            String given = ((Password) o).getPasswordWithAlgorithm();
            for (UserType user : JEUSSecurityConfigurationUtil.getRuntimeAccountsType(subject.getDomainName()).users) {
                if (user.name.equals(userName) && user.password.equals(given)) {
                    return;
                }
            }
        }
        // Reached when nothing matched, which includes a subject with no Password credential and a
        // domain with no users.
        throw new SecurityException("The user " + userName + " failed to log in to " + subject.getDomainName() + ".");
    }

    public static void loginWithRuntimeException(Subject subject) {
        // Authentication runs first, so a failed login throws before anything is pushed and the
        // thread's current subject stays as it was.
        authenticate(subject);
        subjects.get().push(subject);
    }

    public static void loginCodeSubjectWithRuntimeException() {
        subjects.get().push(CODE_SUBJECT);
    }

    public static void logoutWithRuntimeException() {
        // poll removes from the same end that push adds to, so the latest login is undone; on an
        // empty stack it returns null instead of throwing, so an extra logout has no effect.
        subjects.get().poll();
    }

    public static Subject getCurrentSubject() {
        Subject subject = subjects.get().peek();
        if (subject == null) {
            // With nothing pushed on this thread, the JAAS subject of the caller's access context
            // is used; Server's JMX authenticator stores a Subject of this class among its private
            // credentials, and the first such credential wins, otherwise null is returned.
            javax.security.auth.Subject jaasSubject = javax.security.auth.Subject.getSubject(AccessController.getContext());
            if (jaasSubject != null && !jaasSubject.getPrivateCredentials(Subject.class).isEmpty()) {
                subject = jaasSubject.getPrivateCredentials(Subject.class).iterator().next();
            }
        }
        return subject;
    }

    public static void checkPermissionWithRuntimeException(Permission permission) {
        Subject subject = getCurrentSubject();
        // The code subject is recognised by reference and passes without any policy lookup.
        if (subject == CODE_SUBJECT) {
            return;
        }
        if (subject != null) {
            // Only grants of the subject's own domain whose principal equals its user name count;
            // a grant on "jeus.server.*" with actions "rftp, getPID" implies
            // ResourcePermission("jeus.server.s1", "rftp"), while a Permission that is not a
            // ResourcePermission is never implied.
            for (GrantType grant : JEUSSecurityConfigurationUtil.getRuntimePoliciesType(subject.getDomainName()).grants) {
                if (grant.principal.equals(subject.getPrincipal().getName())
                        && new ResourcePermission(grant.resource, grant.actions).implies(permission)) {
                    return;
                }
            }
        }
        // Thrown both when there is no subject and when no grant matched; the message names the
        // user or says there was no subject.
        throw new SecurityException((subject == null ? "No subject" : subject.getPrincipal().getName()) + " has no " + permission + ".");
    }

    public static void checkCodeSubject() {
        // A thread with no subject at all also fails, because null never equals the code subject.
        if (getCurrentSubject() != CODE_SUBJECT) {
            throw new SecurityException("Only the code subject may do this.");
        }
    }
}

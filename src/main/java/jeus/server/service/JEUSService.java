/*
 * Builds a management bean's JMX ObjectName in domain JEUS from its keys, registers the bean in
 * the platform MBean server, and lets subclasses add name keys, permissions and post-registration
 * work through hooks. createMBean calls these steps in a fixed order: name keys, permission name,
 * permissions, registration, then postCreation. State changes can be broadcast as notifications,
 * and child names are kept in a copy-on-write list.
 */
package jeus.server.service;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.util.server.JeusEnvironment;

/**
 * The base of the management beans: registers the bean under a name made of its name, j2eeType,
 * parent and additional properties, with the permissions it checks, and keeps its children.
 */
public abstract class JEUSService extends NotificationBroadcasterSupport {
    /** The parent is the domain: the name carries the key J2EEDomain. */
    protected static final int PARENT_DOMAIN = 1;

    /**
     * The five J2EE state change types this bean advertises as notifications, all under one
     * notification info.
     */
    protected String[] eventType = {"j2ee.state.starting", "j2ee.state.running", "j2ee.state.stopping", "j2ee.state.stopped", "j2ee.state.failed"};
    protected MBeanNotificationInfo[] eventNotificationInfo = {new MBeanNotificationInfo(eventType, Notification.class.getName(), "state changes")};

    protected ObjectName myObjectName;
    protected String myNameString;
    protected MBeanServer mbs;
    protected String permissionName;

    /**
     * Zero by default, so the J2EEDomain key is added only after setParentType(PARENT_DOMAIN).
     */
    private int parentType;
    private final List<ObjectName> children = new CopyOnWriteArrayList<ObjectName>();

    protected void setParentType(int parentType) {
        this.parentType = parentType;
    }

    /**
     * @param jeusType the jeusType key of the name; null for none
     * @param properties more keys of the name; null for none
     */
    public void createMBean(String name, String j2eeType, ObjectName parent, String jeusType, Map<String, String> properties)
            throws InstanceAlreadyExistsException, IOException {
        try {
            Hashtable<String, String> keys = new Hashtable<String, String>();
            // A null name or j2eeType throws at put, since Hashtable takes no nulls, and is then
            // wrapped in IOException below.
            keys.put("j2eeType", j2eeType);
            keys.put("name", name);
            if (parentType == PARENT_DOMAIN) {
                keys.put("J2EEDomain", JeusEnvironment.currentDomain().getName());
            }
            if (parent != null) {
                // Adds a key named by what JMXUtility.getJ2eeType returns for the parent, with the
                // parent's name as its value.
                keys.put(JMXUtility.getJ2eeType(parent), parent.getKeyProperty("name"));
            }
            if (jeusType != null) {
                keys.put("jeusType", jeusType);
            }
            if (properties != null) {
                // Runs after the fixed keys, so a property with the same key overrides them.
                keys.putAll(properties);
            }
            // Called last, so a subclass sees every key and may change any of them.
            setAdditionalNameProperties(keys);
            myObjectName = new ObjectName("JEUS", keys);
            myNameString = myObjectName.toString();
            // Comes after the name is built, so the permission hooks can use myObjectName.
            permissionName = initPermissionName();
            makePermissions();
            mbs = ManagementFactory.getPlatformMBeanServer();
            // Registration follows the permissions, and postCreation runs only if registration
            // succeeds.
            mbs.registerMBean(this, myObjectName);
            postCreation(true);
        } catch (InstanceAlreadyExistsException e) {
            // Rethrown unchanged so callers can tell a duplicate name apart from other failures,
            // which become IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected abstract String initPermissionName() throws JMXManagerException;

    protected void makePermissions() {
    }

    protected void postCreation(boolean pRegistrationDone) throws Exception {
    }

    protected void setAdditionalNameProperties(Map prop) {
    }

    public void addChild(ObjectName pChild) {
        children.add(pChild);
    }

    public void removeChild(ObjectName pChild) {
        children.remove(pChild);
    }
}

/*
 * Serializable holder of one JMX ObjectName, set once in the constructor.
 */
package jeus.deploy;

import java.io.Serializable;

import javax.management.ObjectName;

public class TargetImpl implements Serializable {
    private final ObjectName objectName;

    public TargetImpl(ObjectName objectName) {
        this.objectName = objectName;
    }
}

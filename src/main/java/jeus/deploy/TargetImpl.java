package jeus.deploy;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * A deployment target: the server whose management bean it names.
 */
public class TargetImpl implements Serializable {
    private final ObjectName objectName;

    public TargetImpl(ObjectName objectName) {
        this.objectName = objectName;
    }

    public String toString() {
        return objectName.getKeyProperty("name");
    }
}

package jeus.security.resource;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/**
 * A permission on a named resource for a comma separated list of actions. A resource name that
 * ends with "*" covers every name that starts with what comes before it; the action "*" covers
 * every action.
 */
public class ResourcePermission extends Permission {
    private final String actions;

    public ResourcePermission(String resource, String actions) {
        super(resource);
        this.actions = actions;
    }

    public boolean implies(Permission permission) {
        if (!(permission instanceof ResourcePermission)) {
            return false;
        }
        String name = getName();
        boolean resourceMatches = name.endsWith("*") ? permission.getName().startsWith(name.substring(0, name.length() - 1))
                : name.equals(permission.getName());
        List<String> granted = Arrays.asList(actions.split("\\s*,\\s*"));
        return resourceMatches && (granted.contains("*") || granted.containsAll(Arrays.asList(permission.getActions().split("\\s*,\\s*"))));
    }

    public boolean equals(Object o) {
        return o instanceof ResourcePermission && getName().equals(((ResourcePermission) o).getName())
                && actions.equals(((ResourcePermission) o).actions);
    }

    public int hashCode() {
        return getName().hashCode() * 31 + actions.hashCode();
    }

    public String getActions() {
        return actions;
    }
}

/*
 * Builds a ResourcePermission, passing the resource and action strings through unchanged.
 */
package jeus.security.util;

import jeus.security.resource.ResourcePermission;

public class PermissionMaker {
    public static ResourcePermission makeResourcePermission(String resource, String action) {
        return new ResourcePermission(resource, action);
    }
}

/*
 * Stand-in for the platform's PermissionServiceHelper: a user may view an entity of an app only
 * when granted.
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> VIEW_GRANTS = new HashSet<>();

    /**
     * Grants a user the view permission, as the platform's role settings would.
     */
    public static void grantViewPermission(long userId, String appId, String entityNum) {
        VIEW_GRANTS.add(userId + "/" + appId + "/" + entityNum);
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return VIEW_GRANTS.contains(userId + "/" + appId + "/" + entityNum);
    }
}

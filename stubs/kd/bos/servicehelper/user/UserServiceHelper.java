/*
 * Stand-in for the platform's UserServiceHelper: the current user is the one the host has set.
 */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    /**
     * Sets the user of the current request, as the platform's sign-in would.
     */
    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }

    public static long getCurrentUserId() {
        return currentUserId;
    }
}

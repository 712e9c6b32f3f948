/*
 * Stand-in for the platform's ResManager: gives the text as written, in one language.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}

/*
 * Stand-in for the host platform's ResManager: this host has one language, so a resource text
 * is the text given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}

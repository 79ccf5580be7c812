/*
 * Stand-in for the host platform's kd.bos.orm.util.StringUtils: the empty-text test.
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}

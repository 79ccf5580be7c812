/*
 * Stand-in for the HR base platform's HRStringUtils: empty and equality tests on text.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
}

/*
 * Stand-in for the HR base platform's HRDateTimeUtils: a date as "yyyy-MM-dd HH:mm:ss".
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}

/*
 * Stand-in for the HR base platform's HRBaseDataConfigUtil: whether an entity needs auditing is
 * the host's setting, the system property "hbp.audit.<entity>" (false unless set to true).
 */
package kd.hr.hbp.business.util;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String entityName) {
        return Boolean.getBoolean("hbp.audit." + entityName);
    }
}

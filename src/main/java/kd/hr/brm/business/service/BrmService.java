/*
 * Checks shared by the policy and target services.
 */
package kd.hr.brm.business.service;

import kd.hr.hbp.common.util.HRStringUtils;

public class BrmService {

    /**
     * 数据状态只能为 A（暂存）、B（已提交）、C（已审核）
     */
    public static boolean checkStatus(String status) {
        return HRStringUtils.equals(status, "A") || HRStringUtils.equals(status, "B") || HRStringUtils.equals(status, "C");
    }
}

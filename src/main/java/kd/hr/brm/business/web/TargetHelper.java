/*
 * Lookups on stored targets: whether another target already has a number or a name.
 */
package kd.hr.brm.business.web;

/**
 * 指标服务
 */
public class TargetHelper {

    /**
     * 指标编码是否已被其他指标使用
     *
     * @param id     当前指标id，新增时为空
     * @param number 指标编码
     */
    public boolean existTargetNumber(Long id, String number) {
        return PolicyServiceHelper.existOther("brm_target", id, "number", number);
    }

    /**
     * 指标名称是否已被其他指标使用
     */
    public boolean existTargetName(Long id, String name) {
        return PolicyServiceHelper.existOther("brm_target", id, "name", name);
    }
}

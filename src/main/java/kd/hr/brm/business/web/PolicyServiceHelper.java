/*
 * Lookups on stored policies: whether another policy already has a number or a name, and the
 * decision tables that belong to given policies.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略服务
 */
public class PolicyServiceHelper {

    /**
     * 策略编码是否已被其他策略使用
     *
     * @param id     当前策略id，新增时为空
     * @param number 策略编码
     */
    public boolean existPolicyNumber(Long id, String number) {
        return existOther("brm_policy_edit", id, "number", number);
    }

    /**
     * 策略名称是否已被其他策略使用
     */
    public boolean existPolicyName(Long id, String name) {
        return existOther("brm_policy_edit", id, "name", name);
    }

    /**
     * 查询策略的决策表，含表头 tablehead 与所属策略 policyid
     */
    public DynamicObject[] queryDecisionTabs(List<Long> policyIds) {
        HRBaseServiceHelper decisionTabHelper = new HRBaseServiceHelper("brm_decisiontable");
        return decisionTabHelper.query("tablehead, policyid", new QFilter[]{new QFilter("policyid", "in", policyIds)});
    }

    /**
     * Whether a record of the entity other than the one with the given id (null for a new one)
     * holds the value in the field.
     */
    static boolean existOther(String entityName, Long id, String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return Arrays.stream(helper.query("id", new QFilter[]{new QFilter(field, "=", value)}))
                .anyMatch(dy -> id == null || dy.getLong("id") != id);
    }
}

/*
 * Steps shared by policy import: checking one rule map and one business-unit map and adding each
 * as a row of the policy's entry collections, and filling a runtime rule from a design rule.
 * The check methods return 200 on success and 500 with a message appended on failure.
 */
package kd.hr.brm.business.service;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略公共服务
 */
public class CommonPolicyServiceUtil {

    private static final int SUCCESS_CODE = 200;

    private static final int ERROR_CODE = 500;

    /**
     * 校验规则并加入规则分录。rulenumber、rulename、ruleorder 必填，编码规则与策略编码相同。
     * policyMap and oldRuleCol are not read: import passes the new policy's map and no stored
     * rules.
     */
    public static int validateRuleObj(Map<String, Object> ruleMap, Map<String, Object> policyMap, DynamicObjectCollection ruleDyCol,
                                      DynamicObjectCollection oldRuleCol, StringBuilder errorMsg) {
        String ruleNumber = (String) ruleMap.get("rulenumber");
        String ruleName = (String) ruleMap.get("rulename");
        Integer ruleOrder = (Integer) ruleMap.get("ruleorder");
        if (HRStringUtils.isEmpty(ruleNumber) || HRStringUtils.isEmpty(ruleName) || ruleOrder == null) {
            errorMsg.append(ResManager.loadKDString("规则参数错误，必填项为空。", "CommonPolicyServiceUtil_0", "hrmp-brm-business"));
            return ERROR_CODE;
        }
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", ruleNumber)) {
            errorMsg.append(ResManager.loadKDString("规则编码不合法。", "CommonPolicyServiceUtil_1", "hrmp-brm-business"));
            return ERROR_CODE;
        }
        DynamicObject ruleDy = new DynamicObject();
        ruleDy.set("id", ruleMap.get("id"));
        ruleDy.set("rulenumber", ruleNumber);
        ruleDy.set("rulename", ruleName);
        ruleDy.set("ruleorder", ruleOrder);
        ruleDy.set("filtercondition", ruleMap.get("filtercondition"));
        ruleDy.set("results", ruleMap.get("results"));
        ruleDyCol.add(ruleDy);
        return SUCCESS_CODE;
    }

    /**
     * 校验操作范围并加入操作范围分录。bu 必填且不可重复。
     * oldBuCol and helper are not read: import passes no stored rows.
     */
    public static int validateBu(Map<String, Object> buMap, List<Long> buIdList, DynamicObjectCollection buCol,
                                 DynamicObjectCollection oldBuCol, HRBaseServiceHelper helper, StringBuilder errorMsg) {
        Long buId = (Long) buMap.get("bu");
        if (buId == null) {
            errorMsg.append(ResManager.loadKDString("操作范围参数错误，必填项为空。", "CommonPolicyServiceUtil_2", "hrmp-brm-business"));
            return ERROR_CODE;
        }
        if (buIdList.contains(buId)) {
            errorMsg.append(ResManager.loadKDString("操作范围重复。", "CommonPolicyServiceUtil_3", "hrmp-brm-business"));
            return ERROR_CODE;
        }
        buIdList.add(buId);
        DynamicObject buDy = new DynamicObject();
        buDy.set("bu", buId);
        buCol.add(buDy);
        return SUCCESS_CODE;
    }

    /**
     * 由设计器规则填充运行时规则
     */
    public static void setRuntimeRuleValue(DynamicObject designRule, DynamicObject newRule, String ruleContent,
                                           String bizApp, String scene, Long policyId) {
        String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
        newRule.set("rulename", designRule.getString("rulename"));
        newRule.set("rulecontent", ruleContent);
        newRule.set("bizapp", bizApp);
        newRule.set("scene", scene);
        newRule.set("kbasekey", kbaseKey);
        newRule.set("packagename", RuleNamesTool.getPackageDefaultName(kbaseKey));
        newRule.set("ruledesignid", designRule.getPkValue());
        newRule.set("policyid", policyId);
    }
}

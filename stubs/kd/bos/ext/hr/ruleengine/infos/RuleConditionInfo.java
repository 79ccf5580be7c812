/*
 * Stand-in for the rule-engine extension's RuleConditionInfo: a rule's list of conditions, as its
 * JSON holds it.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleConditionInfo {

    private List<ConditionInfo> conditionList;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }
}

/*
 * Stand-in for the rule-engine extension's DecisionTableBodyInfo: one decision-table row: the
 * cells by parameter id, each a field map.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

public class DecisionTableBodyInfo {

    private Map<String, Map<String, String>> conditionValue;

    private Map<String, Map<String, String>> resultValue;

    public Map<String, Map<String, String>> getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Map<String, Map<String, String>> conditionValue) {
        this.conditionValue = conditionValue;
    }

    public Map<String, Map<String, String>> getResultValue() {
        return resultValue;
    }

    public void setResultValue(Map<String, Map<String, String>> resultValue) {
        this.resultValue = resultValue;
    }
}

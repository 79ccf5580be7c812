/*
 * Stand-in for the rule-engine extension's DecisionConditionParamInfo: a condition column's
 * parameter, with its operator ("name" and "value") and the min-org-first flag.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

public class DecisionConditionParamInfo extends DecisionParamInfo {

    private Map<String, String> opt;

    private boolean minOrgFirst;

    public Map<String, String> getOpt() {
        return opt;
    }

    public void setOpt(Map<String, String> opt) {
        this.opt = opt;
    }

    public boolean isMinOrgFirst() {
        return minOrgFirst;
    }

    public void setMinOrgFirst(boolean minOrgFirst) {
        this.minOrgFirst = minOrgFirst;
    }
}

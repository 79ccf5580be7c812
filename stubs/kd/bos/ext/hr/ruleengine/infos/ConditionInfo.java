/*
 * Stand-in for the rule-engine extension's ConditionInfo: one condition of a rule: its parameter,
 * value and value type.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * Plain bean for one rule condition: parameter, value, their display texts, and value type.
 */
public class ConditionInfo {

    private String param;

    private String displayParam;

    private String value;

    private String displayValue;

    private String valueType;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}

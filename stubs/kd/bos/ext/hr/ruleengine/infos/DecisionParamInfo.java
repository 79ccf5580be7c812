/*
 * Stand-in for the rule-engine extension's DecisionParamInfo: a decision-table column's parameter
 * (data holds the enum items as JSON).
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * Plain bean for a decision-table column's parameter: id, number, names, type, date format, and
 * data holding enum items as JSON.
 */
public class DecisionParamInfo {

    private Long id;

    private String number;

    private String name;

    private String displayName;

    private String type;

    private String dateFormat;

    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

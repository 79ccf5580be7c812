/*
 * One base-data code typed into an imported decision table: the entity it belongs to, the code,
 * and, once looked up, the record's id, name and (for admin orgs) structure number.
 */
package kd.hr.brm.common.model;

import java.io.Serializable;

/**
 * 决策表基础资料
 */
public class DecisionTabBaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNum;

    private String number;

    private String id;

    private String name;

    private String structNumber;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }
}

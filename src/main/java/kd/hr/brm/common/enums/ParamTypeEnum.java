/*
 * Types of rule parameters, by the value stored in a parameter's "type". Date columns are
 * formatted as dates in exports, and dynamic-object and base-data values are records referred to
 * by id.
 */
package kd.hr.brm.common.enums;

/**
 * 参数类型
 */
public enum ParamTypeEnum {

    DATE("date"),

    DYNAMICOBJECT("dynamicObject"),

    BASEDATA("basedata");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Stand-in for the HR base platform's EnumEntityTpl: the history-model templates of an entity.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {

    COMMON_TPL("common");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

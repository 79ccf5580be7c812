/*
 * One item of an enum parameter as its "data" JSON lists it: the stored value and its name in
 * each language.
 */
package kd.hr.brm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 枚举项
 */
public class EnumInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    private LocaleString name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}

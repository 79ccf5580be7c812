/*
 * Wraps one input parameter DynamicObject so callers can read its dynamic property list, which is
 * stored as JSON text in the inputdynprop field. The object must be set, through the constructor
 * or setter, before either list getter is called.
 */
package kd.hr.brm.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

public class InputParamInfo implements Serializable {

    private static final long serialVersionUID = -2479676739139704346L;

    private DynamicObject inputParamDy;

    public InputParamInfo() {
    }

    public InputParamInfo(DynamicObject inputParamDy) {
        this.inputParamDy = inputParamDy;
    }

    public DynamicObject getInputParamDy() {
        return inputParamDy;
    }

    public void setInputParamDy(DynamicObject inputParamDy) {
        this.inputParamDy = inputParamDy;
    }

    public List<Map<String, String>> getDynPropList() {
        // Empty or missing JSON gives null rather than an empty list, and getDynPropNumberList
        // passes that null on.
        String dynProp = inputParamDy.getString("inputdynprop");
        if (StringUtils.isEmpty(dynProp)) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(dynProp, Map.class);
    }

    public List<String> getDynPropNumberList() {
        List<Map<String, String>> dynPropList = getDynPropList();
        if (null == dynPropList) {
            return null;
        }
        // Each parsed entry contributes its Name value; an entry without Name adds null to the
        // list.
        return dynPropList.stream().map(map -> map.get("Name")).collect(Collectors.toList());
    }
}

/*
 * Stand-in for the rule-engine extension's ParamsUtil: a scene's input and output parameters,
 * read from the rows of its brm_scene record (sceneinputparams, sceneoutputparams) as maps with
 * "number", "name", "text", "typeDetail" and, for inputs, "children" (a JSON list of such maps).
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ParamsUtil {

    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        return getParamData(sceneId, "sceneinputparams", "input");
    }

    public static List<Map<String, String>> getOutputParamData(Long sceneId) {
        return getParamData(sceneId, "sceneoutputparams", "output");
    }

    private static List<Map<String, String>> getParamData(Long sceneId, String entryName, String prefix) {
        List<Map<String, String>> params = new ArrayList<>();
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").queryOne(entryName, new QFilter[]{new QFilter("id", "=", sceneId)});
        if (sceneDy == null || sceneDy.getDynamicObjectCollection(entryName) == null) {
            return params;
        }
        for (DynamicObject row : sceneDy.getDynamicObjectCollection(entryName)) {
            Map<String, String> param = new HashMap<>();
            param.put("number", row.getString(prefix + "number"));
            param.put("name", row.getString(prefix + "name"));
            param.put("text", row.getString(prefix + "text"));
            param.put("typeDetail", row.getString(prefix + "typedetail"));
            if ("input".equals(prefix)) {
                param.put("children", row.getString("inputchildren"));
            }
            params.add(param);
        }
        return params;
    }
}

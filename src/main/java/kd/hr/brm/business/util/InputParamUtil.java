/*
 * Keeps a rule scene's dynamic-object input parameters in step with the property paths that a rule
 * condition references. A condition JSON is flattened into path-to-display-name pairs. The scene
 * is loaded, and each path of more than three dot-separated segments whose property is not yet
 * listed is appended to the matching input's inputdynprop JSON list. The scene is saved and its
 * cache evicted only if something was added. Calls run from the string entry point through the map
 * entry point down to the DynamicObject overload.
 */
package kd.hr.brm.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.brm.business.model.InputParamInfo;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InputParamUtil {

    /**
     * An empty condition yields an empty map, so no scene query is made.
     */
    public static void updateSceneParam(long sceneId, String filterCondition) {
        Map<String, String> paramMap = new HashMap<String, String>(16);
        getParamMap(paramMap, filterCondition);
        if (!paramMap.isEmpty()) {
            updateSceneParam(sceneId, paramMap);
        }
    }

    /**
     * Fills the caller's map in place; a repeated path overwrites the earlier display name. When
     * valueType is "1", the value and its display value are added as a further pair, so that path
     * is checked as well.
     */
    public static void getParamMap(Map<String, String> paramMap,
                                    String filterCondition) {
        if (StringUtils.isNotEmpty(filterCondition)) {
            RuleConditionInfo info = SerializationUtils.fromJsonString(filterCondition, RuleConditionInfo.class);
            for (ConditionInfo conditionInfo : info.getConditionList()) {
                paramMap.put(conditionInfo.getParam(), conditionInfo.getDisplayParam());
                if ("1".equals(conditionInfo.getValueType())) {
                    paramMap.put(conditionInfo.getValue(), conditionInfo.getDisplayValue());
                }
            }
        }
    }

    public static void updateSceneParam(long sceneId, Map<String, String> paramMap){
        // A missing scene ends the update silently rather than throwing.
        DynamicObject sceneDy = getScene(sceneId);
        if (null == sceneDy){
            return;
        }
        updateSceneParam(paramMap, sceneDy);
    }
    
    public static DynamicObject getScene( long sceneId) {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", sceneId),new QFilter("sceneinputparams.inputparamstype", "=", "dynamicObject") };
        DynamicObject sceneDy = sceneHelper.queryOne("number,sceneinputparams,sceneinputparams.inputdynprop,sceneinputparams.inputtreelv,sceneinputparams.inputnumber",filters);
        return sceneDy;
    }

    /**
     * Entries with an empty inputdynprop are left out, so paths aimed at them fail later with the
     * configuration error. Keys are inputnumber, and a duplicate number keeps the last entry.
     */
    public static Map<String, InputParamInfo> getInputParamMap(DynamicObject sceneDy) {
        Map<String, InputParamInfo> inputParamMap = new HashMap<String, InputParamInfo>(16);
        DynamicObjectCollection inputParams = sceneDy.getDynamicObjectCollection("sceneinputparams");
        for (DynamicObject inputParamDy : inputParams) {
            String dynProp = inputParamDy.getString("inputdynprop");
            if (StringUtils.isEmpty(dynProp)) {
                continue;
            }
            inputParamMap.put(inputParamDy.getString("inputnumber"), new InputParamInfo(inputParamDy));
        }
        return inputParamMap;
    }

    public static void updateSceneParam(Map<String, String> paramMap, DynamicObject sceneDy){
        Map<String, InputParamInfo> inputParamMap = getInputParamMap(sceneDy);

        boolean updateScene = false;
        for (Map.Entry<String, String> paramEntry : paramMap.entrySet()) {
            // Segment 0 names the input parameter, and segments 2 and 4 form the property name;
            // paths of three or fewer segments are ignored.
            String[] props = paramEntry.getKey().split("\\.");
            // 跳过只引用第一层 id 属性的参数
            if (props.length > 3) {
                if (props.length == 4 && "id".equals(props[3])) {
                    continue;
                }
                InputParamInfo inputParamInfo = inputParamMap.get(props[0]);
                if (null == inputParamInfo) {
                    // Throwing here aborts the whole loop, so nothing from this call is saved.
                    throw new KDBizException(ResManager.loadKDString("无法新增参数，请先在规则场景按需配置动态对象属性字段。", "InputParamUtil_1", "hrmp-brm-business"));
                }
                String propName = getPropName(props);
                if (StringUtils.isNotEmpty(propName)) {
                    // A property already listed under its bare name or with ".id" appended is left
                    // alone.
                    if (!(inputParamInfo.getDynPropNumberList().contains(propName))
                            && !(inputParamInfo.getDynPropNumberList().contains(propName + ".id"))) {
                        List<Map<String, String>> dynPropList = inputParamInfo.getDynPropList();
                        dynPropList.add(
                                getPropMap(paramEntry.getValue().substring(paramEntry.getValue().indexOf('.') + 1), propName));
                        handlerDynPropList(propName, dynPropList, inputParamInfo);
                        inputParamInfo.getInputParamDy().set("inputdynprop", SerializationUtils.toJsonString(dynPropList));
                        updateScene = true;
                    }
                }
            }
        }
        // Evicting the cache by scene number after saving makes later lookups read the updated
        // inputs.
        if (updateScene) {
            HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
            sceneHelper.saveOne(sceneDy);
            RuleEngineCacheService.removeSceneCache(sceneDy.getString("number"));
        }
    }

    /**
     * For a two-level name such as "dept.name", any entry named exactly "dept" is renamed
     * "dept.id", and the input's inputtreelv is set to "3"; single-level names change nothing.
     */
    private static void handlerDynPropList(String propName, List<Map<String, String>> dynPropList,
            InputParamInfo inputParamInfo) {
        if (propName.contains(".")) {
            String prop = propName.substring(0, propName.indexOf("."));
            for (Map<String, String> tempProp : dynPropList) {
                if (prop.equals(tempProp.get("Name"))) {
                    tempProp.put("Name", prop + ".id");
                }
            }
            inputParamInfo.getInputParamDy().set("inputtreelv", "3");
        }
    }

    private static Map<String, String> getPropMap(String fName, String name) {
        Map<String, String> propMap = new HashMap<>();
        propMap.put("fDName", "{}");
        propMap.put("fName", fName);
        propMap.put("Name", name);
        return propMap;
    }

    /**
     * "p.x.dept" gives "dept", "p.x.dept.y.name" gives "dept.name", and a sixth segment is
     * ignored. Any other length gives "", which the caller skips.
     */
    public static String getPropName(String[] props) {
        String propName = "";
        if (props.length == 3 || props.length == 4) {
            propName = props[2];
        }
        if (props.length == 5 || props.length == 6) {
            propName = props[2] + "." + props[4];
        }
        return propName;
    }
}

/*
 * Builds maps, records and entry collections from alternating key/value arguments and stores
 * records through HRBaseServiceHelper for the tests. saveScene stores a scene whose first input
 * carries inputdynprop, which inputDynProp reads back, and condition builds a one-item condition
 * JSON for a given parameter.
 */
package kd.hr.brm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records and maps for the tests, put into the stand-in store as the host would.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Takes alternating keys and values; a repeated key keeps its last value, and an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static DynamicObject row(Object... keyValues) {
        DynamicObject dy = new DynamicObject();
        // Goes through a HashMap, so fields are set in no fixed order and a repeated key is set
        // only once.
        map(keyValues).forEach(dy::set);
        return dy;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        Collections.addAll(col, rows);
        return col;
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject dy = row(keyValues);
        new HRBaseServiceHelper(entity).saveOne(dy);
        return dy;
    }

    /**
     * A scene whose input "emp" is a dynamic object with the property "name" configured.
     */
    public static DynamicObject saveScene(long sceneId, String sceneNumber) {
        // Input emp has one dynamic property, adminorg; T001 has a name and Y003 only inputtext.
        return save("brm_scene", "id", sceneId, "number", sceneNumber, "sceneinputparams", rows(
                row("inputnumber", "emp", "inputname", "员工", "inputparamstype", "dynamicObject",
                        "inputdynprop", "[{\"Name\":\"adminorg\",\"fName\":\"行政组织\",\"fDName\":\"{}\"}]"),
                row("inputnumber", "T001", "inputname", "工龄"),
                row("inputnumber", "Y003", "inputtext", "第二个参数")));
    }

    /**
     * Only param varies; the display text, value and valueType are fixed.
     */
    public static String condition(String param) {
        return "{\"conditionList\":[{\"param\":\"" + param + "\",\"displayParam\":\"员工.行政组织.名称\",\"value\":\"x\",\"valueType\":\"2\"}]}";
    }

    public static String inputDynProp(long sceneId) {
        // Reads row 0 of the scene's inputs, which for a scene from saveScene is emp.
        return new HRBaseServiceHelper("brm_scene").queryOne("sceneinputparams", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "=", sceneId)}).getDynamicObjectCollection("sceneinputparams").get(0).getString("inputdynprop");
    }
}

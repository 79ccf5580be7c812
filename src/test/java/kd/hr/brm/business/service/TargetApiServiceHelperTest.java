/*
 * Exercises TargetApiServiceHelper across the life of a target. Requests are validated into an
 * error StringBuilder, and generateTargetDy builds target objects, translating function formulas
 * into variable codes. Further tests cover filling an update, saving, building runtime rule
 * records keyed by knowledge base, looking up and deleting targets with their runtime rows, and
 * adding condition-referenced properties to a scene. conditionTarget yields a request that passes
 * validation, and each failing case changes one field of it. functionTarget always points at scene
 * 401, which the formula tests save before their labels are looked up.
 */
package kd.hr.brm.business.service;

import static kd.hr.brm.TestData.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.brm.TestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TargetApiServiceHelperTest {

    /**
     * Condition target with status C; conditions, results and elses are all filled, and the
     * validation cases show that elses is required.
     */
    private static Map<String, Object> conditionTarget(String number, long sceneId) {
        return map("bu", 100L, "number", number, "name", "指标" + number, "bizapp", "hrpi", "scene", sceneId,
                "returntype", "decimal", "targettypegroup", "condition", "status", "C",
                "conditions", TestData.condition("emp.hrpi_employee.adminorg.haos_adminorghr.number"),
                "results", "{\"resultList\":[]}", "elses", "{\"resultList\":[]}");
    }

    private static Map<String, Object> functionTarget(String formula) {
        return map("bu", 100L, "number", "TF", "name", "函数指标", "bizapp", "hrpi", "scene", 401L,
                "returntype", "decimal", "targettypegroup", "function", "displayfunctiontext", formula);
    }

    @Test
    void validateTargetRequestMapAcceptsCompleteRequestAndItsOwnStoredNumber() {
        DynamicObject stored = TestData.save("brm_target", "number", "T_OWN", "name", "指标T_OWN");
        Map<String, Object> request = conditionTarget("T_OWN", 1L);
        request.put("id", stored.getLong("id"));

        assertTrue(TargetApiServiceHelper.validateTargetRequestMap(request, new StringBuilder(), true));
    }

    /**
     * Each row overwrites one field and expects the first message reported. An empty unquoted
     * CsvSource value arrives as null, so "name,," removes the name. Switching the type group to
     * function without displayfunctiontext reports a missing required field, while the unknown
     * group "formula" is reported as illegal. Status must be present and one of the accepted
     * codes, and D is not one of them.
     */
    @ParameterizedTest
    @CsvSource({
        "name,, 指标参数错误，必填项为空。",
        "elses,, 指标参数错误，必填项为空。",
        "targettypegroup, function, 指标参数错误，必填项为空。",
        "targettypegroup, formula, 指标类型不合法，请修改。",
        "number, T 1, 指标编码不合法，请修改。",
        "number, T_STORED, 指标编码已存在。",
        "name, 已存指标, 指标名称已存在。",
        "status,, 审核状态必填，且必须合法。",
        "status, D, 审核状态必填，且必须合法。"})
    void validateTargetRequestMapReportsFirstProblem(String field, String value, String message) {
        TestData.save("brm_target", "number", "T_STORED", "name", "已存指标");
        Map<String, Object> request = conditionTarget("T_NEW", 1L);
        request.put(field, value);
        StringBuilder errorMsg = new StringBuilder();

        // Validation signals failure by returning false and appending the message to the builder,
        // not by throwing.
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(request, errorMsg, true));
        assertEquals(message, errorMsg.toString());
    }

    @Test
    void functionTargetStoresTranslatedFormula() {
        TestData.saveScene(401L, "S401");
        // Full-width parenthesised labels become $code$ markers: （工龄） becomes $T001$ and （第二个参数）
        // becomes $Y003$. Operators and numbers stay as written, giving "$T001$ * 3 + $Y003$ - 1",
        // which is also what the saved record holds.
        DynamicObject targetDy = TargetApiServiceHelper.generateTargetDy(functionTarget("（工龄） * 3 + （第二个参数） - 1"));
        TargetApiServiceHelper.saveTarget(targetDy);

        assertEquals("$T001$ * 3 + $Y003$ - 1", targetDy.getString("conditions"));
        // A new target is its own master, so masterid equals id. Status defaults to C, and the
        // stored row gets templatenumber normalTarget.
        assertEquals(targetDy.getLong("id"), targetDy.getLong("masterid"));
        assertEquals("C", targetDy.getString("status"));
        DynamicObject stored = new HRBaseServiceHelper("brm_target").queryOne("conditions, templatenumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", targetDy.getLong("id"))});
        assertEquals("$T001$ * 3 + $Y003$ - 1", stored.getString("conditions"));
        assertEquals("normalTarget", stored.getString("templatenumber"));
    }

    @Test
    void updateKeepsCreationFieldsAndTakesNewStatus() {
        // fillTargetValue on an existing object keeps its scene 9 instead of the request's scene
        // 1, but takes the request's status B and its elses text.
        DynamicObject targetDy = TestData.row("scene", 9L, "status", "C");
        Map<String, Object> request = conditionTarget("T_UPD", 1L);
        request.put("id", 77L);
        request.put("status", "B");

        TargetApiServiceHelper.fillTargetValue(request, targetDy);

        assertEquals(9L, targetDy.getLong("scene"));
        assertEquals("B", targetDy.getString("status"));
        assertEquals(request.get("elses"), targetDy.getString("elses"));
    }

    @Test
    void unknownLabelInFormulaFailsWithUndefinedVariable() {
        // An unknown label makes generateTargetDy throw a KDBizException whose message quotes the
        // label; it does not write to an error builder.
        TestData.saveScene(401L, "S401");
        KDBizException ex = assertThrows(KDBizException.class,
                () -> TargetApiServiceHelper.generateTargetDy(functionTarget("（工龄） + （未知）")));
        assertEquals("表达式中出现了未定义的变量或符号：“未知”，请检查。expression is error.", ex.getMessage());
    }

    /**
     * '|' is the delimiter and unquoted values are trimmed, so the padding before it is dropped.
     * The cases cover a half-width opening parenthesis without a match, an extra closing one, an
     * operator missing its operand at either end, an empty label, and two operands with no
     * operator between them.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "(（工龄） + 1               | 公式中的括号不成对，请检查。",
        "（工龄） + 1）              | 公式中的括号不成对，请检查。",
        "（工龄） *                  | 公式中的运算符缺少运算对象，请检查。",
        "* （工龄）                  | 公式中的运算符缺少运算对象，请检查。",
        "（ ） + 1                   | 公式中存在空的变量，请检查。",
        "（工龄） 3                  | 公式中的运算对象之间缺少运算符，请检查。"})
    void malformedFormulaFailsValidation(String formula, String message) {
        KDBizException ex = assertThrows(KDBizException.class, () -> TargetApiServiceHelper.generateTargetDy(functionTarget(formula)));
        assertEquals(message, ex.getMessage());
    }

    @Test
    void runtimeTargetIsBuiltThenRefreshed() throws Exception {
        // Passing null as the existing runtime record creates a new one and adds it to byKey under
        // hrpi_S001. Its content names the rule after the target number and embeds the target's
        // conditions.
        DynamicObject targetDy = TargetApiServiceHelper.generateTargetDy(conditionTarget("T_RUN", 1L));
        Map<String, DynamicObjectCollection> byKey = new HashMap<>();
        DynamicObject runtime = TargetApiServiceHelper.generateRuntimeTargetDy(targetDy, null, byKey, "hrpi", "S001");
        new HRBaseServiceHelper("brm_ruleruntime").saveOne(runtime);
        assertTrue(runtime.getString("rulecontent").contains("rule \"T_RUN\""));
        assertTrue(runtime.getString("rulecontent").contains(targetDy.getString("conditions")));

        targetDy.set("name", "改名指标");
        // Passing the stored record back reuses its id while refreshing the rule name, the key and
        // the package name, which is "kd.hr.brm.rules." + key. The refreshed record is added to
        // byKey again, so that collection now holds two entries.
        DynamicObject existing = TargetApiServiceHelper.queryRuntimeTargetByDesignId(targetDy.getLong("id"));
        DynamicObject refreshed = TargetApiServiceHelper.generateRuntimeTargetDy(targetDy, existing, byKey, "hrpi", "S001");

        assertEquals(runtime.getLong("id"), refreshed.getLong("id"));
        assertEquals("改名指标", refreshed.getString("rulename"));
        assertEquals("hrpi_S001", refreshed.getString("kbasekey"));
        assertEquals("kd.hr.brm.rules.hrpi_S001", refreshed.getString("packagename"));
        assertEquals(2, byKey.get("hrpi_S001").size());
    }

    @Test
    void targetsAndTheirRuntimeRecordsAreLookedUpAndDeleted() {
        // Target "used" has a brm_targetref reference and a runtime row; target "free" has
        // neither.
        DynamicObject used = TestData.save("brm_target", "number", "T_DEL1", "name", "删一", "enable", "1");
        DynamicObject free = TestData.save("brm_target", "number", "T_DEL2", "name", "删二", "enable", "0");
        TestData.save("brm_targetref", "target", used.getLong("id"));
        TestData.save("brm_ruleruntime", "ruledesignid", used.getLong("id"));
        java.util.List<Long> ids = Arrays.asList(used.getLong("id"), free.getLong("id"));

        assertTrue(TargetApiServiceHelper.isExistTargetRef(used.getLong("id")));
        assertFalse(TargetApiServiceHelper.isExistTargetRef(free.getLong("id")));
        // Both targets come back in the order they were saved; name is loaded but number is not,
        // so number reads as null.
        DynamicObject[] found = TargetApiServiceHelper.queryTargetListById(ids);
        assertEquals(Arrays.asList("删一", "删二"), Arrays.asList(found[0].getString("name"), found[1].getString("name")));
        assertNull(found[0].get("number"));
        // Deletion returns row counts: one runtime row (only "used" had one), then both targets;
        // afterwards the lookup yields an empty array.
        assertEquals(1, TargetApiServiceHelper.deleteRuntimeTargetByDesignId(ids));
        assertEquals(2, TargetApiServiceHelper.deleteTargetListById(ids));
        assertEquals(0, TargetApiServiceHelper.queryTargetListById(ids).length);
    }

    @Test
    void conditionTargetsAddReferencedPropertiesToScene() {
        TestData.saveScene(402L, "S402");
        // handleTargetParam accepts a single request map as well as a list of DynamicObjects.
        TargetApiServiceHelper.handleTargetParam(conditionTarget("T_P1", 402L));
        assertTrue(TestData.inputDynProp(402L).contains("adminorg.number"));

        TestData.saveScene(403L, "S403");
        DynamicObject function = TestData.row("targettypegroup", "function", "scene", 403L, "conditions", "$T001$ + 1");
        // A function target alone adds nothing to scene 403; a condition target in the same list
        // then adds adminorg.number.
        TargetApiServiceHelper.handleTargetParam(Collections.singletonList(function));
        assertFalse(TestData.inputDynProp(403L).contains("adminorg."));
        DynamicObject condition = TestData.row("targettypegroup", "condition", "scene", 403L,
                "conditions", TestData.condition("emp.hrpi_employee.adminorg.haos_adminorghr.number"));
        TargetApiServiceHelper.handleTargetParam(Arrays.asList(condition, function));
        assertTrue(TestData.inputDynProp(403L).contains("adminorg.number"));
    }
}

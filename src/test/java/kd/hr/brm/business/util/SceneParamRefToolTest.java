/*
 * Checks SceneParamRefTool.isParamReferred against one scene whose parameters are used by two
 * policies (one with a decision table), a rule design and three targets, all stored once before
 * the tests run. The single-parameter form is checked for its boolean result and the exact message
 * it appends to the StringBuilder. The multi-parameter form is checked for how it splits row
 * numbers or names into referred and free collections, and for its joined messages.
 */
package kd.hr.brm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.TestData;

class SceneParamRefToolTest {

    /**
     * All fixtures below belong to this scene; the empty-text test uses scene 502 so none of them
     * can match there.
     */
    private static final long SCENE = 501L;

    /**
     * Static and run once per class, so every test reads the same stored records.
     */
    @BeforeAll
    static void storeReferences() {
        // P1 refers to "emp" through its roster param "emp.name" and to "salary" through a result
        // value of valueType "1"; the cases expect both as input references and "bonus" as an
        // output.
        DynamicObject p1 = TestData.save("brm_policy_edit", "number", "P1", "name", "引用策略一", "scene", SCENE,
                "policytype", "decision_table",
                "rostercondition", "{\"rosterList\":[{\"param\":\"emp.name\"}]}",
                "results", "{\"resultList\":[{\"param\":\"bonus\",\"value\":\"salary.amount\",\"valueType\":\"1\"}]}");
        DynamicObject p2 = TestData.save("brm_policy_edit", "number", "P2", "name", "引用策略二", "scene", SCENE, "policytype", "decision_set");
        // The head of P1's table gives "grade" as an input column and "level.x.id" as an output
        // column; the cases expect only the first segment, "level", to be matched.
        TestData.save("brm_decisiontable", "policyid", p1,
                "tablehead", "{\"conditionParams\":[{\"number\":\"grade\"}],\"resultParams\":[{\"number\":\"level.x.id\"}]}");
        // R1 hangs under policy P2, so its references are reported as P2. The "emp" case expects
        // P1 and P2 because both P1's roster and this long param start with "emp". The adminorg
        // case passes the path without "haos_adminorghr" and still expects a match, named as
        // "adminorg.name".
        TestData.save("brm_ruledesign", "number", "R1", "scene", SCENE, "policy", p2,
                "conditions", "{\"conditionList\":[{\"param\":\"age\",\"value\":\"18\",\"valueType\":\"2\"},"
                        + "{\"param\":\"emp.hrpi_employee.adminorg.haos_adminorghr.name\",\"value\":\"x\",\"valueType\":\"2\"}]}",
                "results", "{\"resultList\":[{\"param\":\"rate\",\"value\":\"1\"}]}");
        // The cases expect both the param "dept" and the valueType "1" value "grade2.x" to count
        // as input references of T1.
        TestData.save("brm_target", "number", "T1", "name", "引用指标一", "scene", SCENE, "targettypegroup", "condition",
                "conditions", "{\"conditionList\":[{\"param\":\"dept\",\"value\":\"grade2.x\",\"valueType\":\"1\"}]}");
        // The function text "$salary$ * 2" is expected to reference "salary", so that case lists
        // policy P1 first, then target T2, separated by ", ".
        TestData.save("brm_target", "number", "T2", "name", "引用指标二", "scene", SCENE, "targettypegroup", "function",
                "conditions", "$salary$ * 2");
        // The function text "1" names no parameter; the dynamicObject return field "emp2.name" is
        // what makes "emp2" an output reference of T3.
        TestData.save("brm_target", "number", "T3", "name", "引用指标三", "scene", SCENE, "targettypegroup", "function", "conditions", "1",
                "returntype", "dynamicObject", "returnparamfield", "emp2.name");
    }

    /**
     * Each row gives the parameter code, the io type and the exact message; several codes of one
     * kind are joined with "、".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "emp                              | input  | 参数“emp”已被编码为“P1、P2”的策略引用",
        "salary                           | input  | 参数“salary”已被编码为“P1”的策略, 编码为“T2”的指标引用",
        "grade                            | input  | 参数“grade”已被编码为“P1”的策略引用",
        "age                              | input  | 参数“age”已被编码为“P2”的策略引用",
        "emp.hrpi_employee.adminorg.name  | input  | 参数“adminorg.name”已被编码为“P2”的策略引用",
        "dept                             | input  | 参数“dept”已被编码为“T1”的指标引用",
        "grade2                           | input  | 参数“grade2”已被编码为“T1”的指标引用",
        "level                            | output | 参数“level”已被编码为“P1”的策略引用",
        "bonus                            | output | 参数“bonus”已被编码为“P1”的策略引用",
        "rate                             | output | 参数“rate”已被编码为“P2”的策略引用",
        "emp2                             | output | 参数“emp2”已被编码为“T3”的指标引用"})
    void referredParameterIsReportedWithPoliciesAndTargets(String paramCode, String ioType, String message) {
        StringBuilder errorMsg = new StringBuilder();
        // The single form's message has no trailing "，不可删除；", unlike the multi form.
        assertTrue(SceneParamRefTool.isParamReferred(SCENE, paramCode, ioType, errorMsg));
        assertEquals(message, errorMsg.toString());
    }

    @Test
    void unreferredParameterLeavesNoMessage() {
        StringBuilder errorMsg = new StringBuilder();
        // "grade" is only a condition column, so it is free as an output. Both calls share
        // errorMsg, which must still be empty afterwards.
        assertFalse(SceneParamRefTool.isParamReferred(SCENE, "grade", SceneParamRefTool.OUTPUT, errorMsg));
        assertFalse(SceneParamRefTool.isParamReferred(SCENE, "unused", SceneParamRefTool.INPUT, errorMsg));
        assertEquals("", errorMsg.toString());
    }

    @Test
    void emptyConditionsTextIsNoReference() {
        // The rule and the target have empty texts; the test expects them to be read as no
        // reference rather than to fail parsing.
        TestData.save("brm_ruledesign", "number", "R_EMPTY", "scene", 502L, "conditions", "", "results", "");
        TestData.save("brm_target", "number", "T_EMPTY", "scene", 502L, "targettypegroup", "condition", "conditions", "");
        StringBuilder errorMsg = new StringBuilder();
        assertFalse(SceneParamRefTool.isParamReferred(502L, "emp", SceneParamRefTool.INPUT, errorMsg));
        assertEquals("", errorMsg.toString());
    }

    @Test
    void severalParametersAreSplitIntoReferredAndFree() {
        // A TreeMap visits rows as 1, 2, 3, which the asserted list order and the message order
        // (emp before age) assume.
        Map<Integer, String> byRow = new TreeMap<>();
        byRow.put(1, "emp");
        byRow.put(2, "unused");
        byRow.put(3, "age");
        StringBuilder errorMsg = new StringBuilder();
        List<Integer> referred = new ArrayList<>();
        List<Integer> free = new ArrayList<>();
        SceneParamRefTool.isParamReferred(SCENE, byRow, SceneParamRefTool.INPUT, errorMsg, referred, free);
        assertEquals(Arrays.asList(1, 3), referred);
        assertEquals(Arrays.asList(2), free);
        // In this form each message ends with "，不可删除；" and messages are separated by "\r\n".
        assertEquals("参数“emp”已被编码为“P1、P2”的策略引用，不可删除；\r\n参数“age”已被编码为“P2”的策略引用，不可删除；", errorMsg.toString());

        Set<String> referredSet = new HashSet<>();
        Set<String> freeSet = new HashSet<>();
        // The Set overload sorts names rather than row numbers; "level" is referred as an output
        // through P1's table head.
        SceneParamRefTool.isParamReferred(SCENE, new HashSet<>(Arrays.asList("level", "unused")), SceneParamRefTool.OUTPUT,
                new StringBuilder(), referredSet, freeSet);
        assertEquals(new HashSet<>(Arrays.asList("level")), referredSet);
        assertEquals(new HashSet<>(Arrays.asList("unused")), freeSet);
    }
}

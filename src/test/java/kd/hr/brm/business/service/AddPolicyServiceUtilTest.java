/*
 * Exercises AddPolicyServiceUtil's policy import path. A request map from policy() is turned into
 * a policy DynamicObject by generatePolicyDy, or into a batch by generatePolicyCol, and each call
 * reports into a result map through resultCode, errorMsg and ids. newRuntimeRules then renders
 * runtime rules from the design rules. handlePolicyParam and handleBatchPolicyParam add properties
 * referenced by rule conditions to the scene's input dynamic properties. Tests share stored data
 * through TestData, the "bree" HRAppCache and system properties, so the audit property is cleared
 * in a finally block and each parameterized case seeds the same stored policy first.
 */
package kd.hr.brm.business.service;

import static kd.hr.brm.TestData.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.brm.TestData;
import kd.hr.hbp.common.cache.HRAppCache;

class AddPolicyServiceUtilTest {

    /**
     * Builds a valid policy request with two rules and two business units (100 and 101). The rules
     * have distinct numbers, names and orders, and only the first carries a filter condition and
     * results. The lists are mutable ArrayLists so test cases can change or remove entries in
     * place.
     */
    private static Map<String, Object> policy(String number, long sceneId) {
        List<Map<String, Object>> rules = new ArrayList<>(Arrays.asList(
                map("rulenumber", "R1", "rulename", "规则一", "ruleorder", 1,
                        "filtercondition", TestData.condition("emp.hrpi_employee.adminorg.haos_adminorghr.name"), "results", "{\"resultList\":[]}"),
                map("rulenumber", "R2", "rulename", "规则二", "ruleorder", 2)));
        List<Map<String, Object>> bus = new ArrayList<>(Arrays.asList(map("bu", 100L), map("bu", 101L)));
        return map("number", number, "name", "策略" + number, "bizappid", "hrpi", "scene", sceneId,
                "entryrulelist", rules, "entrybulist", bus);
    }

    @Test
    void generatePolicyDyBuildsPolicyWithRulesAndBusinessUnits() {
        // For a valid request the util returns the object and fills result with code 200, the new
        // policy id and the number. The request sets neither mode nor status, so the FirstMatch
        // mode and status C asserted below are the values the util supplies.
        Map<String, Object> result = new HashMap<>();
        DynamicObject policyDy = AddPolicyServiceUtil.generatePolicyDy(policy("P_OK", 1L), result);

        assertEquals(200, result.get("resultCode"));
        assertEquals(policyDy.getLong("id"), result.get("policyId"));
        assertEquals("P_OK", result.get("policyNumber"));
        assertEquals("FirstMatch", policyDy.getString("policymode"));
        assertEquals("C", policyDy.getString("status"));
        DynamicObjectCollection rules = policyDy.getDynamicObjectCollection("entryrulelist");
        // Rules keep request order, and each rule row gets its own positive id.
        assertEquals(Arrays.asList("R1", "R2"), Arrays.asList(rules.get(0).getString("rulenumber"), rules.get(1).getString("rulenumber")));
        assertTrue(rules.get(0).getLong("id") > 0);
        assertEquals(101L, policyDy.getDynamicObjectCollection("entrybulist").get(1).getLong("bu"));
    }

    /**
     * Each case pairs an in-place edit of a valid request with the single error message expected,
     * and each edit changes one field or entry. For example, setting rule 1's order to 1 collides
     * with rule 0's order 1 and must yield the duplicate-priority message.
     */
    static Stream<Arguments> invalidPolicies() {
        // "P_STORED" and "已存策略" match the policy the test method saves before each case, so they
        // hit the existing-number and existing-name checks. "P 001" contains a space and fails the
        // code format check. Status B is rejected here because the audit system property is unset.
        return Stream.of(
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("number", "P_STORED"), "策略编码已存在。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("name", "已存策略"), "策略名称已存在。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("number", "P 001"), "策略编码不合法。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.remove("scene"), "策略参数错误，必填项为空。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("enable", "2"), "使用状态不正确，请检查。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("status", "D"), "数据状态不正确，请检查。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> p.put("status", "B"),
                        "当前环境策略的是否需审核参数为无需审核，只可导入数据状为“已审核”的数据。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> rule(p, 1).put("rulename", "规则一"), "规则名称已存在，请修改。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> rule(p, 1).put("rulenumber", "R1"), "规则编码已存在，请修改。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> rule(p, 1).put("ruleorder", 1), "规则优先级重复。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> rule(p, 1).remove("rulename"), "规则参数错误，必填项为空。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> rule(p, 1).put("rulenumber", "R 2"), "规则编码不合法。"),
                Arguments.of((Consumer<Map<String, Object>>) p -> ((List<Map<String, Object>>) p.get("entrybulist")).get(1).put("bu", 100L),
                        "操作范围重复。"));
    }

    /**
     * Keeps the unchecked cast of the rule list in one place for the lambdas above and the tests
     * below.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> rule(Map<String, Object> policyMap, int index) {
        return ((List<Map<String, Object>>) policyMap.get("entryrulelist")).get(index);
    }

    @ParameterizedTest
    @MethodSource("invalidPolicies")
    void generatePolicyDyRejectsInvalidPolicy(Consumer<Map<String, Object>> change, String message) {
        // Seeds the stored policy whose number and name the first two cases reuse; every case
        // starts from the valid request "P_BAD" and then applies its edit.
        TestData.save("brm_policy_edit", "number", "P_STORED", "name", "已存策略");
        Map<String, Object> policyMap = policy("P_BAD", 1L);
        change.accept(policyMap);
        Map<String, Object> result = new HashMap<>();

        // A rejected request returns null instead of an object and reports code 500 with the
        // message under errorMsg.
        assertNull(AddPolicyServiceUtil.generatePolicyDy(policyMap, result));
        assertEquals(500, result.get("resultCode"));
        assertEquals(message, result.get("errorMsg"));
    }

    @Test
    void statusBIsAcceptedWhenPoliciesNeedAudit() {
        // With this property set the edit entity counts as needing audit, so status B is accepted.
        // The finally block clears it so later tests, including the parameterized B case, see the
        // default again.
        System.setProperty("hbp.audit.brm_policy_edit", "true");
        try {
            Map<String, Object> policyMap = policy("P_AUDIT", 1L);
            policyMap.put("status", "B");
            Map<String, Object> result = new HashMap<>();
            assertEquals("B", AddPolicyServiceUtil.generatePolicyDy(policyMap, result).getString("status"));
        } finally {
            System.clearProperty("hbp.audit.brm_policy_edit");
        }
    }

    @Test
    void generatePolicyColBuildsBatchOrRejectsRepeatedNumbers() {
        // A successful batch returns one object per request and one entry per request in
        // policyResults.
        Map<String, Object> result = new HashMap<>();
        DynamicObjectCollection policies = AddPolicyServiceUtil.generatePolicyCol(Arrays.asList(policy("PB1", 1L), policy("PB2", 1L)), result);
        assertEquals(2, policies.size());
        assertEquals(2, ((List<?>) result.get("policyResults")).size());

        Map<String, Object> repeated = new HashMap<>();
        // Two requests with the same number in one batch fail with the same message as a number
        // already stored, and the whole batch returns null rather than a partial collection.
        assertNull(AddPolicyServiceUtil.generatePolicyCol(Arrays.asList(policy("PB3", 1L), policy("PB3", 1L)), repeated));
        assertEquals("策略编码已存在。", repeated.get("errorMsg"));

        // A stored number fails the batch even though the first request, PB4, is valid on its own.
        TestData.save("brm_policy_edit", "number", "PB_STORED", "name", "另一策略");
        Map<String, Object> stored = new HashMap<>();
        assertNull(AddPolicyServiceUtil.generatePolicyCol(Arrays.asList(policy("PB4", 1L), policy("PB_STORED", 1L)), stored));
        assertEquals(500, stored.get("resultCode"));
        assertEquals("策略编码已存在。", stored.get("errorMsg"));
    }

    @Test
    void newRuntimeRulesRendersEachDesignRuleUnderItsKnowledgeBaseKey() throws Exception {
        // newRuntimeRules appends one runtime row per design rule and registers runtimeRules under
        // the knowledge base key, formed as bizapp + "_" + scene number ("hrpi" and "S001" give
        // "hrpi_S001"). Each row's content names the rule as policy number + "_" + rule number
        // (here P_RT_R1) and embeds the design rule's filter condition.
        DynamicObject policyDy = AddPolicyServiceUtil.generatePolicyDy(policy("P_RT", 1L), new HashMap<>());
        DynamicObjectCollection designRules = policyDy.getDynamicObjectCollection("entryrulelist");
        DynamicObjectCollection runtimeRules = new DynamicObjectCollection();
        Map<String, DynamicObjectCollection> byKey = new HashMap<>();

        AddPolicyServiceUtil.newRuntimeRules(policyDy, designRules, runtimeRules, "hrpi", "S001", byKey);

        assertEquals(2, runtimeRules.size());
        DynamicObject first = runtimeRules.get(0);
        assertEquals("规则一", first.getString("rulename"));
        assertEquals("hrpi_S001", first.getString("kbasekey"));
        assertEquals(designRules.get(0).getLong("id"), first.getLong("ruledesignid"));
        assertEquals(policyDy.getLong("id"), first.getLong("policyid"));
        assertTrue(first.getString("rulecontent").contains("rule \"P_RT_R1\""));
        assertTrue(first.getString("rulecontent").contains(designRules.get(0).getString("filtercondition")));
        assertEquals(runtimeRules, byKey.get("hrpi_S001"));
    }

    @Test
    void handlePolicyParamAddsReferencedPropertyToSceneAndEvictsItsCache() {
        // Scene 301 (number S301) has a cached scene object under "SceneDyObj_S301" in the bree
        // cache; handlePolicyParam must evict that entry after changing the scene.
        TestData.saveScene(301L, "S301");
        HRAppCache.get("bree").put("SceneDyObj_S301", "cached");

        AddPolicyServiceUtil.handlePolicyParam(policy("P_PARAM", 301L));

        // The condition path emp.hrpi_employee.adminorg.haos_adminorghr.name adds both
        // adminorg.name and adminorg.id to the scene's input dynamic properties.
        String dynProp = TestData.inputDynProp(301L);
        assertTrue(dynProp.contains("\"Name\":\"adminorg.name\""), dynProp);
        assertTrue(dynProp.contains("\"Name\":\"adminorg.id\""), dynProp);
        assertNull(HRAppCache.get("bree").get("SceneDyObj_S301"));
    }

    @Test
    void handlePolicyParamReadsRulesOfPolicyRecordAndOfBatch() {
        // A policy given as a DynamicObject is handled like a map; its single rule's condition
        // adds position.name to scene 302.
        TestData.saveScene(302L, "S302");
        DynamicObject policyDy = TestData.row("scene", 302L, "entryrulelist", TestData.rows(
                TestData.row("filtercondition", TestData.condition("emp.hrpi_employee.position.hbpm_position.name"))));
        AddPolicyServiceUtil.handlePolicyParam(policyDy);
        assertTrue(TestData.inputDynProp(302L).contains("position.name"));

        TestData.saveScene(303L, "S303");
        Map<String, Object> other = policy("P_BATCH", 303L);
        rule(other, 0).put("filtercondition", TestData.condition("emp.hrpi_employee.gender.name"));
        // A policy without entryrulelist is skipped without error, both alone and inside a batch.
        // The batch still adds adminorg.name from P_BATCH0 and a property named gender from the
        // edited rule of P_BATCH.
        Map<String, Object> noRules = policy("P_NORULES", 303L);
        noRules.remove("entryrulelist");
        AddPolicyServiceUtil.handlePolicyParam(noRules);
        AddPolicyServiceUtil.handleBatchPolicyParam(Arrays.asList(policy("P_BATCH0", 303L), other, noRules));
        String dynProp = TestData.inputDynProp(303L);
        assertTrue(dynProp.contains("adminorg.name") && dynProp.contains("\"Name\":\"gender\""), dynProp);
    }

    @Test
    void pathIntoInputWithoutDynamicPropertiesIsRejected() {
        // The path here starts with T001 instead of emp. For this scene that input has no dynamic
        // properties configured, so handlePolicyParam throws KDBizException and adminorg.name is
        // not added.
        TestData.saveScene(304L, "S304");
        Map<String, Object> policyMap = policy("P_NOCFG", 304L);
        rule(policyMap, 0).put("filtercondition", TestData.condition("T001.hrpi_employee.adminorg.haos_adminorghr.name"));

        KDBizException ex = assertThrows(KDBizException.class, () -> AddPolicyServiceUtil.handlePolicyParam(policyMap));
        assertEquals("无法新增参数，请先在规则场景按需配置动态对象属性字段。", ex.getMessage());
        assertFalse(TestData.inputDynProp(304L).contains("adminorg.name"));
    }
}

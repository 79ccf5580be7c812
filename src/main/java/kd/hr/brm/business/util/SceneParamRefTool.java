/*
 * Decides whether a scene parameter, given by its code, is still used by the scene's policies,
 * decision-table headers, rule designs or targets, and builds a readable message naming each
 * referring policy and target. Each public entry loads the scene's policies once and fetches the
 * decision tables of decision_table-type policies, then calls isReferred per parameter. isReferred
 * reads rules and targets for that parameter, parses the JSON text in their fields, and compares
 * the code with the first segment or a normalized form of each dotted param path. All messages go
 * into one caller-owned StringBuilder. The input/output type decides which JSON parts count as a
 * reference.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 场景参数被引用工具类
 */
public class SceneParamRefTool {

    /**
     * 输入
     */
    public static final String INPUT = "input";
    /**
     * 输出
     */
    public static final String OUTPUT = "output";

    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private SceneParamRefTool() {
    }

    /**
     * 报告当前场景参数是否被引用
     *
     * @param sceneId       场景id
     * @param paramCode     参数编码
     * @param ioType        类型 输入/输出
     * @param errorMsg      错误信息
     * @return true:被引用，false:未被引用
     */
    public static boolean isParamReferred(Long sceneId, String paramCode, String ioType, StringBuilder errorMsg) {
        // All policies of the scene are loaded here; isReferred scans them, and only
        // decision_table policies are used to look up decision tables.
        DynamicObject[] policyCol = queryDefaultResultsPolicy(sceneId);
        List<Long> policyIds = Arrays.stream(policyCol).filter(
                e -> "decision_table".equals(e.getString("policytype")))
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObject[] decisionTabs = helper.queryDecisionTabs(policyIds);
        // Passes both arrays to isReferred, which still queries rules and targets itself on every
        // call.
        return isReferred(sceneId, paramCode, policyCol, decisionTabs, ioType, errorMsg);
    }

    /**
     * 报告当前场景参数是否被引用，一次性检测多个参数
     *
     * @param sceneId           场景id
     * @param paramNumMap       多个参数code
     * @param ioType            类型 输入/输出
     * @param errorMsg          错误信息
     * @param isRefIndexList    被引用参数的行号
     * @param isNotRefIndexList 未被引用参数的行号
     */
    public static void isParamReferred(Long sceneId, Map<Integer, String> paramNumMap, String ioType,
                                       StringBuilder errorMsg, List<Integer> isRefIndexList,
                                       List<Integer> isNotRefIndexList) {
        // Policies and decision tables are loaded once and reused for every parameter in the map,
        // while isReferred still queries rules and targets once per parameter.
        DynamicObject[] policyCol = queryDefaultResultsPolicy(sceneId);
        List<Long> policyIds = Arrays.stream(policyCol).filter(
                e -> "decision_table".equals(e.getString("policytype")))
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObject[] decisionTabs = helper.queryDecisionTabs(policyIds);
        for (Map.Entry<Integer, String> paramNumEntry : paramNumMap.entrySet()) {
            Integer index = paramNumEntry.getKey();
            String paramCode = paramNumEntry.getValue();
            // errorMsg is shared across iterations, so each referenced parameter's text is
            // appended after what earlier iterations left there.
            boolean result = isReferred(sceneId, paramCode, policyCol, decisionTabs, ioType, errorMsg);
            if (result) {
                isRefIndexList.add(index);
                // The whole buffer is wrapped, not just the new text, so the suffix lands once per
                // referenced parameter at its end. Example: "M1引用" becomes "M1引用，不可删除；", and a
                // later referenced parameter adds a new line before ending as "…\r\nM2引用，不可删除；".
                String tempMsg = String.format(Locale.ROOT, ResManager.loadKDString("%s，不可删除；", "SceneParamRefTool_7", "hrmp-brm-business"), errorMsg.toString());
                // Clearing before appending replaces the buffer in place, so the caller's
                // StringBuilder keeps the rewritten text.
                errorMsg.delete(0, errorMsg.length());
                errorMsg.append(tempMsg);
            } else {
                isNotRefIndexList.add(index);
            }
        }
    }

    /**
     * 报告当前场景参数是否被引用，一次性检测多个参数
     *
     * @param sceneId      场景id
     * @param paramsSet    多个参数code
     * @param ioType       类型 输入/输出
     * @param errorMsg     错误信息
     * @param isRefSet     被引用参数
     * @param isNotRefList 未被引用参数
     */
    public static void isParamReferred(Long sceneId, Set<String> paramsSet, String ioType,
                                       StringBuilder errorMsg, Set<String> isRefSet,
                                       Set<String> isNotRefList) {
        DynamicObject[] policyCol = queryDefaultResultsPolicy(sceneId);
        List<Long> policyIds = Arrays.stream(policyCol).filter(
                e -> "decision_table".equals(e.getString("policytype")))
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObject[] decisionTabs = helper.queryDecisionTabs(policyIds);
        // Unlike the map variant, no per-parameter suffix is added, so the caller receives the raw
        // concatenated messages.
        for (String paramNumber : paramsSet) {
            boolean result = isReferred(sceneId, paramNumber, policyCol, decisionTabs, ioType, errorMsg);
            if (result) {
                isRefSet.add(paramNumber);
            } else {
                isNotRefList.add(paramNumber);
            }
        }
    }

    /**
     * Both checks always run even when the policy check already matched, so one message can name
     * referring policies and referring targets.
     */
    public static boolean isReferred(Long sceneId, String paramCode, DynamicObject[] policyCol, DynamicObject[] decisionTabs,
                                     String ioType, StringBuilder errorMsg) {
        boolean result = false;
        // 从策略/决策表/策略-规则中验证参数引用
        if (isReferredByPolicy(ioType, sceneId, paramCode, policyCol, decisionTabs, errorMsg)) {
            result = true;
        }
        // 从指标中验证参数引用
        DynamicObject[] targetCol = queryAllTargetByScene(ioType, sceneId);
        if (isReferredByTarget(paramCode, ioType, targetCol, errorMsg)) {
            result = true;
        }
        // 结尾添加 "引用"
        if (result) {
            // The "引用" tail goes on once, after both the policy and target clauses. Example:
            // policy P1 and target T1 both use x, giving "参数“x”已被编码为“P1”的策略, 编码为“T1”的指标引用".
            setTailErrorMsg(errorMsg);
        }
        return result;
    }

    /**
     * Reads the policy fields that later hold roster conditions, roster results and policy results
     * as JSON text.
     */
    public static DynamicObject[] queryDefaultResultsPolicy(Long sceneId) {
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        QFilter[] policyQFilter = {new QFilter("scene", "=", sceneId)};
        return policyHelper.query("number, policytype, rostercondition, rosterresult, results", policyQFilter);
    }

    private static DynamicObject[] queryAllRuleByScene(String ioType, Long sceneId) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("brm_ruledesign");
        QFilter[] sceneQFilter = {new QFilter("scene", "=", sceneId)};
        String queryCondition;
        // Rule conditions are fetched only for input checks, because only input parameters are
        // looked for in conditions.
        if (HRStringUtils.equals(ioType, INPUT)) {
            queryCondition = "number, policy.number, conditions, results";
        } else {
            queryCondition = "number, policy.number, results";
        }
        return ruleHelper.query(queryCondition, sceneQFilter);
    }

    private static DynamicObject[] queryAllTargetByScene(String ioType, Long sceneId) {
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        QFilter[] sceneQFilter = {new QFilter("scene", "=", sceneId)};
        String queryCondition;
        // Input checks read a target's conditions text, while output checks need only its return
        // type and return field path.
        if (HRStringUtils.equals(ioType, INPUT)) {
            queryCondition = "number, targettypegroup, conditions";
        } else {
            queryCondition = "number, targettypegroup, returntype, returnparamfield";
        }
        return targetHelper.query(queryCondition, sceneQFilter);
    }

    private static boolean isReferredByPolicy(String ioType, Long sceneId, String paramCode,
                                              DynamicObject[] policyCol, DynamicObject[] decisionTabs,
                                              StringBuilder errorMsg) {
        // A set keeps each policy number once even if it refers to the parameter in several
        // places, and its iteration order sets the order of the listed numbers.
        Set<String> referredPolicyNums = Sets.newHashSetWithExpectedSize(16);
        // 从策略中获取引用
        Arrays.stream(policyCol).forEach(policyDy -> {
            String policyNumber = policyDy.getString("number");
            // 验证筛花名册条件
            if (validRosterConditionRef(ioType, paramCode, policyDy.getString("rostercondition"))) {
                referredPolicyNums.add(policyNumber);
            }
            // 验证筛花名册结果
            if (validResultRef(ioType, paramCode, policyDy.getString("rosterresult"))) {
                referredPolicyNums.add(policyNumber);
            }
            // 验证策略结果
            if (validResultRef(ioType, paramCode, policyDy.getString("results"))) {
                referredPolicyNums.add(policyNumber);
            }
        });
        // 从决策表表头中获取引用
        Arrays.stream(decisionTabs).forEach(decisionTabDy -> {
            if (validDecisionTabRef(ioType, paramCode, decisionTabDy.getString("tablehead"))) {
                // A matching decision-table header is reported under the number of the policy that
                // owns the table.
                referredPolicyNums.add(decisionTabDy.getString("policyid.number"));
            }
        });
        // 从策略-规则中获取引用
        DynamicObject[] ruleCol = queryAllRuleByScene(ioType, sceneId);
        Arrays.stream(ruleCol).forEach(ruleDy -> {
            String policyNumber = ruleDy.getString("policy.number");
            // 验证规则设计条件
            if (HRStringUtils.equals(ioType, INPUT) &&
                    validConditionRef(ioType, paramCode, ruleDy.getString("conditions"))) {
                referredPolicyNums.add(policyNumber);
            }
            // 验证规则设计结果
            if (validResultRef(ioType, paramCode, ruleDy.getString("results"))) {
                referredPolicyNums.add(policyNumber);
            }
        });
        // Writes nothing when no policy matched, because setErrorMsgForPolicy returns early on an
        // empty number list.
        setErrorMsgForPolicy(errorMsg, paramCode, getNumSetString(referredPolicyNums));
        return !referredPolicyNums.isEmpty();
    }

    private static boolean isReferredByTarget(String paramCode, String ioType,
                                              DynamicObject[] targetCol, StringBuilder errorMsg) {
        Set<String> referredTargetNums = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(targetCol).forEach(targetDy -> {
            String targetNumber = targetDy.getString("number");
            String targetType = targetDy.getString("targettypegroup");
            // Input targets count as referring by conditions type: "condition" targets are matched
            // on their condition list and "function" targets on their formula text.
            if (HRStringUtils.equals(ioType, INPUT)) {
                String conditions = targetDy.getString("conditions");
                if (("condition".equals(targetType) && validConditionRef(ioType, paramCode, conditions)) ||
                        ("function".equals(targetType) && validFunctionRef(paramCode, conditions))) {
                    referredTargetNums.add(targetNumber);
                }
            } else {
                // 返回类型为动态实体时检查引用
                if (HRStringUtils.equals(targetDy.getString("returntype"), ParamTypeEnum.DYNAMICOBJECT.getValue()) &&
                        validTargetResultRef(paramCode, targetDy.getString("returnparamfield"))) {
                    referredTargetNums.add(targetNumber);
                }
            }
        });
        // The target clause is appended after any policy clause for the same parameter, which
        // makes the contains check there join them with a comma.
        setErrorMsgForTarget(errorMsg, paramCode, getNumSetString(referredTargetNums));
        return !referredTargetNums.isEmpty();
    }

    /**
     * Walks conditionList in the conditions JSON and returns on the first entry whose param side,
     * or whose value side when valueType is "1", refers to the code.
     */
    private static boolean validConditionRef(String ioType, String paramCode, String conditions) {
        if (!HRStringUtils.equals(ioType, INPUT)) {
            return false;
        }
        // A conditions text that parses to null, such as an empty one, counts as no reference.
        JSONObject conditionJ = JSON.parseObject(conditions);
        if (conditionJ == null) {
            return false;
        }
        JSONArray conditionArray = conditionJ.getJSONArray("conditionList");
        for (Object condition : conditionArray) {
            JSONObject conditionObj = (JSONObject) condition;
            // 参数编码含字段路径时，用 param 和 value 字段归一化后比较才能确认引用
            if (paramCode.contains(".")) {
                if (paramEquals(paramCode, conditionObj.getString("param"))
                        || ("1".equals(conditionObj.getString("valueType")) &&
                        paramEquals(paramCode, conditionObj.getString("value")))) {
                    return true;
                }
                continue;
            }
            // Non-dotted codes compare with first segments only. Example: param "salary.amount"
            // yields "salary", and a value with any valueType other than "1" yields no parameter
            // number.
            String paramNum = getLeftParamNumber(conditionObj.getString("param"));
            String valueNum = getRightParamNumber(conditionObj.getString("value"), conditionObj.getString("valueType"));
            if (HRStringUtils.equals(paramCode, paramNum) || HRStringUtils.equals(paramCode, valueNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes a stored dotted path before exact comparison. Example: 5 or 6 segments
     * "a.b.c.d.e" become "a.b.c.e", 4 segments "a.b.c.d" become "a.b.c", and "a.b.id" becomes "a".
     * Any other shape is compared unchanged, and number must be non-null.
     */
    private static boolean paramEquals(String paramCode, String number) {
        if (number.contains(".")) {
            String[] field = number.split("\\.");
            int fieldSize = field.length;
            if (fieldSize == 5 || fieldSize == 6) {
                number = field[0] + "." + field[1] + "." + field[2] + "." + field[4];
            } else if (fieldSize == 4) {
                number = field[0] + "." + field[1] + "." + field[2];
            } else if (fieldSize == 3 && "id".equals(field[2])) {
                // a.b.id -> a
                number = number.substring(0, number.indexOf("."));
            }
        }
        return HRStringUtils.equals(paramCode, number);
    }

    private static boolean validRosterConditionRef(String ioType, String paramCode, String rosterCondition) {
        if (!HRStringUtils.equals(ioType, INPUT)) {
            return false;
        }
        
        
        // A roster condition that parses to null counts as no reference.
        JSONObject rosterJ = JSON.parseObject(rosterCondition);
        if (rosterJ == null) {
            return false;
        }
        JSONArray rosterArray = rosterJ.getJSONArray("rosterList");
        // Each roster entry matches by the first segment of its param, so "emp.name" refers to
        // code "emp".
        for (Object rosterObj : rosterArray) {
            JSONObject roster = (JSONObject) rosterObj;
            String paramNum = roster.getString("param");
            String leftParamNumber = getLeftParamNumber(paramNum);
            if (HRStringUtils.equals(paramCode, leftParamNumber)) {
                return true;
            }
        }
        return false;
    }

    private static boolean validResultRef(String ioType, String paramCode, String results) {
        // A result text that parses to null counts as no reference.
        JSONObject resultsJ = JSON.parseObject(results);
        if (resultsJ == null) {
            return false;
        }
        JSONArray resultArray = resultsJ.getJSONArray("resultList");
        for (Object result : resultArray) {
            JSONObject resultObj = (JSONObject) result;
            String paramNum = resultObj.getString("param");
            String valueType = resultObj.getString("valueType");
            String leftParamNumber = getLeftParamNumber(paramNum);
            // An absent valueType is treated as "2", so getRightParamNumber yields no parameter
            // number for that entry and input checks skip it.
            if (valueType == null) {
                valueType = "2";
            }
            String rightParamNumber = getRightParamNumber(resultObj.getString("value"), valueType);
            // Output checks match on the first segment of param. Input checks match only when
            // valueType is "1", on the first segment of value.
            if (HRStringUtils.equals(ioType, OUTPUT)) {
                if (HRStringUtils.equals(paramCode, leftParamNumber)) {
                    return true;
                }
            } else {
                if (HRStringUtils.equals(paramCode, rightParamNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Condition headers are checked only for input and result headers only for output; empty or
     * unparsable header text means no reference.
     */
    private static boolean validDecisionTabRef(String ioType, String paramCode, String heads) {
        if (HRStringUtils.isEmpty(heads)) {
            return false;
        }
        JSONObject headObj = JSON.parseObject(heads);
        if (headObj == null) {
            return false;
        }
        JSONArray conditionParams = headObj.getJSONArray("conditionParams");
        JSONArray resultParams = headObj.getJSONArray("resultParams");
        if (conditionParams != null && HRStringUtils.equals(ioType, INPUT)) {
            for (Object conditionParam : conditionParams) {
                if (doValidDecisionTab(conditionParam, paramCode)) {
                    return true;
                }
            }
        }
        if (resultParams != null && HRStringUtils.equals(ioType, OUTPUT)) {
            for (Object resultParam : resultParams) {
                if (doValidDecisionTab(resultParam, paramCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each header's number goes through paramEquals, so a header path such as "a.b.id" matches
     * code "a".
     */
    private static boolean doValidDecisionTab(Object param, String paramCode) {
        String number = ((JSONObject) param).getString("number");
        return paramEquals(paramCode, number);
    }

    /**
     * Finds the code between dollar signs in the formula text, either alone or followed by a field
     * path. Example: "$salary$+1" and "$salary.amount$" both match code salary.
     */
    private static boolean validFunctionRef(String paramCode, String conditions) {
        // 参数编码按字面量匹配
        String quotedCode = Pattern.quote(paramCode);
        // Pattern.matches needs the whole text to match, hence the leading and trailing ".*". By
        // default "." does not match line breaks, so text that spans several lines does not match.
        return Pattern.matches(".*\\$(" + quotedCode + ")\\$.*", conditions) ||
                Pattern.matches(".*\\$(" + quotedCode + ")[.].+\\$.*", conditions);
    }

    private static boolean validTargetResultRef(String paramCode, String paramField) {
        // Compares only the first segment of the return field path. Example: "emp.name" matches
        // code "emp".
        return HRStringUtils.equals(paramCode, paramField.split("\\.")[0]);
    }

    /**
     * An empty number list means nothing to report. Otherwise the code is shortened for display
     * and used to decide between starting a new clause and extending one.
     */
    private static void setErrorMsgForPolicy(StringBuilder errorMsg, String paramCode, String policyNumber) {
        if (HRStringUtils.isEmpty(policyNumber)) {
            return;
        }
        // 将 "brm_policyparam.input.base_salary"替换为"base_salary"，查找错误消息中是否已存在该参数
        String[] params = paramCode.split("\\.", 3);
        if (params.length == 3) {
            paramCode = params[2];
        }
        // The contains test searches the whole buffer, including text left by earlier parameters,
        // so any earlier occurrence of the code makes this append a comma-joined clause instead of
        // a new line.
        if (!errorMsg.toString().contains(paramCode)) {
            if (errorMsg.length() > 0) {
                errorMsg.append("\r\n");
            }
            errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("参数“%1$s”已被编码为“%2$s”的策略",
                    "SceneParamRefTool_0", "hrmp-brm-business"), paramCode, policyNumber));
        } else {
            errorMsg.append(", ").append(String.format(Locale.ROOT, ResManager.loadKDString("编码为“%s”的策略",
                    "SceneParamRefTool_1", "hrmp-brm-business"), policyNumber));
        }
    }

    /**
     * Works like setErrorMsgForPolicy but writes target wording; it runs after it, so a parameter
     * already named by a policy clause gets its targets joined with a comma.
     */
    private static void setErrorMsgForTarget(StringBuilder errorMsg, String paramCode, String targetNumber) {
        if (HRStringUtils.isEmpty(targetNumber)) {
            return;
        }
        // 将 "brm_policyparam.input.base_salary"替换为"base_salary"，查找错误消息中是否已存在该参数
        String[] params = paramCode.split("\\.", 3);
        if (params.length == 3) {
            paramCode = params[2];
        }
        if (!errorMsg.toString().contains(paramCode)) {
            if (errorMsg.length() > 0) {
                errorMsg.append("\r\n");
            }
            errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("参数“%1$s”已被编码为“%2$s”的指标",
                    "SceneParamRefTool_4", "hrmp-brm-business"), paramCode, targetNumber));
        } else {
            errorMsg.append(", ").append(String.format(Locale.ROOT, ResManager.loadKDString("编码为“%s”的指标",
                    "SceneParamRefTool_5", "hrmp-brm-business"), targetNumber));
        }
    }

    /**
     * The tail is added only when the buffer holds some text.
     */
    private static void setTailErrorMsg(StringBuilder errorMsg) {
        if (errorMsg.length() > 0) {
            errorMsg.append(ResManager.loadKDString("引用", "SceneParamRefTool_6", "hrmp-brm-business"));
        }
    }

    /**
     * Joins numbers with "、" and drops the trailing separator. Example: {"P1","P2"} gives "P1、P2"
     * in set iteration order.
     */
    private static String getNumSetString(Set<String> numberSet) {
        if (numberSet.isEmpty()) {
            return "";
        }
        StringBuilder numberSb = new StringBuilder();
        numberSet.forEach(num -> numberSb.append(num).append('、'));
        return numberSb.substring(0, numberSb.length() - 1);
    }

    /**
     * Returns the text before the first dot, or the whole string when there is no dot. param must
     * be non-null.
     */
    private static String getLeftParamNumber(String param) {
        if (param.contains(".")) {
            return param.split("\\.")[0];
        }
        return param;
    }

    /**
     * Only valueType "1" marks the value as a parameter path, and its first segment is then
     * returned. Any other type counts as a literal with no parameter number.
     */
    private static String getRightParamNumber(String value, String valueType) {
        if ("1".equals(valueType)) {
            return getLeftParamNumber(value);
        } else {
            return "";
        }
    }

}

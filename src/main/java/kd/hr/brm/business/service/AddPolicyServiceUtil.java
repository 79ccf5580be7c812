/*
 * Turns incoming policy maps into brm_policy_edit dynamic objects for single or batch import, and
 * builds runtime rules from design rules. A policy map passes through validatePolicyObj, then
 * buildRuleCol, then buildBuCol; each step receives the previous result code and returns it
 * unchanged unless it is SUCCESS_CODE, and all append to one shared StringBuilder of error text.
 * Callers read the outcome from resultObj: resultCode, errorMsg on failure, policy ids and numbers
 * on success. The handle*Param methods gather parameters from rule filter conditions and pass them
 * to InputParamUtil.updateSceneParam for the policy's scene.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.InputParamUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 批量导入策略工具类.
 * 将定义转 运行时对象等
 */
public class AddPolicyServiceUtil {

    /**
     * Result code for success; every build step compares against it and passes any other code
     * through untouched.
     */
    private final static int SUCCESS_CODE = 200;

    /**
     * Result code used for validation failures and for duplicate numbers or names.
     */
    private final static int ERROR_CODE = 500;

    /**
     * Hands one shared map to InputParamUtil.getParamMap with each rule row's filtercondition, so
     * whatever each call adds accumulates across the rules. A null policy yields an empty map,
     * which makes handlePolicyParam return without updating the scene.
     */
    public static Map<String, String> getPolicyParamMap(DynamicObject policyDy) {
        Map<String, String> paramMap = new HashMap<>(10);
        if (null == policyDy) {
            return paramMap;
        }
        DynamicObjectCollection ruleEntry = policyDy.getDynamicObjectCollection("entryrulelist");
        for (DynamicObject ruleDy : ruleEntry) {
            InputParamUtil.getParamMap(paramMap, ruleDy.getString("filtercondition"));
        }
        return paramMap;
    }

    /**
     * Map-based counterpart of the method above; it reads entryrulelist as a list of rule maps. A
     * missing list, which buildRuleCol accepts, yields an empty map.
     */
    private static Map<String, String> getPolicyParamMap(Map<String, Object> policyMap) {
        Map<String, String> paramMap = new HashMap<>(10);
        List<Map<String, Object>> entryRuleList = (List<Map<String, Object>>) policyMap.get("entryrulelist");
        if (null == entryRuleList) {
            return paramMap;
        }
        for (Map<String, Object> ruleMap : entryRuleList) {
            InputParamUtil.getParamMap(paramMap, (String) ruleMap.get("filtercondition"));
        }
        return paramMap;
    }

    /**
     * Merges the parameters of every policy with putAll, so when two policies yield the same key
     * the later one wins. Nothing is written if no policy produced any parameter.
     */
    public static void handleBatchPolicyParam(List<Map<String, Object>> policyMapList) {
        Map<String, String> paramMap = new HashMap<>(16);
        policyMapList.forEach(policyMap -> paramMap.putAll(getPolicyParamMap(policyMap)));
        if (paramMap.isEmpty()) {
            return;
        }

        // Only the scene of the first policy is used for the whole merged map, so the batch is
        // expected to share one scene.
        InputParamUtil.updateSceneParam((Long) policyMapList.get(0).get("scene"), paramMap);
    }

    /**
     * Single-policy version: gathers the map's parameters and updates its scene only when at least
     * one was found.
     */
    public static void handlePolicyParam(Map<String, Object> policyMap) {
        Map<String, String> paramMap = getPolicyParamMap(policyMap);
        if (paramMap.isEmpty()) {
            return;
        }
        InputParamUtil.updateSceneParam((Long) policyMap.get("scene"), paramMap);
    }

    public static void handlePolicyParam(DynamicObject policyDy) {
        Map<String, String> paramMap = getPolicyParamMap(policyDy);
        if (paramMap.isEmpty()) {
            return;
        }
        // scene may arrive as a loaded DynamicObject, read by its id, or as a raw Long id; any
        // other value leaves sceneId at 0.
        long sceneId = 0 ;
        Object scene = policyDy.get("scene");
        if (scene instanceof DynamicObject) {
            sceneId = ((DynamicObject) scene).getLong("id");
        } else if (scene instanceof Long) {
            sceneId = (Long) scene;
        }

        InputParamUtil.updateSceneParam(sceneId, paramMap);
    }

    /**
     * 生成策略对象
     */
    public static DynamicObject generatePolicyDy(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        // Builds one policy for single import. Passing isBatch as false makes validatePolicyObj
        // check number and name uniqueness against the database for this policy.
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
        StringBuilder errorMsg = new StringBuilder();
        // Whether the entity needs auditing; when it does not, validation accepts only status C or
        // an empty status.
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");

        int resultCode = validatePolicyObj(policyMap, policyDy, errorMsg, audit, false);

        DynamicObjectCollection ruleCol = policyHelper.generateEmptyEntryCollection(policyDy, "entryrulelist");
        // buildRuleCol and buildBuCol skip their work when the code passed in is not SUCCESS_CODE,
        // so the first failing step decides both the code and the message.
        resultCode = buildRuleCol(resultCode, policyMap, ruleCol, errorMsg);

        resultCode = buildBuCol(resultCode, policyMap, policyDy, errorMsg);

        if (resultCode != SUCCESS_CODE) {
            resultObj.put("resultCode", resultCode);
            resultObj.put("errorMsg", errorMsg.toString());
            return null;
        }

        // A fresh id replaces the one validatePolicyObj set from the map or generated, so the
        // returned policy and resultObj always carry a newly generated id.
        long policyId = ORM.create().genLongId("brm_policy_edit");
        policyDy.set("id", policyId);
        resultObj.put("resultCode", resultCode);
        resultObj.put("policyId", policyId);
        resultObj.put("policyNumber", policyDy.getString("number"));

        return policyDy;
    }

    /**
     * 生成策略集合动态对象
     */
    public static DynamicObjectCollection generatePolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        // Builds all policies of a batch or none: any failure returns null with resultCode and
        // errorMsg in resultObj, and the partly filled collection is not returned.
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObjectCollection policyCol = new DynamicObjectCollection();
        StringBuilder errorMsg = new StringBuilder();
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
        List<Map<String, Object>> policyMsgList = Lists.newArrayListWithExpectedSize(16);

        // Numbers and names seen so far in this batch, used for in-batch duplicate checks and then
        // for one database query each in validatePolicyRepeat.
        Set<String> policyNumSet = Sets.newHashSetWithExpectedSize(policyMapList.size());
        Set<String> policyNameSet = Sets.newHashSetWithExpectedSize(policyMapList.size());

        // One id per policy is reserved up front; index advances only after a policy passes its
        // build steps, so with three policies the ids at positions 0, 1 and 2 are used in order.
        long[] policyIds = ORM.create().genLongIds("brm_policy_edit", policyMapList.size());
        int index = 0;

        for (Map<String, Object> policyMap : policyMapList) {
            DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
            // isBatch is true here, so per-policy database lookups are skipped and replaced by the
            // bulk check after the loop.
            int resultCode = validatePolicyObj(policyMap, policyDy, errorMsg, audit, true);

            String policyNum = policyDy.getString("number");
            String policyName = policyDy.getString("name");

            DynamicObjectCollection ruleCol = policyHelper.generateEmptyEntryCollection(policyDy, "entryrulelist");
            resultCode = buildRuleCol(resultCode, policyMap, ruleCol, errorMsg);
            resultCode = buildBuCol(resultCode, policyMap, policyDy, errorMsg);

            if (resultCode != SUCCESS_CODE) {
                resultObj.put("resultCode", resultCode);
                resultObj.put("errorMsg", errorMsg.toString());
                return null;
            }

            policyDy.set("id", policyIds[index++]);
            Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
            policyResult.put("policyId", policyDy.getLong("id"));
            policyResult.put("policyNumber", policyNum);
            policyMsgList.add(policyResult);
            policyCol.add(policyDy);

            // A second policy with the same number, for example two maps both numbered P01, fails
            // here before the database is queried; names are checked the same way just below.
            if (policyNumSet.contains(policyNum)) {
                resultObj.put("resultCode", ERROR_CODE);
                resultObj.put("errorMsg", ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0", "hrmp-brm-business"));
                return null;
            }
            policyNumSet.add(policyNum);
            if (policyNameSet.contains(policyName)) {
                resultObj.put("resultCode", ERROR_CODE);
                resultObj.put("errorMsg", ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1", "hrmp-brm-business"));
                return null;
            }
            policyNameSet.add(policyName);

        }

        // Runs only after every policy has passed, checking the collected numbers and names
        // against stored brm_policy_edit rows in two queries.
        if (!validatePolicyRepeat(policyMapList, policyNumSet, policyNameSet, resultObj)) {
            return null;
        }

        // policyResults lists the id and number of each policy in input order.
        resultObj.put("policyResults", policyMsgList);
        return policyCol;
    }

    /**
     * 校验重复的策略
     */
    private static boolean validatePolicyRepeat(List<Map<String, Object>> policyMapList, Set<String> policyNumSet,
                                                Set<String> policyNameSet, Map<String, Object> resultObj) {

        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Any stored row whose number is among the batch numbers fails the whole batch; names are
        // queried the same way afterwards. Only the id column is read because just the row count
        // matters.
        DynamicObjectCollection numCol = policyHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("number", "in", policyNumSet)});
        if (numCol.size() != 0) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0", "hrmp-brm-business"));
            return false;
        }

        DynamicObjectCollection nameCol = policyHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("name", "in", policyNameSet)});
        if (nameCol.size() != 0) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1", "hrmp-brm-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验策略对象并构建策略动态对象。
     */
    private static int validatePolicyObj(Map<String, Object> policyMap, DynamicObject policyDy, StringBuilder errorMsg, boolean audit, boolean isBatch) {
        // Field checks run first; map values are copied onto policyDy only when they pass, so on
        // failure policyDy is left as it was.
        if (!validatePolicyObj(policyMap, errorMsg, audit, isBatch)) {
            return ERROR_CODE;
        }

        // The map's id is kept when present, otherwise a generated brm_policy_edit id is used;
        // createbu falls back to the current request's organization.
        Long policyId = (Long) policyMap.getOrDefault("id", ORM.create().genLongId("brm_policy_edit"));
        Object createBu = policyMap.getOrDefault("createbu", RequestContext.get().getOrgId());
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        // Defaults applied when the map omits a value: policymode FirstMatch, policytype
        // decision_set, enable 1 and status C.
        String policyMode = (String) policyMap.getOrDefault("policymode", "FirstMatch");
        String policyType = (String) policyMap.getOrDefault("policytype", "decision_set");
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        String enable = (String) policyMap.getOrDefault("enable", "1");
        String status = (String) policyMap.getOrDefault("status", "C");
        String description = (String) policyMap.get("description");
        String defaultResults = (String) policyMap.get("results");
        String orgParam = (String) policyMap.get("orgparam");

        policyDy.set("id", policyId);
        policyDy.set("number", number);
        policyDy.set("name", name);
        policyDy.set("bizappid", bizAppId);
        policyDy.set("scene", sceneId);
        // A non-empty results string turns on retrundefault and is stored; otherwise retrundefault
        // is false and results is left unset.
        if (HRStringUtils.isNotEmpty(defaultResults)) {
            policyDy.set("retrundefault", Boolean.TRUE);
            policyDy.set("results", defaultResults);
        } else {
            policyDy.set("retrundefault", Boolean.FALSE);
        }

        String rosterCondition = (String) policyMap.get("rostercondition");
        String rosterResult = (String) policyMap.get("rosterresult");

        // The roster is enabled only when both rostercondition and rosterresult are non-empty;
        // either one alone leaves enablelist false and stores neither.
        if (HRStringUtils.isNotEmpty(rosterCondition) && HRStringUtils.isNotEmpty(rosterResult)) {
            policyDy.set("enablelist", Boolean.TRUE);
            policyDy.set("rostercondition", rosterCondition);
            policyDy.set("rosterresult", rosterResult);
        } else {
            policyDy.set("enablelist", Boolean.FALSE);
        }
        // A non-empty orgparam turns on enableminfirst and is stored on the policy.
        if (HRStringUtils.isNotEmpty(orgParam)) {
            policyDy.set("enableminfirst", Boolean.TRUE);
            policyDy.set("orgparam", policyMap.get("orgparam"));
        } else {
            policyDy.set("enableminfirst", Boolean.FALSE);
        }

        policyDy.set("createbu", createBu);
        policyDy.set("policymode", policyMode);
        policyDy.set("policytype", policyType);
        policyDy.set("enable", enable);
        policyDy.set("status", status);
        policyDy.set("description", description);

        // Creator and modifier are both the current user, and create and modify times share one
        // timestamp.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        policyDy.set("creator", userId);
        policyDy.set("modifier", userId);
        policyDy.set("createtime", now);
        policyDy.set("modifytime", now);

        return SUCCESS_CODE;
    }

    /**
     * 校验策略对象
     */
    private static boolean validatePolicyObj(Map<String, Object> policyMap, StringBuilder errorMsg, boolean audit, boolean isBatch) {
        Long policyId = (Long) policyMap.get("id");
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        String enable = (String) policyMap.get("enable");
        String status = (String) policyMap.get("status");

        // number, name, bizappid and scene are required; the casts above throw ClassCastException
        // when scene is not a Long or the text fields are not Strings.
        if (number == null || name == null || bizAppId == null || sceneId == null) {
            errorMsg.append(ResManager.loadKDString("策略参数错误，必填项为空。", "AddPolicyServiceUtil_2", "hrmp-brm-business"));
            return false;
        }
        // The number must be one or more letters, digits or the characters _ - @ # $ % ^ & * [ ];
        // for example P_001 passes while P 001 fails because of the space.
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) {
            errorMsg.append(ResManager.loadKDString("策略编码不合法。", "AddPolicyServiceUtil_3", "hrmp-brm-business"));
            return false;
        }

        // Single import checks uniqueness here through PolicyServiceHelper with the map's id;
        // batch import leaves it to generatePolicyCol.
        if (!isBatch) {
            PolicyServiceHelper policyHelper = new PolicyServiceHelper();

            if (policyHelper.existPolicyNumber(policyId, number)) {
                errorMsg.append(ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0", "hrmp-brm-business"));
                return false;
            }

            if (policyHelper.existPolicyName(policyId, name)) {
                errorMsg.append(ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1", "hrmp-brm-business"));
                return false;
            }
        }

        // enable may be empty or one of 1, 0 and 10; status below may likewise be empty or one of
        // C, B and A. Empty values pass and later take their defaults.
        if (HRStringUtils.isNotEmpty(enable)
                && !HRStringUtils.equals(enable, "1") && !HRStringUtils.equals(enable, "0")
                && !HRStringUtils.equals(enable, "10")) {
            errorMsg.append(ResManager.loadKDString("使用状态不正确，请检查。", "AddPolicyServiceUtil_8", "hrmp-brm-business"));
            return false;
        }

        if (HRStringUtils.isNotEmpty(status)
                && !HRStringUtils.equals(status, "C") && !HRStringUtils.equals(status, "B")
                && !HRStringUtils.equals(status, "A")) {
            errorMsg.append(ResManager.loadKDString("数据状态不正确，请检查。", "AddPolicyServiceUtil_9", "hrmp-brm-business"));
            return false;
        }

        // Without auditing only status C is allowed, so B or A fails here even though the previous
        // check accepted them.
        if (!audit && HRStringUtils.isNotEmpty(status) && !HRStringUtils.equals(status, "C")) {
            errorMsg.append(ResManager.loadKDString("当前环境策略的是否需审核参数为无需审核，只可导入数据状为“已审核”的数据。", "AddPolicyServiceUtil_7", "hrmp-brm-business"));
            return false;
        }

        return true;
    }

    /**
     * 构建规则集合
     */
    private static int buildRuleCol(int code, Map<String, Object> policyMap, DynamicObjectCollection ruleDyCol, StringBuilder errorMsg) {

        // Passes an earlier failure through without touching the rules.
        if (code != SUCCESS_CODE) {
            return code;
        }

        List<Map<String, Object>> entryRuleList = (List<Map<String, Object>>) policyMap.get("entryrulelist");
        // A missing or empty rule list is accepted and leaves the entry collection empty.
        if (entryRuleList == null || entryRuleList.size() == 0) {
            return SUCCESS_CODE;
        }

        List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<String> ruleNames = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<Integer> ruleOrders = Lists.newArrayListWithExpectedSize(ruleDyCol.size());

        // One id per rule is reserved; a rule consumes one only when its id is null or 0, so the
        // array never runs out.
        long[] ruleDesignIds = ORM.create().genLongIds("brm_policy_edit", entryRuleList.size());

        int index = 0;
        for (Map<String, Object> ruleMap : entryRuleList) {
            Long id = (Long) ruleMap.get("id");
            if (id == null || id == 0) {
                ruleMap.put("id", ruleDesignIds[index++]);
            }

            // Each rule is validated by CommonPolicyServiceUtil with the policy map and the entry
            // collection; its code is returned on the first failing rule.
            int resultCode = CommonPolicyServiceUtil.validateRuleObj(ruleMap, policyMap, ruleDyCol, null, errorMsg);
            if (resultCode != SUCCESS_CODE) {
                return resultCode;
            }
            String ruleName = (String) ruleMap.get("rulename");
            String ruleNumber = (String) ruleMap.get("rulenumber");
            Integer ruleOrder = (Integer) ruleMap.get("ruleorder");

            // Names, numbers and priorities must each be unique within the policy; for example
            // orders 1, 2, 2 fail on the third rule with the priority message. The name check runs
            // first, so a rule repeating both name and number reports the name.
            if (ruleNames.contains(ruleName)) {
                errorMsg.append(ResManager.loadKDString("规则名称已存在，请修改。", "AddPolicyServiceUtil_4", "hrmp-brm-business"));
                return ERROR_CODE;
            }
            ruleNames.add(ruleName);

            if (ruleNumbers.contains(ruleNumber)) {
                errorMsg.append(ResManager.loadKDString("规则编码已存在，请修改。", "AddPolicyServiceUtil_5", "hrmp-brm-business"));
                return ERROR_CODE;
            }
            ruleNumbers.add(ruleNumber);

            if (ruleOrders.contains(ruleOrder)) {
                errorMsg.append(ResManager.loadKDString("规则优先级重复。", "AddPolicyServiceUtil_6", "hrmp-brm-business"));
                return ERROR_CODE;
            }
            ruleOrders.add(ruleOrder);
        }

        return SUCCESS_CODE;
    }

    /**
     * 新增运行时规则
     *
     * @param policyDy                设计器策略
     * @param designRuleCol           设计器规则集合
     * @param runtimeRuleCol          运行时规则集合
     * @param bizApp                  业务对象编码
     * @param scene                   场景编码
     * @param needValidRuntimeTargets 按场景键归集的运行时规则
     */
    public static void newRuntimeRules(DynamicObject policyDy, List<DynamicObject> designRuleCol, DynamicObjectCollection runtimeRuleCol,
                                       String bizApp, String scene, Map<String, DynamicObjectCollection> needValidRuntimeTargets) throws Exception {

        // An empty design rule list adds nothing to either output.
        if (designRuleCol.size() == 0) {
            return;
        }
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject designRule : designRuleCol) {
            // Every design rule is rendered with the same normalCondition template through
            // RuleTransferService.
            String template = "/template/normalCondition";

            String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, scene, bizApp, template);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
            DynamicObject newRule = helper.generateEmptyDynamicObject();

            // setRuntimeRuleValue receives the policy id; the audit fields below share one
            // timestamp and user for the whole call.
            CommonPolicyServiceUtil.setRuntimeRuleValue(designRule, newRule, ruleContent, bizApp, scene, policyDy.getLong("id"));
            newRule.set("createtime", now);
            newRule.set("creator", userId);
            newRule.set("modifytime", now);
            newRule.set("modifier", userId);
            runtimeRuleCol.add(newRule);

            // 按场景键归集新生成的运行时规则
            String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
            // getOrDefault followed by put registers a new collection the first time a key appears
            // and reuses it afterwards; bizApp and scene do not change inside the loop, so every
            // rule of one call lands under the same key.
            DynamicObjectCollection runtimeRules = needValidRuntimeTargets.getOrDefault(kbaseKey, new DynamicObjectCollection());
            runtimeRules.add(newRule);
            needValidRuntimeTargets.put(kbaseKey, runtimeRules);
        }
    }

    /**
     * 构建操作范围集合
     */
    private static int buildBuCol(int code, Map<String, Object> policyMap, DynamicObject policyDy, StringBuilder errorMsg) {
        // Passes an earlier failure through without building anything.
        if (code != SUCCESS_CODE) {
            return code;
        }

        List<Map<String, Object>> buList = (List<Map<String, Object>>) policyMap.get("entrybulist");
        // No entries counts as success, and no entrybulist collection is created.
        if (buList == null || buList.size() == 0) {
            return SUCCESS_CODE;
        }

        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // buIdList is shared across the validateBu calls, which also get the helper, this entry
        // collection and the error text.
        DynamicObjectCollection buCol = policyHelper.generateEmptyEntryCollection(policyDy, "entrybulist");
        List<Long> buIdList = Lists.newArrayListWithCapacity(buList.size());

        // Stops at the first entry whose validation fails and returns its code.
        for (Map<String, Object> buMap : buList) {
            code = CommonPolicyServiceUtil.validateBu(buMap, buIdList, buCol, null, policyHelper, errorMsg);
            if (code != SUCCESS_CODE) {
                return code;
            }
        }
        return SUCCESS_CODE;
    }

}

/*
 * Handles rule targets for an API: checks a request map, turns it into a saved brm_target record,
 * and keeps a matching brm_ruleruntime record. validateTargetRequestMap runs first and reports the
 * first problem through a shared StringBuilder. generateTargetDy and fillTargetValue then copy the
 * map into an entity; for function targets, transferFunctionTarget turns the displayed formula
 * into rule variables. generateRuntimeTargetDy renders the runtime rule content and groups each
 * runtime record under its knowledge-base key in a map the caller owns. The remaining helpers
 * query or delete by design id, or push parameters found in condition targets to the scene.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.InputParamUtil;
import kd.hr.brm.business.util.TargetExpressionUtil;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.business.web.TargetHelper;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description:指标API 服务类
 */
public class TargetApiServiceHelper {

    /**
     * Written to only when translating a function formula fails in fillTargetValue.
     */
    private static final Log LOGGER = LogFactory.getLog(TargetApiServiceHelper.class);

    public static void saveTarget(DynamicObject targetDy) {
        // 保存指标
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        // The entity should already be filled by generateTargetDy or fillTargetValue, which
        // assigns the id and masterid of a new target.
        targetHelper.saveOne(targetDy);
    }

    public static DynamicObject generateRuntimeTargetDy(DynamicObject targetDy, DynamicObject runtimeTarget,
                                                        Map<String, DynamicObjectCollection> needValidRuntimeTargets, String appNum, String sceneNum) throws Exception {
        // 生成更新运行时指标
        String template = "/template/normalTarget";
        // The content is rendered once, before the branch, so a new record and an updated record
        // get the same text.
        String ruleContent = RuleTransferService.getTargetRuleRuntimeContent(targetDy, template, sceneNum, appNum);
        HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");
        String kbaseKey = RuleNamesTool.getSimpleKey(appNum, sceneNum);
        // A null runtimeTarget means there is no runtime record yet, so a full one is built and
        // linked back to the design through ruledesignid.
        if (runtimeTarget == null) {
            runtimeTarget = runtimeHelper.generateEmptyDynamicObject();
            runtimeTarget.set("rulename", targetDy.getString("name"));
            runtimeTarget.set("rulecontent", ruleContent);
            runtimeTarget.set("bizApp", appNum);
            runtimeTarget.set("packagename", RuleNamesTool.getPackageDefaultName(kbaseKey));
            runtimeTarget.set("scene", sceneNum);
            runtimeTarget.set("kbaseKey", kbaseKey);
            runtimeTarget.set("modifier", RequestContext.get().getCurrUserId());
            runtimeTarget.set("modifytime", new Date());
            runtimeTarget.set("ruledesignid", targetDy.getPkValue());
            runtimeTarget.set("creator", RequestContext.get().getCurrUserId());
            runtimeTarget.set("createtime", new Date());
        } else {
            // An existing record keeps its app, scene, package, kbaseKey and design link; only the
            // name, content and modifier fields are refreshed.
            runtimeTarget.set("rulename", targetDy.getString("name"));
            runtimeTarget.set("rulecontent", ruleContent);
            runtimeTarget.set("modifier", RequestContext.get().getCurrUserId());
            runtimeTarget.set("modifytime", new Date());
        }

        // Calling put after getOrDefault stores a new collection the first time a key appears;
        // later targets for the same app and scene go into that same collection, so two targets in
        // one scene end up in one entry.
        DynamicObjectCollection runtimeTargetCol = needValidRuntimeTargets.getOrDefault(kbaseKey, new DynamicObjectCollection());
        runtimeTargetCol.add(runtimeTarget);
        needValidRuntimeTargets.put(kbaseKey, runtimeTargetCol);

        return runtimeTarget;
    }

    public static DynamicObject generateTargetDy(Map<String, Object> targetMap) {
        // 生成指标
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        DynamicObject targetDy = targetHelper.generateEmptyDynamicObject();
        // fillTargetValue does the real work, including id generation for a new target.
        fillTargetValue(targetMap, targetDy);
        return targetDy;
    }

    public static void fillTargetValue(Map<String, Object> targetMap, DynamicObject targetDy) {
        // 填充指标属性值
        StringBuilder errorMsg = new StringBuilder();
        // These casts expect scene and id as Long and the text fields as String; a value of
        // another type throws ClassCastException.
        Long sceneId = (Long) targetMap.get("scene");
        // getOrDefault falls back to the current org only when the key is absent; a key that is
        // present with a null value stays null.
        targetDy.set("bu", targetMap.getOrDefault("bu", RequestContext.get().getOrgId()));
        targetDy.set("number", targetMap.get("number"));
        targetDy.set("name", targetMap.get("name"));
        // 默认各应用可使用
        targetDy.set("applicationscope", targetMap.getOrDefault("applicationscope", "share"));
        targetDy.set("returntype", targetMap.get("returntype"));
        targetDy.set("description", targetMap.get("description"));
        targetDy.set("modifier", RequestContext.get().getCurrUserId());
        targetDy.set("enable", targetMap.getOrDefault("enable", "0"));
        String targetType = (String) targetMap.get("targettypegroup");
        targetDy.set("targettypegroup", targetType);
        // Function targets are checked for syntax, then translated into conditions; any other type
        // copies conditions, results and elses unchanged.
        if (HRStringUtils.equals(targetType, "function")) {
            String functionText = (String) targetMap.get("displayfunctiontext");
            targetDy.set("displayfunctiontext", functionText);
            MultiLangEnumBridge validateResult = TargetExpressionUtil.validateExpression(functionText);
            // A syntax error stops the method here, before any translation is tried.
            if (null != validateResult) {
                errorMsg.append(validateResult.getDescription());
                throw new KDBizException(errorMsg.toString());
            }
            // Every failure, including the KDBizException from transferFunctionTarget, is wrapped
            // again with code 500. errorMsg then holds the undefined-variable text followed by the
            // exception message.
            try {
                String expr = transferFunctionTarget(functionText, sceneId, errorMsg);
                targetDy.set("conditions", expr);
            } catch (Exception ex) {
                errorMsg.append(ex.getMessage()); // 翻译失败
                LOGGER.error("function_target_interface_error:", ex);
                throw new KDBizException(new ErrorCode("500", errorMsg.toString()), ex);
            }
        } else {
            targetDy.set("conditions", targetMap.get("conditions"));
            targetDy.set("results", targetMap.get("results"));
            targetDy.set("elses", targetMap.get("elses"));
        }

        Long id = (Long) targetMap.get("id");
        // A null or zero id marks a new target. Only new targets get bizapp, scene, creator,
        // template and a default status of "C". The generated id is also stored as masterid, so if
        // genLongId returns N, both id and masterid are N.
        if (id == null || id.longValue() == 0) {
            targetDy.set("bizapp", targetMap.get("bizapp"));
            targetDy.set("scene", sceneId);
            targetDy.set("creator", RequestContext.get().getCurrUserId());
            targetDy.set("templatenumber", "normalTarget");
            targetDy.set("status", targetMap.getOrDefault("status", "C"));
            long targetId = ORM.create().genLongId("brm_target");
            targetDy.set("id", targetId);
            targetDy.set("masterid", targetId);
        } else {
            // When updating, status is replaced only if the map gives a non-empty one, and fields
            // used only at creation stay as they were.
            String status = (String) targetMap.get("status");
            if (HRStringUtils.isNotEmpty(status)) {
                targetDy.set("status", status);
            }
        }
    }

    /**
     * 功能描述：转义指标公式，提取未知变量
     *
     * @param functionText 公式描述值，如【（员工） * 3 + （第二个参数） - 1 】
     * @param errorMsg  异常信息
     * @return java.lang.String 规则算式值，如 【$T001$ * 3 + $Y003$ - 1 】
     */
    private static String transferFunctionTarget(String functionText, Long sceneId, StringBuilder errorMsg){
        // The map links each scene input parameter's display label to its number. The name is
        // used, or the text when the name is null; if two labels are the same, the later parameter
        // wins.
        Map<String, String> variableMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, String>> inputParamList = ParamsUtil.getInputParamData(sceneId);
        inputParamList.forEach(paramMap -> {
            String paramName = paramMap.get("name");
            String paramNumber = paramMap.get("number");
            if (paramName == null) {
                String paramText = paramMap.get("text");
                variableMap.put(paramText,paramNumber);
            } else{
                variableMap.put(paramName,paramNumber);
            }
        });
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        // transferExpression fills resultMap with either successExpr or undefinedVal, and its
        // boolean result says which one.
        if (TargetExpressionUtil.transferExpression(functionText, variableMap, resultMap)) {
            return resultMap.get("successExpr");
        } else {
            // The message is added to the caller's errorMsg before the throw, because the caller
            // reads that builder when it wraps the exception.
            errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString(
                    "表达式中出现了未定义的变量或符号：“%s”，请检查。", "TargetApiServiceHelper_0", "hrmp-brm-business"),resultMap.get("undefinedVal")));
            throw new KDBizException("expression is error.");
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, adding one localized message.
     * isSingle turns on uniqueness checks against stored targets, leaving out the one with
     * targetId.
     */
    public static boolean validateTargetRequestMap(Map<String, Object> targetMap, StringBuilder errorMsg, boolean isSingle) {
        // 验证参数是否合规
        Long buId = (Long) targetMap.get("bu");
        Long targetId = (Long) targetMap.get("id");
        String name = (String) targetMap.get("name");
        String number = (String) targetMap.get("number");
        String bizAppId = (String) targetMap.get("bizapp");
        Long sceneId = (Long) targetMap.get("scene");
        String returnType = (String) targetMap.get("returntype");

        String targetType = (String) targetMap.get("targettypegroup");
        String conditions = (String) targetMap.get("conditions");
        String results = (String) targetMap.get("results");
        String elses = (String) targetMap.get("elses");
        String functionText = (String) targetMap.get("displayfunctiontext");
        // These fields are required for every target type; conditions and function text are
        // checked per type below.
        if (buId == null
                || HRStringUtils.isEmpty(number)
                || bizAppId == null
                || HRStringUtils.isEmpty(name)
                || sceneId == null
                || HRStringUtils.isEmpty(returnType)
                || HRStringUtils.isEmpty(targetType)) {
            errorMsg.append(ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
            return false;
        }
        // Condition targets need all three parts, and function targets need the formula text. Any
        // other type is rejected.
        if (HRStringUtils.equals(targetType, "condition")) {
            if (HRStringUtils.isEmpty(conditions)
                    || HRStringUtils.isEmpty(results)
                    || HRStringUtils.isEmpty(elses)) {
                errorMsg.append(ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
                return false;
            }
        } else if (HRStringUtils.equals(targetType, "function")) {
            if (HRStringUtils.isEmpty(functionText)) {
                errorMsg.append(ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
                return false;
            }
        } else {
            errorMsg.append(ResManager.loadKDString("指标类型不合法，请修改。", "TargetApiServiceHelper_2", "hrmp-brm-business"));
            return false;
        }
        // The whole number must use only letters, digits, underscore, hyphen and @#$%^&*[]. For
        // example "T_001" passes and "T 001" fails because of the space.
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) { // 编码需要符合字符要求
            errorMsg.append(ResManager.loadKDString("指标编码不合法，请修改。", "TargetApiServiceHelper_3", "hrmp-brm-business"));
            return false;
        }
        // Uniqueness is checked only for single requests; batch callers skip these lookups.
        if (isSingle) {
            TargetHelper helper = new TargetHelper();
            if (helper.existTargetNumber(targetId, number)) {
                errorMsg.append(ResManager.loadKDString("指标编码已存在。", "TargetApiServiceHelper_4", "hrmp-brm-business"));
                return false;
            }
            if (helper.existTargetName(targetId, name)) {
                errorMsg.append(ResManager.loadKDString("指标名称已存在。", "TargetApiServiceHelper_5", "hrmp-brm-business"));
                return false;
            }
        }
        // Status is checked last, after all the structural checks have passed.
        String status = (String) targetMap.get("status");
        // 判断状态是否合规
        if(!BrmService.checkStatus(status)) {
            errorMsg.append(ResManager.loadKDString("审核状态必填，且必须合法。", "TargetApiServiceHelper_6", "hrmp-brm-business"));
            return false;
        }
        return true;
    }

    /**
     * Returns true if any brm_targetref row still points at the target.
     */
    public static boolean isExistTargetRef(Long targetId) {
        // 查询是否存在关联的需解除的绑定关系
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        QFilter idFilter = new QFilter("target", "=", targetId);
        return targetRefHelper.isExists(idFilter);
    }

    public static DynamicObject[] queryTargetListById(List<Long> targetIds) {
        // 根据ID 查询指标信息
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        QFilter qFilter = new QFilter("id", "in", targetIds);
        // Only id, enable and name are loaded, so other fields on the returned objects are not
        // filled.
        return targetHelper.query("id,enable,name", new QFilter[]{qFilter});
    }

    /**
     * Only design records are removed and the count is returned; runtime records are deleted
     * separately by deleteRuntimeTargetByDesignId.
     */
    public static int deleteTargetListById(List<Long> designTargetIds) {
        // 删除指标设计
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        QFilter qFilter = new QFilter("id", "in", designTargetIds);
        return targetHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    public static DynamicObject queryRuntimeTargetByDesignId(Long designTargetId) {
        // 根据设计ID 查询对应的运行时配置
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        QFilter qFilter = new QFilter("ruledesignid", "=", designTargetId);
        // The fields read match those that generateRuntimeTargetDy sets on an existing runtime
        // record.
        return runtimeRuleHelper.queryOne("kbasekey, bizapp,scene,packagename,rulename, rulecontent, modifier, modifytime",
                new QFilter[]{qFilter});
    }

    public static int deleteRuntimeTargetByDesignId(List<Long> designTargetIds) {
        // 根据设计ID 删除对应的运行时配置
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        return runtimeRuleHelper.deleteByFilter(new QFilter[]{new QFilter("ruledesignid",
                "in", designTargetIds)});
    }

    /**
     * Only condition targets add parameters, parsed out of their conditions string; function
     * targets give an empty map.
     */
    public static Map<String, String> getTargetParamMap(Map<String, Object> targetMap) {
        Map<String, String> paramMap = new HashMap<>(10);
        if (HRStringUtils.equals("condition", (String) targetMap.get("targettypegroup"))) {
            InputParamUtil.getParamMap(paramMap,(String) targetMap.get("conditions"));
        }
        return paramMap;
    }

    /**
     * Parameters from every condition target in the list are merged into one map.
     */
    public static Map<String, String> getTargetParamMap(List<DynamicObject> conditionTarget) {
        Map<String, String> paramMap = new HashMap<>(10);
        for (DynamicObject targetDy : conditionTarget) {
            if (HRStringUtils.equals("condition", targetDy.getString("targettypegroup"))) {
                InputParamUtil.getParamMap(paramMap,targetDy.getString("conditions"));
            }
        }
        return paramMap;
    }

    public static void handleTargetParam(Map<String, Object> targetMap) {
        Map<String, String> paramMap = getTargetParamMap(targetMap);
        // With no parameters there is nothing to update, so the scene is left untouched.
        if (paramMap.isEmpty()) {
            return;
        }
        InputParamUtil.updateSceneParam(((Long) targetMap.get("scene")).longValue(),paramMap);
    }

    public static void handleTargetParam(List<DynamicObject> conditionTarget) {
        // The scene of the first list entry is used for all parameters, so the list is expected to
        // share one scene. A non-empty map means the list had entries, so get(0) does not fail.
        Map<String, String> paramMap = getTargetParamMap(conditionTarget);
        if (paramMap.isEmpty()) {
            return;
        }
        InputParamUtil.updateSceneParam(conditionTarget.get(0).getLong("scene.id"),paramMap);
    }
}

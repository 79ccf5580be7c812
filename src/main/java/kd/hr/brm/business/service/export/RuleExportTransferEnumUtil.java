/*
 * Rewrites enum, multi-enum and boolean values in decision table body entries into display text
 * before export, editing each entry's field maps in place. It first indexes param metadata by
 * number: input params plus their serialized children, and output params. For each entry, it then
 * maps every column id to a number through the header map and picks a replacement from that
 * param's "typeDetail".
 */
package kd.hr.brm.business.service.export;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 
 * @Description 枚举值转多语言工具类
 */
public class RuleExportTransferEnumUtil {

    /**
     * 枚举和布尔类型字段导出时，转换为显示值
     */
    public void transferEnumForDecisionTab(List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMap , List<Map<String, String>> inputParamList, List<Map<String, String>> outputParamList ) {
        // Collectors.toMap throws IllegalStateException when two top-level input params share a
        // number, so numbers must be unique.
        Map<String, Map<String, String>>  inputParamMap = inputParamList.stream()
                .collect(Collectors.toMap(param -> param.get("number"), param -> param));

        inputParamList.forEach(inputParam -> {
           if(inputParam.get("children")!=null){
               String children = inputParam.get("children");
               List<Map<String, String>> childrenList = SerializationUtils.fromJsonStringToList(children, Map.class);
               // Children are merged with putAll, so a child whose number matches an earlier entry
               // replaces it instead of throwing; only input params have their children expanded.
               inputParamMap.putAll(childrenList.stream()
                       .collect(Collectors.toMap(param -> param.get("number"), param -> param)));
           }

        });

        Map<String, Map<String, String>> outputParamMap = outputParamList.stream()
                .collect(Collectors.toMap(param -> param.get("number"), param -> param));
        Map<Long,String> conditionHeads = headMap.get("condition");
        Map<Long,String> resultHeads = headMap.get("result");

        for(DecisionTableBodyInfo bodyInfo:dataInfoList) {
            Map<String, Map<String, String>> conditionMap = bodyInfo.getConditionValue();
            Map<String, Map<String, String>> resultMap = bodyInfo.getResultValue();

            conditionMap.forEach((id, fieldMap) -> {
                // id转number
                String headNum = conditionHeads.get(Long.parseLong(id));
                replaceEnumValueForExport(inputParamMap, headNum, fieldMap);
            });
            resultMap.forEach((id, fieldMap) -> {
                // id转number
                String headNum = resultHeads.get(Long.parseLong(id));
                replaceEnumValueForExport(outputParamMap, headNum, fieldMap);
            });
        }
    }

    /**
     * 枚举值字段导出时替换为显示值，布尔字段替换为是/否
     */
    private void replaceEnumValueForExport(Map<String, Map<String, String>> headParamMap, String headNum, Map<String, String> fieldMap) {
        Map<String, String> paramMap = headParamMap.get(headNum);
        // Fields without metadata or with an empty value are left untouched.
        if(null != paramMap && !StringUtils.isEmpty(fieldMap.get("value"))){
            String typeDetail = paramMap.get("typeDetail");
            if (HRStringUtils.equals(typeDetail, "enum") || HRStringUtils.equals(typeDetail, "mul_enum")){
                // For both enum and multi-enum fields, the stored key is replaced by the
                // displayValue already carried in the field map.
                fieldMap.put("value",fieldMap.get("displayValue"));
            }else if(HRStringUtils.equals(typeDetail,"boolean")) {
                // Only the exact string "true" becomes the localized "yes" text; any other
                // non-empty value, including "TRUE", becomes "no".
                fieldMap.put("value","true".equals(fieldMap.get("value"))?
                        ResManager.loadKDString("是","RuleTestPlugin_0","hrmp-brm-formplugin")
                        :ResManager.loadKDString("否","RuleTestPlugin_1","hrmp-brm-formplugin")
                        );
            }
        }
    }
}

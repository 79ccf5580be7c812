/*
 * Turns the business-data codes typed into an imported decision table into record ids and names,
 * and turns enum display names into stored values. While sheet rows are parsed, handleBaseData
 * registers each cell's codes in a per-entity map, or in an admin-org set for minimum-org-first
 * and is_or_isSub conditions. queryBaseDataIds and queryAdminOrgs then look those codes up in
 * batches, write ids, names and structure numbers into the same objects, record misses in a
 * not-found map, and index hits in parsedBaseDataMap. transferNumToId finally rewrites each body cell from that index, so
 * collection must finish before the queries, and both before transferNumToId.
 */
package kd.hr.brm.business.service.impt;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.common.enums.EnumInfo;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.common.model.DecisionTabBaseData;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 决策表转换id
 */
public class DecisionTabImportUtil {

    /**
     * 组装表头
     */
    public static void transferHeadMapData(DecisionTableHeadInfo headInfo, Map<String, DecisionConditionParamInfo> conditionHeadMap, Map<String, DecisionParamInfo> resultHeadMap) {
        // Builds id-keyed lookups of the head's condition and result parameters and merges them
        // into the caller's maps. When two parameters share an id, the first in list order wins,
        // and putAll overwrites any entry the caller map already had under that id.
        List<DecisionConditionParamInfo> conditionHeads = headInfo.getConditionParams();
        List<DecisionParamInfo> resultHeads = headInfo.getResultParams();
        conditionHeadMap.putAll(conditionHeads.stream().collect(Collectors.toMap(param -> param.getId().toString(), head -> head, (k1, k2) -> k1)));
        resultHeadMap.putAll(resultHeads.stream().collect(Collectors.toMap(param -> param.getId().toString(), head -> head, (k1, k2) -> k1)));
    }

    /**
     * Only registers the comma-separated codes of one cell for later lookup and resolves nothing
     * itself. Empty cells, and parameters whose type is neither dynamic object nor base data, are
     * ignored.
     */
    public static void handleBaseData(DecisionParamInfo headInfo, String number, Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap, Set<DecisionTabBaseData> adminOrgSet) {
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        if (HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.DYNAMICOBJECT.getValue()) || HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.BASEDATA.getValue())) {
            RuleExportTransferIdUtil exportUtil = new RuleExportTransferIdUtil();
            String entityNum = exportUtil.getEntityNumForDecisionTab(headInfo.getNumber());
            // 选择本级和下级的字段来处理参数的基础资料
            if (headInfo instanceof DecisionConditionParamInfo) {
                // Minimum-org-first condition columns and those whose operator value is is_or_isSub
                // go to the shared admin-org set instead. They are resolved with structure numbers
                // by queryAdminOrgs, not by queryBaseDataIds.
                Map<String, String> opt = ((DecisionConditionParamInfo) headInfo).getOpt();
                if (((DecisionConditionParamInfo) headInfo).isMinOrgFirst() || HRStringUtils.equals(opt.get("value"), "is_or_isSub")) {
                    buildDecisionTabBaseData(entityNum, number, adminOrgSet);
                    return;
                }
            }
            // Reuses the entity's existing set or starts a concurrent one. putIfAbsent stores a
            // new set only the first time, so later cells add into that same set.
            Set<DecisionTabBaseData> baseDataSet = decisionTabBaseDataMap.getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
            buildDecisionTabBaseData(entityNum, number, baseDataSet);
            decisionTabBaseDataMap.putIfAbsent(entityNum, baseDataSet);
        }
    }

    /**
     * Splits the raw cell on commas and adds one entry per piece, still carrying any '|' suffix,
     * which the query methods strip later. For example "A|x,B|y" gives entries numbered "A|x" and
     * "B|y".
     */
    private static void buildDecisionTabBaseData(String entityNum, String number, Set<DecisionTabBaseData> baseDataSet) {
        String[] numbers = number.split(",");
        for (String num : numbers) {
            DecisionTabBaseData baseData = new DecisionTabBaseData();
            baseData.setEntityNum(entityNum);
            baseData.setNumber(num);
            baseDataSet.add(baseData);
        }
    }

    public static void queryAdminOrgs(Set<DecisionTabBaseData> adminOrgSet, Map<String, DecisionTabBaseData> parsedBaseDataMap, Map<String, Set<String>> notFoundIdNumberMap) {
        // Cuts each code at its first '|' in place, so the entry's number becomes the bare code
        // used for matching below. The cut happens before the filter, so codes already resolved
        // are trimmed too.
        Set<String> numbers = adminOrgSet.stream().map(baseData -> {
            String number = baseData.getNumber();
            if (HRStringUtils.isNotEmpty(number) && number.contains("|")) {
                number = number.substring(0, number.indexOf("|"));
                baseData.setNumber(number);
            }
            return number;
        }).filter(num -> !parsedBaseDataMap.containsKey(String.join(" ", "haos_adminorghr", "is_or_isSub", num))).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObjectCollection adminOrgCol = helper.queryOriginalCollection("id, structnumber, number, name", new QFilter[]{new QFilter("number", "in", numbers), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        // Every queried code without a matching row is added to the not-found set under
        // haos_adminorghr, which accumulates across calls.
        Set<String> notFoundEntityNums = notFoundIdNumberMap.getOrDefault("haos_adminorghr", Collections.newSetFromMap(new ConcurrentHashMap<>()));
        Set<String> foundEntityNums = adminOrgCol.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        notFoundEntityNums.addAll(numbers.stream().filter(num -> !foundEntityNums.contains(num)).collect(Collectors.toSet()));
        if (notFoundEntityNums.size() > 0) {
            Set<String> defaultSet = notFoundIdNumberMap.getOrDefault("haos_adminorghr", Collections.newSetFromMap(new ConcurrentHashMap<>()));
            defaultSet.addAll(notFoundEntityNums);
            notFoundIdNumberMap.put("haos_adminorghr", defaultSet);
        }

        adminOrgCol.forEach(dy -> {
            String id = dy.getString("id");
            String name = dy.getString("name");
            String number = dy.getString("number");
            String structureNumber = dy.getString("structnumber");
            // Copies id, name and structure number into every entry with that code, so the same
            // code typed in several cells is filled everywhere.
            adminOrgSet.stream().filter(data -> HRStringUtils.equals(data.getNumber(), number)).forEach(data -> {
                data.setId(id);
                data.setName(name);
                data.setStructNumber(structureNumber);
            });
        });

        // Only entries that received an id are indexed, under "haos_adminorghr is_or_isSub
        // <code>". transferBaseDataField rebuilds this key to find them.
        adminOrgSet.stream().filter(data -> HRStringUtils.isNotEmpty(data.getId())).forEach(data -> {
            parsedBaseDataMap.put(String.join(" ", "haos_adminorghr", "is_or_isSub", data.getNumber()), data);
        });
    }

    /**
     * Runs the same lookup per entity for plain base-data codes, with trimming, skipping of
     * indexed codes and not-found recording as in queryAdminOrgs, but keying hits as "<entity>
     * <code>".
     */
    public static void queryBaseDataIds(Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap, Map<String, DecisionTabBaseData> parsedBaseDataMap, Map<String, Set<String>> notFoundIdNumberMap) {
        decisionTabBaseDataMap.forEach((entityNum, baseDataSet) -> {
            Set<String> numbers = baseDataSet.stream().map(baseData -> {
                String number = baseData.getNumber();
                if (HRStringUtils.isNotEmpty(number) && number.contains("|")) {
                    number = number.substring(0, number.indexOf("|"));
                    baseData.setNumber(number);
                }
                return number;
            }).filter(num -> !parsedBaseDataMap.containsKey(String.join(" ", entityNum, num))).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("number", "in", numbers);


            // Entities whose inheritance type is not the common template are matched on current
            // versions only. Common-template entities are queried by code alone.
            String type = HisModelController.getInstance().entityInhRelation(entityNum);
            if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(type)) {
                qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
            DynamicObjectCollection baseDataCol = helper.queryOriginalCollection("id, number, name", new QFilter[]{qFilter});
            Set<String> notFoundEntityNums = notFoundIdNumberMap.getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
            Set<String> foundEntityNums = baseDataCol.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
            notFoundEntityNums.addAll(numbers.stream().filter(num -> !foundEntityNums.contains(num)).collect(Collectors.toSet()));
            if (!notFoundEntityNums.isEmpty()) {
                Set<String> defaultSet = notFoundIdNumberMap.getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
                defaultSet.addAll(notFoundEntityNums);
                notFoundIdNumberMap.put(entityNum, defaultSet);
            }
            baseDataCol.forEach(dy -> {
                String id = dy.getString("id");
                String name = dy.getString("name");
                String number = dy.getString("number");
                baseDataSet.stream().filter(dto -> HRStringUtils.equals(dto.getNumber(), number)).forEach(dto -> {
                    dto.setId(id);
                    dto.setName(name);
                });
            });
        });
        // Indexing runs only after every entity has been queried, and stores only entries that got
        // an id.
        decisionTabBaseDataMap.forEach((entityNum, baseDataSet) -> {
            baseDataSet.stream().filter(data -> HRStringUtils.isNotEmpty(data.getId())).forEach(data -> {
                parsedBaseDataMap.put(String.join(" ", entityNum, data.getNumber()), data);
            });
        });

    }

    /**
     * Rewrites every body row in place from the index. With an empty index, rows keep their raw
     * values.
     */
    public static void transferNumToId(DecisionTableInfo decisionTableInfo, Map<String, DecisionTabBaseData> parsedBaseDataMap) {
        if (parsedBaseDataMap.size() == 0) {
            return;
        }
        DecisionTableHeadInfo tableHeadInfo = decisionTableInfo.getTableHead();
        List<DecisionTableBodyInfo> tableBodyInfoList = decisionTableInfo.getTableBody();
        // 转换数据
        tableBodyInfoList.forEach(tableBodyInfo -> {
            Map<String, Map<String, String>> conditionMap = tableBodyInfo.getConditionValue();
            Map<String, Map<String, String>> resultMap = tableBodyInfo.getResultValue();
            // The head lookups are rebuilt for each row. Their keys are parameter ids as strings,
            // matching the keys parseRowData puts into the row maps.
            Map<String, DecisionParamInfo> conditionHeadMap = tableHeadInfo.getConditionParams().stream().collect(Collectors.toMap(head -> head.getId().toString(), head -> head, (k1, k2) -> k1));
            Map<String, DecisionParamInfo> resultHeadMap = tableHeadInfo.getResultParams().stream().collect(Collectors.toMap(head -> head.getId().toString(), head -> head, (k1, k2) -> k1));
            transferBaseDataField(conditionMap, parsedBaseDataMap, conditionHeadMap);
            transferBaseDataField(resultMap, parsedBaseDataMap, resultHeadMap);
        });
    }

    /**
     * For each base-data cell, maps its codes to ids and names in typed order, keeping count and
     * positions. Example: value "A|x,B|y" where only A resolves to id 1 and name N1 gives value
     * "1,null" and displayValue "N1,null".
     */
    private static void transferBaseDataField(Map<String, Map<String, String>> map, Map<String, DecisionTabBaseData> baseDataMap, Map<String, DecisionParamInfo> headMap) {
        RuleExportTransferIdUtil util = new RuleExportTransferIdUtil();
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            String headId = entry.getKey();
            Map<String, String> fieldInfo = entry.getValue();
            String type = fieldInfo.get("type");
            String value = fieldInfo.get("value");
            String opt = fieldInfo.get("opt");
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            // The cell's key is looked up among the head's parameters, whose number decides the
            // entity to search.
            DecisionParamInfo headInfo = headMap.get(headId);
            if (HRStringUtils.equals(type, ParamTypeEnum.DYNAMICOBJECT.getValue()) || HRStringUtils.equals(type, ParamTypeEnum.BASEDATA.getValue())) {
                boolean minOrgFirst = false;
                if (headInfo instanceof DecisionConditionParamInfo) {
                    minOrgFirst = ((DecisionConditionParamInfo) headInfo).isMinOrgFirst();
                }
                String entityNum = util.getEntityNumForDecisionTab(headInfo.getNumber());
                List<String> nums = transferBaseDataValue(value);
                StringBuilder idSb = new StringBuilder();
                StringBuilder nameSb = new StringBuilder();
                StringBuilder structNumberSb = new StringBuilder();
                for (String num : nums) {
                    DecisionTabBaseData baseDataInfo;
                    // Minimum-org-first conditions and is_or_isSub cells use the admin-org key and
                    // also collect structure numbers. A missing one is written as "null" so
                    // positions still line up with ids and names.
                    if (minOrgFirst || "is_or_isSub".equals(opt)) {
                        baseDataInfo = baseDataMap.get(String.join(" ", entityNum, "is_or_isSub", num));
                        structNumberSb.append(baseDataInfo != null ? baseDataInfo.getStructNumber() : "null").append(',');
                    } else {
                        baseDataInfo = baseDataMap.get(String.join(" ", entityNum, num));
                    }
                    if (baseDataInfo != null) {
                        idSb.append(baseDataInfo.getId()).append(',');
                        nameSb.append(baseDataInfo.getName()).append(',');
                    } else {
                        idSb.append("null").append(',');
                        nameSb.append("null").append(',');
                    }
                }
                //删除结尾的",",获取id字符串，name字符串
                String idStr = idSb.substring(0, idSb.length() - 1);
                String nameStr = nameSb.substring(0, nameSb.length() - 1);
                // In the structure-number case, value and objectNumber both hold the structure
                // numbers and objectId holds the ids. Otherwise value holds the ids.
                if (minOrgFirst || "is_or_isSub".equals(opt)) {
                    //删除结尾的",",获取structNumber字符串
                    String structNumberStr = structNumberSb.substring(0, structNumberSb.length() - 1);
                    fieldInfo.put("displayValue", nameStr);
                    fieldInfo.put("value", structNumberStr);
                    fieldInfo.put("objectId", idStr);
                    fieldInfo.put("objectNumber", structNumberStr);
                } else {
                    fieldInfo.put("displayValue", nameStr);
                    fieldInfo.put("value", idStr);
                }

            }
        }
    }

    /**
     * Keeps the part of each comma-separated piece before its first '|'; e.g. "A|x,B|y" gives [A,
     * B]. A piece without '|' is kept whole, as the query methods keep it.
     */
    private static List<String> transferBaseDataValue(String value) {
        List<String> valueList = Lists.newArrayListWithCapacity(16);
        if (!value.contains(",")) {
            valueList.add(value.contains("|") ? value.substring(0, value.indexOf('|')) : value);
            return valueList;
        }
        String[] values = value.split(",");
        for (String val : values) {
            valueList.add(val.contains("|") ? val.substring(0, val.indexOf('|')) : val);
        }
        return valueList;
    }

    /**
     * 处理枚举
     */
    public static void handleEnum(String data, String value, Map<String, String> fieldMap) {
        // Replaces the cell's value with the stored enum values of the names typed in it. When the
        // parameter has no enum data, the raw text stays.
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        try {
            List<EnumInfo> enumInfos = SerializationUtils.fromJsonStringToList(data, EnumInfo.class);
            // Keys are the localized enum names as shown in the sheet. Duplicate names make toMap
            // throw, and since the catch swallows any exception, the raw value stays.
            Map<String, String> enumMap = enumInfos.stream().collect(Collectors.toMap(
                    enumInfo -> enumInfo.getName().getLocaleValue(), EnumInfo::getValue));
            List<String> realValues = new ArrayList<>(enumMap.size());
            // Names not found are dropped. Example: with Male→1 and Female→2, the cell
            // "Male,Other" stores "1".
            for (String enumValue : value.split(",")) {
                if (null != enumMap.get(enumValue)) {
                    realValues.add(enumMap.get(enumValue));
                }
            }
            fieldMap.put("value", Joiner.on(",").join(realValues));
        } catch (Exception ignored) {
        }
    }

}

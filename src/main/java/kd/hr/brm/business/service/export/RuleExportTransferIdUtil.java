/*
 * Prepares base-data cells of decision-table rows for export: the stored record ids are replaced
 * by the records' numbers, so the export writes "number|name" pairs that the import can look up
 * again. The entity of a column is the segment before the last of its parameter number.
 */
package kd.hr.brm.business.service.export;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description id转编码工具类
 */
public class RuleExportTransferIdUtil {

    /**
     * 参数编码取基础资料实体，如 emp.hrpi_employee.id 得 hrpi_employee，
     * emp.hrpi_employee.adminorg.haos_adminorghr.id 得 haos_adminorghr
     */
    public String getEntityNumForDecisionTab(String paramNumber) {
        String[] segments = paramNumber.split("\\.");
        return segments[segments.length - 2];
    }

    /**
     * 基础资料字段的 id 转为编码，按原顺序以逗号连接；查不到的 id 原样保留
     */
    public void transferIdToNumberForDecisionTab(List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMap) {
        for (DecisionTableBodyInfo bodyInfo : dataInfoList) {
            transferIdToNumber(bodyInfo.getConditionValue(), headMap.get("condition"));
            transferIdToNumber(bodyInfo.getResultValue(), headMap.get("result"));
        }
    }

    private void transferIdToNumber(Map<String, Map<String, String>> cellMap, Map<Long, String> heads) {
        cellMap.forEach((headId, fieldMap) -> {
            String type = fieldMap.get("type");
            if (!ParamTypeEnum.DYNAMICOBJECT.getValue().equals(type) && !ParamTypeEnum.BASEDATA.getValue().equals(type)) {
                return;
            }
            // Structure-number cells keep their ids in objectId.
            String ids = HRStringUtils.isNotEmpty(fieldMap.get("objectId")) ? fieldMap.get("objectId") : fieldMap.get("value");
            if (HRStringUtils.isEmpty(ids)) {
                return;
            }
            List<Long> idList = Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());
            HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumForDecisionTab(heads.get(Long.parseLong(headId))));
            Map<Long, String> numbers = Arrays.stream(helper.query("number", new QFilter[]{new QFilter("id", "in", idList)}))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number")));
            fieldMap.put("value", idList.stream().map(id -> numbers.getOrDefault(id, String.valueOf(id))).collect(Collectors.joining(",")));
        });
    }
}

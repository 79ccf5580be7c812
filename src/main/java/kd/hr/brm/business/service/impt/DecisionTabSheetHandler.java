/*
 * Streams the rows of a decision-table sheet into the import queue. The first row carries the
 * prepared table head, and each later row without a logged error becomes a DecisionTableBodyInfo.
 * While a row is built, every cell goes through DecisionTabImportUtil's enum conversion and
 * base-data collection, which fills the map and set shared with the caller for later batch lookup.
 * Rows are offered to this file's queue with a bounded wait, and progress is reported about every
 * 500 rows.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.brm.common.model.DecisionTabBaseData;

import org.xml.sax.SAXException;

/**
 * @description: SheetHandler
 */
public class DecisionTabSheetHandler extends SheetHandler {

    /**
     * Import context that supplies this file's logger and data queue and receives progress
     * reports.
     */
    private final ImportContext conf;

    private final String url;

    private final ImportLogger importLogger;

    /**
     * Queue shared with whatever consumes the parsed rows. Each entry wraps a JSON object with
     * data and rownum.
     */
    private final LinkedBlockingQueue<ImportBillData> dataQueue;

    /**
     * 定义决策表表头
     */
    private final DecisionTableHeadInfo tableHeadInfo;

    /**
     * End index of the bill last reported as progress; 0 means nothing has been reported yet.
     */
    private int lastStartRowNum = 0;

    /**
     * Shared with the caller: codes collected per entity, for later lookup by queryBaseDataIds.
     */
    private final Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap;

    /**
     * Shared with the caller: admin-org codes from minimum-org-first and is_or_isSub conditions,
     * for queryAdminOrgs.
     */
    private final Set<DecisionTabBaseData> adminOrgSet;

    public DecisionTabSheetHandler(ImportContext conf, String path,
                                   Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap,
                                   Set<DecisionTabBaseData> adminOrgSet, DecisionTableHeadInfo tableHeadInfo) {
        this.conf = conf;
        this.url = path;
        // Logger and queue are fetched once by file path, so every row uses the same ones.
        this.importLogger = this.conf.getLogger(url);
        this.dataQueue = this.conf.getDataQueue(url);
        this.decisionTabBaseDataMap = decisionTabBaseDataMap;
        this.adminOrgSet = adminOrgSet;
        this.tableHeadInfo = tableHeadInfo;
    }

    @Override
    public void handleRow(ParsedRow row) {
        //Excel中的行号
        int currRowNum = row.getRowNum();
        importLogger.setRowIndex(currRowNum);
        // Row 1 is the header row. Instead of its cells, the prepared table head is queued, and
        // the total restarts at 0 so only body rows are counted.
        if (currRowNum == 1) {
            JSONObject rowObj = new JSONObject();
            rowObj.put("data", tableHeadInfo);
            rowObj.put("rownum", currRowNum);
            // Start index is the row number and end index the next one, so each bill covers
            // exactly one row.
            addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            importLogger.setTotal(0);
        } else if (currRowNum > 1 && !hasErrorLine(row)) {
            JSONObject rowObj = new JSONObject();
            //进行转换转换为 DecisionTableBodyInfo
            DecisionTableBodyInfo dataInfo = parseRowData(row);
            rowObj.put("data", dataInfo);
            rowObj.put("rownum", currRowNum);
            addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            importLogger.setTotal(importLogger.getTotal() + 1);
        }
    }

    /**
     * 处理单行数据
     */
    private DecisionTableBodyInfo parseRowData(ParsedRow row) {
        // Cells are read by position: the first columns belong to condition parameters in head
        // order and the rest to result parameters, so the sheet's column order must match the
        // head.
        DecisionTableBodyInfo dataInfo = new DecisionTableBodyInfo();
        // 按照行的顺序放入列值
        Map<String, Map<String, String>> conditionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, Map<String, String>> resultMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 获得决策参数、表达式参数
        List<DecisionConditionParamInfo> headConditionList = tableHeadInfo.getConditionParams();
        List<DecisionParamInfo> headResultList = tableHeadInfo.getResultParams();
        // 处理决策参数
        int conditionIdx;
        for (conditionIdx = 0; conditionIdx < headConditionList.size(); conditionIdx++) {
            String data = (String) row.getData().get(conditionIdx);
            //判断值是否是空
            if (null == data) {
                // Missing cells become empty strings, which the enum and base-data steps treat as
                // empty.
                data = "";
            }
            DecisionConditionParamInfo conditionHeadInfo = headConditionList.get(conditionIdx);
            Map<String, String> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
            fieldMap.put("displayCondition", String.format("%s【%s】", conditionHeadInfo.getName(), conditionHeadInfo.getOpt().get("name")));
            fieldMap.put("displayValue", data);
            fieldMap.put("value", data);
            fieldMap.put("type", conditionHeadInfo.getType());
            fieldMap.put("opt", conditionHeadInfo.getOpt().get("value"));
            fieldMap.put("dateFormat", conditionHeadInfo.getDateFormat());
            // objectId and objectNumber start empty and are filled later by transferNumToId, only
            // for structure-number lookups.
            fieldMap.put("objectId", "");
            fieldMap.put("objectNumber", "");
            fieldMap.put("isMinOrgFirst", conditionHeadInfo.isMinOrgFirst() + "");

            // 处理枚举
            DecisionTabImportUtil.handleEnum(conditionHeadInfo.getData(), data, fieldMap);
            // 处理基础资料
            DecisionTabImportUtil.handleBaseData(conditionHeadInfo, data, decisionTabBaseDataMap, adminOrgSet);

            // Keyed by parameter id string so transferNumToId can find the head; the linked map
            // keeps column order.
            conditionMap.put(conditionHeadInfo.getId().toString(), fieldMap);
        }
        // 处理计算参数
        for (int i = 0; i < headResultList.size(); i++) {
            // conditionIdx now equals the number of condition columns, so result columns follow
            // them directly.
            String data = (String) row.getData().get(conditionIdx + i);
            if (null == data) {
                data = "";
            }
            DecisionParamInfo resultHeadInfo = headResultList.get(i);
            Map<String, String> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
            fieldMap.put("displayCondition", resultHeadInfo.getName());
            fieldMap.put("displayValue", data);
            fieldMap.put("value", data);
            fieldMap.put("type", resultHeadInfo.getType());
            fieldMap.put("dateFormat", resultHeadInfo.getDateFormat());

            // 处理枚举
            DecisionTabImportUtil.handleEnum(resultHeadInfo.getData(), data, fieldMap);
            // 处理基础资料
            DecisionTabImportUtil.handleBaseData(resultHeadInfo, data, decisionTabBaseDataMap, adminOrgSet);
            resultMap.put(resultHeadInfo.getId().toString(), fieldMap);
        }
        dataInfo.setConditionValue(conditionMap);
        dataInfo.setResultValue(resultMap);
        return dataInfo;
    }

    /**
     * 有错误的行
     */
    private boolean hasErrorLine(ParsedRow row) {
        // A row counts as erroneous when its number is a key in the logger's cache of logged
        // messages.
        Set<Integer> errorExcelLineSet = importLogger.getLogCache().keySet();
        return !CollectionUtils.isEmpty(errorExcelLineSet) && errorExcelLineSet.contains(row.getRowNum());
    }

    private void addBillData(ImportBillData billData) {
        try {
            // Waits up to 30 minutes for queue space and throws on timeout. That error, or any
            // other failure such as interruption, is rethrown wrapped with error code 500.
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常。", "DecisionTabSheetHandler_0", "hrmp-brm-business"));
            }
        } catch (Throwable e) {
            throw new KDBizException(e,
                    new ErrorCode("500", ResManager.loadKDString("解析线程异常。", "DecisionTabSheetHandler_1", "hrmp-brm-business")));
        }
        // Progress is reported for the first bill, then whenever the end index has moved 500 or
        // more past the last report. Example: the first bill ends at 2, so the next report comes
        // at end index 502.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 500) {
            conf.feedbackProgress(0, conf.getLogger(url), null);
            lastStartRowNum = billData.getEndIndex();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Once the whole sheet is read, raises the handler's interrupt flag through setInterrupt.
        setInterrupt(true);
    }
}

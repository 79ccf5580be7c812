/*
 * Builds an Excel export of a decision table as a scheduled task and also produces a blank import
 * template. The task reads the scene id and the serialized head and body from the task parameters.
 * It writes a header whose columns are all condition params followed by all result params. It then
 * rewrites the body values through the id and enum transfer utilities, writes one row per body
 * entry, uploads the workbook and feeds back the resulting URL. The map returned by fillHeadData
 * holds "condition" and "result" keys, each mapping param id to number in column order. That map
 * is the shared state that fixes column order for the transfer utilities and for fillTableData, so
 * it must be built before any data is written.
 */
package kd.hr.brm.business.service.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** 
 *@Description 决策表导出
 */
public class DecisionTableExportService extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(DecisionTableExportService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The task parameter "sceneId" must be a decimal string; Long.parseLong throws
        // NumberFormatException for a missing or non-numeric value, which stops the export before
        // any workbook is built.
        Long sceneId = Long.parseLong((String)map.get("sceneId"));
        // 获取输入参数和输出参数的元数据
        List<Map<String, String>> inputParamList = ParamsUtil.getInputParamData(sceneId);
        List<Map<String, String>> outputParamList = ParamsUtil.getOutputParamData(sceneId);
        // 生成excel
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();
        XSSFSheet sheet = RuleExportUtil.addSheet(workbook, ResManager.loadKDString("决策表","DecisionTableExportService_0","hrmp-brm-business"));
        // 获取决策表信息
        String decisionTabHeadInfoStr = (String) map.get("decisionTabHeadInfo");
        // fillHeadData calls size() on both param lists of this head, so the serialized head must
        // carry a condition list and a result list, even if empty.
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(decisionTabHeadInfoStr, DecisionTableHeadInfo.class);
        // 构建导出表头
        Map<String,Map<Long,String>> headMap = fillHeadData(workbook,sheet,headInfo.getConditionParams(),headInfo.getResultParams());
        // 获取决策表数据
        String decisionTabDataInfoStr = (String)map.get("decisionTabDataInfo");
        // 按表头导出excel数据
        if (HRStringUtils.isNotEmpty(decisionTabDataInfoStr)){
            List<DecisionTableBodyInfo> dataInfoList = SerializationUtils.fromJsonStringToList(decisionTabDataInfoStr, DecisionTableBodyInfo.class);
            // id转number
            RuleExportTransferIdUtil util = new RuleExportTransferIdUtil();
            // Order matters here: both transfer steps edit the body entries' field maps in place,
            // and fillTableData only reads them afterwards, so it sees numbers and display texts
            // rather than raw ids and enum keys.
            util.transferIdToNumberForDecisionTab(dataInfoList,headMap);
            // 枚举值转多语言
            RuleExportTransferEnumUtil enumUtil = new RuleExportTransferEnumUtil();
            enumUtil.transferEnumForDecisionTab(dataInfoList,headMap,inputParamList,outputParamList);
            // 填充导出数据
            fillTableData(sheet,dataInfoList,headMap);
        }
        // 生成导出文件
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("决策表导出-%s","DecisionTableExportService_1","hrmp-brm-business"),
                HRDateTimeUtils.format(new Date()));
        // If the upload throws IOException, the error is logged with its cause and the empty string
        // is fed back as exportUrl, so the caller gets no exception and must treat an empty URL as
        // failure.
        String exportUrl = "";
        try {
            exportUrl = RuleExportUtil.getExportExcelUrl(fileName,workbook);
        } catch (IOException e) {
            LOGGER.error("decisionTable export error.", e);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("exportUrl", exportUrl);
        LOGGER.info("decisionTable export exportUrl:{}", exportUrl);
        // 返回导出地址
        feedbackCustomdata(result);
    }

    /**
     * 获取导入模版的Url
     */
    public String getTemplateURL(List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) throws IOException {
        // 生成excel
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();
        XSSFSheet sheet = RuleExportUtil.addSheet(workbook, ResManager.loadKDString("决策表","DecisionTableExportService_0","hrmp-brm-business"));
        Map<String,Map<Long,String>> headMap = fillHeadData(workbook,sheet,conditionParams,resultParams);
        // 生成模板文件
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("决策表导入模板-%s","DecisionTableExportService_2","hrmp-brm-business"),
                HRDateTimeUtils.format(new Date()));
        // No data rows are written for a template, so column widths are trimmed here over every
        // header column; in execute this happens only inside fillTableData, that is, only when
        // body data is present.
        RuleExportUtil.trimCellWidth(sheet,headMap.get("condition").size()+headMap.get("result").size());
        return RuleExportUtil.getExportExcelUrl(fileName,workbook);
    }

    /**
     * Column i gets a default style from its param type: condition params take indexes 0 to c-1
     * and result params take c to c+r-1. For example, with 2 conditions and 3 results, cellNum is
     * 5 and the second loop runs i=2..4, reading resultParams at 0..2.
     */
    private Map<String, Map<Long, String>> fillHeadData(XSSFWorkbook workbook, XSSFSheet sheet, List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) {
        // 记录决策表表头信息
        Map<Long,String> conditionHeadIds = new LinkedHashMap<>(16);
        Map<Long,String> resultHeadIds  = new LinkedHashMap<>(16);
        // 设置列总数
        int cellNum = conditionParams.size() + resultParams.size();
        for(int i=0;i<conditionParams.size();i++){
            DecisionConditionParamInfo decisionConditionParamInfo = conditionParams.get(i);
            String type = decisionConditionParamInfo.getType();
            sheet.setDefaultColumnStyle(i,createRowCell(type, workbook));
        }
        for(int i=conditionParams.size();i<cellNum;i++){
            DecisionParamInfo decisionParamInfo = resultParams.get(i - conditionParams.size());
            String  type = decisionParamInfo.getType();
            sheet.setDefaultColumnStyle(i,createRowCell(type, workbook));
        }
        // 创建表头
        RuleExportUtil.createDecisionTableHead(workbook, sheet,conditionParams.size(),resultParams.size());
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);
        Map<HRExportHeadObject,Boolean> isOrgMap = Maps.newHashMapWithExpectedSize(16);
        // 组装表头信息
        conditionParams.forEach(conditionParam -> {
             String fieldName = HRStringUtils.isNotEmpty(conditionParam.getDisplayName()) ? conditionParam.getDisplayName() : conditionParam.getName();

             // A condition column title is the display name, or the name when the display name is
             // empty, followed by the operator's "name" entry in 【】. For example, name "age" with
             // operator name "equals" gives "age【equals】"; a missing "name" entry prints as
             // "null".
             String colName = String.format("%s【%s】", fieldName, conditionParam.getOpt().get("name"));
             HRExportHeadObject hrExportHeadObject = new HRExportHeadObject(colName, colName);
             headObjectList.add(hrExportHeadObject);
             // The min-org-first flag is kept per condition header object and passed to the header
             // builder together with the condition count; result columns get no entry.
             isOrgMap.put(hrExportHeadObject,conditionParam.isMinOrgFirst());

             // The LinkedHashMap keeps insertion order, so iterating it reproduces the column
             // order. A repeated param id keeps one entry in its first position, leaving the map
             // with fewer entries than the header has columns.
             conditionHeadIds.put(conditionParam.getId(),conditionParam.getNumber());
        });

        resultParams.forEach(resultParam -> {
            String fieldName = HRStringUtils.isNotEmpty(resultParam.getDisplayName()) ? resultParam.getDisplayName() : resultParam.getName();
            headObjectList.add(new HRExportHeadObject(fieldName,fieldName));

            resultHeadIds.put(resultParam.getId(),resultParam.getNumber());
        });
        // 创建表头
        RuleExportUtil.createHeadColumnForDecisionTable(workbook,sheet,headObjectList,1,conditionParams.size(),isOrgMap);
        Map<String,Map<Long,String>> headMap = Maps.newHashMapWithExpectedSize(16);
        headMap.put("condition",conditionHeadIds);
        headMap.put("result",resultHeadIds);
        return headMap;
    }

    /**
     * A new style is created for each call. Date params get the "yyyy-MM-dd" format, and every
     * other type gets the text format "@", so Excel keeps entered values such as codes with
     * leading zeros as typed.
     */
    private XSSFCellStyle createRowCell(String type,XSSFWorkbook workbook){
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFDataFormat dataFormat = workbook.createDataFormat();
        if(HRStringUtils.equals(type, ParamTypeEnum.DATE.getValue())){
            cellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd"));
        }else{
            cellStyle.setDataFormat(dataFormat.getFormat("@"));
        }
        return cellStyle;
    }

    /**
     * Data rows start at index 2, below the header rows. Each body entry's maps are keyed by param
     * id as a string, and cells follow the header maps' order. For example, with conditions {11,
     * 12} and results {21}, cell 0 comes from conditionMap "11", cell 1 from "12" and cell 2 from
     * resultMap "21". Every entry must hold a value for every header id, since a missing key
     * passes null to fillCellData.
     */
    private void fillTableData(XSSFSheet sheet,List<DecisionTableBodyInfo> dataInfoList,Map<String,Map<Long,String>> headMap){
        Map<Long,String> conditionHeads = headMap.get("condition");
        Map<Long,String> resultHeads = headMap.get("result");

        for(int i=0;i<dataInfoList.size();i++){
            XSSFRow row = sheet.createRow(i+2);
            Map<String, Map<String, String>> conditionMap = dataInfoList.get(i).getConditionValue();
            Map<String, Map<String, String>> resultMap = dataInfoList.get(i).getResultValue();

            // 填充输入参数数据
            Set<Map.Entry<Long, String>> conditionMapEntrySet = conditionHeads.entrySet();
            int index = 0;
            for(Map.Entry<Long, String> conditionMapEntry:conditionMapEntrySet){
                Map<String,String> fieldMap = conditionMap.get(conditionMapEntry.getKey().toString());
                XSSFCell conditionCell = row.createCell(index++);
                fillCellData(conditionCell,fieldMap);
            }

            // 填充输出参数数据
            index = conditionHeads.size();
            Set<Map.Entry<Long, String>> resultMapEntrySet = resultHeads.entrySet();
            for(Map.Entry<Long, String> resultMapEntry:resultMapEntrySet){
                Map<String,String> fieldMap = resultMap.get(resultMapEntry.getKey().toString());
                XSSFCell resultCell = row.createCell(index++);
                fillCellData(resultCell,fieldMap);
            }
        }
        // 自适应列宽
        RuleExportUtil.trimCellWidth(sheet,conditionHeads.size()+resultHeads.size());
    }

    /**
     * Dynamic-object and basedata values become "number|name" pairs; all other types are written
     * as their raw value. Every cell is written as a string and gets its own newly created style,
     * date or text, chosen from the field's "type".
     */
    private void fillCellData(XSSFCell cell,Map<String,String> fieldMap){
        String cellValue = "";
        // 基础资料类型的单据要填充成number+name的格式
        if(ParamTypeEnum.DYNAMICOBJECT.getValue().equals(fieldMap.get("type")) || ParamTypeEnum.BASEDATA.getValue().equals(fieldMap.get("type")) )
            cellValue = transferBaseDataValue(fieldMap.get("value"),fieldMap.get("displayValue"));
        else
            cellValue = fieldMap.get("value");
        cell.setCellValue(cellValue);
        cell.setCellType(CellType.STRING);
        XSSFWorkbook workbook = cell.getSheet().getWorkbook();
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFDataFormat dataFormat = workbook.createDataFormat();
        // 处理日期类型
        if(ParamTypeEnum.DATE.getValue().equals(fieldMap.get("type"))){
            cellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd"));
        }else{
            cellStyle.setDataFormat(dataFormat.getFormat("@"));
        }
        cell.setCellStyle(cellStyle);
    }

    /**
     * Pairs each comma-separated number with the name at the same position in displayValue. For
     * example, "A01,A02" with "Alice,Bob" gives "A01|Alice,A02|Bob", a single "A01" with "Alice"
     * gives "A01|Alice", and an empty value gives "". displayValue must split into at least as
     * many parts as value.
     */
    private String transferBaseDataValue(String value,String displayValue){
        if (HRStringUtils.isEmpty(value)){
            return "";
        }
        if(!value.contains(",")){
            return value+"|"+displayValue;
        }else{
            StringBuilder sb = new StringBuilder();
            String[] numbers = value.split(",");
            String[] names = displayValue.split(",");
            for(int i=0;i< numbers.length;i++){
                sb.append(numbers[i]).append('|').append(names[i]).append(',');
            }
            // Drops the trailing comma appended after the last pair.
            return sb.substring(0,sb.length()-1);
        }
    }

}

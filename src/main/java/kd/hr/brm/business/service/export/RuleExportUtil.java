/*
 * Builds .xlsx exports for rule data with Apache POI and publishes them as download links. Callers
 * create a workbook and sheet, write a two-row header (a merged condition/result band in row 0,
 * then field captions in the next row), and fill data rows from the third row on. They then pass
 * the workbook to getExportExcelUrl, which serialises it and returns a one-time attachment URL.
 * The header helpers create a new cell style for every cell they write, and content cells get no
 * style at all.
 */
package kd.hr.brm.business.service.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description :导出Excel帮助类
 */
public class RuleExportUtil {

    private static final String EXCEL_SUFFIX = ".xlsx";
    /**
     * Column widths are measured in 1/256 of a character width, so this caps a column at 100
     * characters (25600 units).
     */
    private static final int MAX_WIDTH = 100 * 256; // excel 最大列宽

    /**
     * 生成工作簿
     *
     * @return XSSFWorkbook
     */
    public static XSSFWorkbook generateWorkBook() {
        return new XSSFWorkbook();
    }

    /**
     * 增加sheet
     *
     * @param workbook
     *            工作簿
     * @param sheetName
     *            sheet名称
     * @return XSSFSheet
     */
    public static XSSFSheet addSheet(XSSFWorkbook workbook, String sheetName) {
        return workbook.createSheet(sheetName);
    }

    /**
     * Serialises the whole workbook into memory, stores the bytes in the common temporary file
     * cache under fileName plus ".xlsx" with a timeout of 10000, and returns a custom attachment
     * URL built from that cache path. The IOException comes from workbook.write and is passed on
     * to the caller.
     */
    public static String getExportExcelUrl(String fileName, XSSFWorkbook workbook) throws IOException {

        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            workbook.write(outStream);
            outStream.flush();
            // The byte array is copied out of the output stream, so the file is held in memory
            // twice while the input stream is read.
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray())) {
                fileName = fileName + EXCEL_SUFFIX;
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream,
                    10000);
                // 附件服务器下载路径
                String filePath = UrlService.getDomainContextUrl();
                if (!filePath.endsWith("/")) {
                    filePath = filePath + '/';
                }
                url = filePath + url;
                // 获取下载含附件服务器路径的url地址

                DisposableUrlParam params = new DisposableUrlParam();
                // 设置要下载的附件页面的的实体编码
                params.setEntityNum("brm_policy_edit");
                // The download URL is bound to a fixed entity, a fixed permission item and primary
                // key 0, so every export is checked against the same entity and permission,
                // whatever rule it came from.
                params.setPath(url);
                params.setPermItem("4730fc9f000004ae");
                params.setPkId(0L);
                return AttachmentServiceHelper.genCustomAttachUrl(params);
            }
        }
    }


    public static DynamicObjectCollection getCurrentEnabledLan(){
        HRBaseServiceHelper languageHelper = new HRBaseServiceHelper("inte_enabledlanguage");
        // Returns the name and number of every record whose enabledlang field equals "1"; the
        // result can be empty.
        return languageHelper.queryOriginalCollection("name, number", new QFilter[] {new QFilter("enabledlang", "=", "1")});

    }


    /**
     * 得到枚举字段的值
     *
     * @param entityNumber
     * @param propertyNumber
     * @param value
     * @return
     */
    public static String getEnumFieldValue(String entityNumber, String propertyNumber, String value) {
        // The field must be a ComboProp on the entity's main type, or the cast throws
        // ClassCastException; the return value is what getItemByName gives for the stored value.
        return ((ComboProp)EntityMetadataCache.getDataEntityType(entityNumber).getFields().get(propertyNumber))
            .getItemByName(value);
    }

    /**
     * 得到枚举字段的值
     *
     * @param entityNumber
     * @param entityKey
     * @param propertyNumber
     * @param value
     * @return
     */
    public static String getEnumFieldValue(String entityNumber, String entityKey, String propertyNumber, String value) {
        // Same as the three-argument form, but the field is looked up on the sub-entity stored
        // under entityKey in getAllEntities(), which must be an EntityType.
        return ((ComboProp)((EntityType)EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities()
            .get(entityKey)).getFields().get(propertyNumber)).getItemByName(value);
    }

    /**
     * 创建表头列
     *
     * @param workbook
     *            工作簿
     * @param sheet
     *            sheet
     * @param headDataList
     *            表头数据集合
     * @param rowIndex
     *            指定行
     */
    public static void createHeadColumn(XSSFWorkbook workbook, XSSFSheet sheet, List<HRExportHeadObject> headDataList,
        int rowIndex) {
        // Column index equals list position; a null head object is skipped, so its column is left
        // without a cell rather than shifting later captions left.
        XSSFRow row = sheet.createRow(rowIndex);
        for (int i = 0; i < headDataList.size(); i++) {
            HRExportHeadObject headObj = headDataList.get(i);
            if (null == headObj) {
                continue;
            }
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(headObj.getColumnAlias());
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(getHeadColumnStyle(workbook));
        }
    }

    /**
     * 创建内容列
     *
     * @param sheet
     *            sheet
     * @param headDataList
     *            表头数据集合
     * @param exportDataList
     *            内容数据集合
     */
    public static void createContentColumn(XSSFSheet sheet, List<HRExportHeadObject> headDataList,
        List<Map<String, Object>> exportDataList) {
        // 行，内容从第三行开始

        for (int rowIndex = 0; rowIndex < exportDataList.size(); rowIndex++) {
            // Data rows are offset by two so rows 0 and 1 stay free for the two header rows; three
            // data maps land in rows 2, 3 and 4.
            XSSFRow contentRow = sheet.createRow(rowIndex + 2);

            for (int columnIndex = 0; columnIndex < headDataList.size(); columnIndex++) {
                XSSFCell columnCell = contentRow.createCell(columnIndex);
                // Each column is read from the row map by the head's column id, so no head entry
                // may be null here. A missing or null value becomes an empty string, and any other
                // value is written as its String.valueOf text.
                columnCell.setCellValue(String.valueOf(exportDataList.get(rowIndex).get(headDataList.get(columnIndex).getColumnId()) == null?"":exportDataList.get(rowIndex).get(headDataList.get(columnIndex).getColumnId())));

            }
        }

        // 自适应列宽
        trimCellWidth(sheet, headDataList.size());
    }

    /**
     * 创建决策表头
     * @param workbook
     * @param sheet
     * @param conditionColSize
     * @param resultColSize
     */
    public static void createDecisionTableHead(XSSFWorkbook workbook, XSSFSheet sheet,int conditionColSize,int resultColSize) {
        XSSFRow row = sheet.createRow(0);
        XSSFCell conditionCell = row.createCell(0);
        // The condition caption goes in column 0 and the result caption in the first column after
        // the condition columns; both texts come from the resource bundle.
        conditionCell.setCellValue(ResManager.loadKDString("条件", "RuleExportUtil_0", "hrmp-brm-business"));
        conditionCell.setCellType(CellType.STRING);
        conditionCell.setCellStyle(getHeadColumnStyle(workbook));

        XSSFCell resultCell = row.createCell(conditionColSize);
        resultCell.setCellValue(ResManager.loadKDString("结果", "RuleExportUtil_1", "hrmp-brm-business"));
        resultCell.setCellType(CellType.STRING);
        resultCell.setCellStyle(getResultColumnStyle(workbook));

        // A merged region must span at least two cells, so a band one column wide is left
        // unmerged. With conditionColSize 3 and resultColSize 2, A1:C1 becomes the condition band
        // and D1:E1 the result band.
        if(conditionColSize > 1){
            CellRangeAddress regionCondition = new CellRangeAddress(0, 0, 0, conditionColSize - 1);
            sheet.addMergedRegion(regionCondition);
        }

        if(resultColSize > 1){
            CellRangeAddress regionResult = new CellRangeAddress(0, 0, conditionColSize, conditionColSize + resultColSize - 1);
            sheet.addMergedRegion(regionResult);
        }
    }

    /**
     * 创建决策表信息字段
     * @param workbook
     * @param sheet
     * @param headDataList
     * @param rowIndex
     * @param resultStart
     * @param isOrgMap
     */
    public static void createHeadColumnForDecisionTable(XSSFWorkbook workbook, XSSFSheet sheet,
                                                        List<HRExportHeadObject> headDataList,int rowIndex,int resultStart,Map<HRExportHeadObject,Boolean> isOrgMap) {
        XSSFRow row = sheet.createRow(rowIndex);
        for (int i = 0; i < headDataList.size(); i++) {
            HRExportHeadObject headObj = headDataList.get(i);
            if (null == headObj) {
                continue;
            }
            XSSFCell cell = row.createCell(i);
            String caption = headObj.getColumnAlias();
            // containsKey is checked first so a missing key never unboxes a null Boolean; a key
            // mapped to true adds a leading asterisk to the caption, in condition and result
            // columns alike.
            boolean bOrg = isOrgMap.containsKey(headObj) && isOrgMap.get(headObj);
            if (bOrg) {
                caption = "*" + caption;
            }

            cell.setCellValue(caption);
            cell.setCellType(CellType.STRING);
            // resultStart is the index of the first result column and should match
            // conditionColSize from createDecisionTableHead. With resultStart 3, columns 0 to 2
            // get the grey condition style (red text when flagged) and columns from 3 on get the
            // sky-blue result style.
            if (i < resultStart) {
                if (bOrg) {
                    cell.setCellStyle(getHeadRedColumnStyle(workbook));
                } else {
                    cell.setCellStyle(getHeadColumnStyle(workbook));
                }
            }else {
                cell.setCellStyle(getResultColumnStyle(workbook));
            }

        }
    }

    /**
     * 得到列样式
     *
     * @param workbook
     *            工作簿
     * @return XSSFCellStyle
     */
    private static XSSFCellStyle getHeadRedColumnStyle(XSSFWorkbook workbook) {
        // Starts from a new head style and replaces its font with a new default font that has only
        // the colour set to red, so the cell keeps the head borders and fill.
        XSSFCellStyle headColumnStyle = getHeadColumnStyle(workbook);
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        headColumnStyle.setFont(font);
        return headColumnStyle;
    }

    /**
     * 得到列样式
     *
     * @param workbook
     *            工作簿
     * @return XSSFCellStyle
     */
    private static XSSFCellStyle getHeadColumnStyle(XSSFWorkbook workbook) {
        // Thin borders on all four sides, a solid fill in indexed colour 70 and centring on both
        // axes; setFillPattern is needed because the fill colour alone is not drawn.
        XSSFCellStyle headColumnStyle = workbook.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
        headColumnStyle.setBorderTop(BorderStyle.THIN);// 上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);// 左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);// 右边框
        headColumnStyle.setFillForegroundColor((short) 70);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);// 控制隐藏公式
        return headColumnStyle;
    }

    private static XSSFCellStyle getResultColumnStyle(XSSFWorkbook workbook) {
        XSSFCellStyle headColumnStyle = workbook.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
        headColumnStyle.setBorderTop(BorderStyle.THIN);// 上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);// 左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);// 右边框
        // Identical to the head style except for the sky-blue fill, which sets result columns
        // apart from condition columns.
        headColumnStyle.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);// 控制隐藏公式
        return headColumnStyle;
    }

    /**
     * 设置列宽
     *
     * @param sheet
     * @param headSize
     */
    public static void trimCellWidth(XSSFSheet sheet, int headSize) {
        for (int i = 0; i < headSize; i++) {
            // 遍历每一列找出适合的列宽
            sheet.autoSizeColumn(i);
            // Widens each auto-sized column by 1.7 and then applies MAX_WIDTH. Multiplying before
            // dividing keeps integer precision: 2560 becomes 4352, while 20000 would become 34000
            // and is cut to 25600.
            sheet.setColumnWidth(i, Math.min(sheet.getColumnWidth(i) * 17 / 10, MAX_WIDTH));
        }

    }
}

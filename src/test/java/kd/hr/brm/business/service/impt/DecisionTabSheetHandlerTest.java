/*
 * Feeds small in-memory workbooks to DecisionTabSheetHandler with the sample head, then resolves
 * the collected codes with DecisionTabImportUtil. read() queues the head first and then one
 * ImportBillData per accepted row into the context's queue for that file name. Along the way it
 * collects employee codes into baseDataMap by entity and org codes into adminOrgSet.
 * queryBaseDataIds and queryAdminOrgs must fill the parsed map before transferNumToId rewrites the
 * codes in the table body to ids. Codes that cannot be resolved are listed in notFound by entity.
 */
package kd.hr.brm.business.service.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.brm.TestData;
import kd.hr.brm.common.model.DecisionTabBaseData;
import kd.hr.brm.example.BrmExample;

class DecisionTabSheetHandlerTest {

    /**
     * Shared head for tests that leave it unchanged; the second test deserialises its own copy
     * because it edits an operator.
     */
    private static final DecisionTableHeadInfo HEAD = SerializationUtils.fromJsonString(BrmExample.HEAD, DecisionTableHeadInfo.class);

    @BeforeAll
    static void storeBaseData() {
        BrmExample.putData();
    }

    /**
     * Writes each array as one row and skips null entries, so those cells do not exist in the
     * sheet. Returns the workbook as xlsx bytes.
     */
    private static byte[] sheet(String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                XSSFRow row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void sheetRowsAreQueuedAfterHeadThenResolvedToIds() throws Exception {
        // Rows 0 and 1 are headers and rows 2 to 4 hold data. Row 4 has no org and no result
        // cells, and its gender text matches no combo entry.
        byte[] xlsx = sheet(new String[]{"条件", null, null, "结果"},
                new String[]{"员工【等于】", "*行政组织【属于本级及下级】", "性别【等于】", "奖金系数", "特殊审批"},
                new String[]{"E001|张三,E999|无名", "ORG01|销售部,ORG99|无", "女", "1.2", "是"},
                new String[]{"E002|李四", "ORG00|总部", "男", "1", "否"},
                new String[]{"E003|王五", null, "未知"});
        ImportContext context = new ImportContext();
        // An error already logged for row 3 makes the handler skip that row. The queue then holds
        // the head as rownum 1 and data rows 2 and 4, and the logger total comes to 2.
        context.getLogger("f.xlsx").getLogCache().put(3, Collections.singletonList("错误"));
        Map<String, Set<DecisionTabBaseData>> baseDataMap = new HashMap<>();
        Set<DecisionTabBaseData> adminOrgSet = new HashSet<>();

        new DecisionTabSheetHandler(context, "f.xlsx", baseDataMap, adminOrgSet, HEAD).read(new ByteArrayInputStream(xlsx));

        List<ImportBillData> bills = Arrays.asList(context.getDataQueue("f.xlsx").toArray(new ImportBillData[0]));
        assertEquals(Arrays.asList(1, 2, 4), bills.stream().map(bill -> bill.getData().getIntValue("rownum")).collect(Collectors.toList()));
        assertEquals(HEAD, bills.get(0).getData().get("data"));
        assertEquals(2, context.getLogger("f.xlsx").getTotal());
        DecisionTableBodyInfo row2 = (DecisionTableBodyInfo) bills.get(1).getData().get("data");
        DecisionTableBodyInfo row4 = (DecisionTableBodyInfo) bills.get(2).getData().get("data");
        // Gender text is stored as its combo value ("女" gives "2"). Both an unmatched text and a
        // missing result cell give an empty value.
        assertEquals("2", row2.getConditionValue().get("103").get("value"));
        assertEquals("", row4.getConditionValue().get("103").get("value"));
        assertEquals("", row4.getResultValue().get("201").get("value"));
        // Three employee codes are collected: E001 and E999 from row 2 and E003 from row 4; E002
        // sits in the skipped row. The two org codes, ORG01 and ORG99, both come from row 2.
        assertEquals(3, baseDataMap.get("hrpi_employee").size());
        assertEquals(2, adminOrgSet.size());

        DecisionTableInfo table = new DecisionTableInfo();
        table.setTableHead(HEAD);
        table.setTableBody(Arrays.asList(row2, row4));
        Map<String, DecisionTabBaseData> parsed = new HashMap<>();
        Map<String, Set<String>> notFound = new HashMap<>();
        DecisionTabImportUtil.queryBaseDataIds(baseDataMap, parsed, notFound);
        DecisionTabImportUtil.queryAdminOrgs(adminOrgSet, parsed, notFound);
        DecisionTabImportUtil.transferNumToId(table, parsed);

        // Multi-value cells are resolved position by position and joined with commas. The
        // unresolved E999 and ORG99 leave "null" in their slot and are listed in notFound, while
        // row 4's single E003 becomes 1003.
        Map<String, String> employees = row2.getConditionValue().get("101");
        assertEquals(Arrays.asList("1001,null", "张三,null"), Arrays.asList(employees.get("value"), employees.get("displayValue")));
        Map<String, String> orgs = row2.getConditionValue().get("102");
        assertEquals(Arrays.asList("2001,null", "01!02,null", "01!02,null"),
                Arrays.asList(orgs.get("objectId"), orgs.get("value"), orgs.get("objectNumber")));
        assertEquals("1003", row4.getConditionValue().get("101").get("value"));
        assertEquals(Collections.singleton("E999"), notFound.get("hrpi_employee"));
        assertEquals(Collections.singleton("ORG99"), notFound.get("haos_adminorghr"));
    }

    @Test
    void minOrgFirstColumnAndCodesWithoutNamesResolve() throws Exception {
        DecisionTableHeadInfo head = SerializationUtils.fromJsonString(BrmExample.HEAD, DecisionTableHeadInfo.class);
        // Changes the org condition's operator to "=" on this copy of the head. The sheet has only
        // a short header, with one caption in each of the first two rows, and row 2 is still read
        // as data.
        head.getConditionParams().get(1).getOpt().put("value", "=");
        byte[] xlsx = sheet(new String[]{"条件"}, new String[]{"员工"}, new String[]{"E001", "ORG01|销售部,ORG00", "男", "1", "否"});
        ImportContext context = new ImportContext();
        Map<String, Set<DecisionTabBaseData>> baseDataMap = new HashMap<>();
        Set<DecisionTabBaseData> adminOrgSet = new HashSet<>();
        new DecisionTabSheetHandler(context, "g.xlsx", baseDataMap, adminOrgSet, head).read(new ByteArrayInputStream(xlsx));
        // Element 0 of the queue is the head and element 1 is the only data row.
        DecisionTableBodyInfo row = (DecisionTableBodyInfo) context.getDataQueue("g.xlsx").toArray(new ImportBillData[0])[1].getData().get("data");

        DecisionTableInfo table = new DecisionTableInfo();
        table.setTableHead(head);
        table.setTableBody(Collections.singletonList(row));
        Map<String, DecisionTabBaseData> parsed = new HashMap<>();
        DecisionTabImportUtil.queryBaseDataIds(baseDataMap, parsed, new HashMap<>());
        DecisionTabImportUtil.queryAdminOrgs(adminOrgSet, parsed, new HashMap<>());
        DecisionTabImportUtil.transferNumToId(table, parsed);

        assertEquals("1001", row.getConditionValue().get("101").get("value"));
        Map<String, String> orgs = row.getConditionValue().get("102");
        // Codes given without "|name" resolve too: ORG00 alone becomes id 2000, number 01, and the
        // display name 总部 taken from the stored data.
        assertEquals(Arrays.asList("2001,2000", "01!02,01", "销售部,总部"),
                Arrays.asList(orgs.get("objectId"), orgs.get("value"), orgs.get("displayValue")));
    }

    @Test
    void historyModelEntitiesMatchCurrentVersionsOnly() {
        // Two hrpi_depemp rows share number D1, and only the first is the current version. With
        // the entity set as a history model through the system property, only that row may match.
        // The "D1|新" code is split in place into number D1 and name 新, and the property is cleared
        // in finally.
        TestData.save("hrpi_depemp", "number", "D1", "name", "新", "iscurrentversion", true);
        TestData.save("hrpi_depemp", "number", "D1", "name", "旧", "iscurrentversion", false);
        DecisionTabBaseData code = new DecisionTabBaseData();
        code.setNumber("D1|新");
        Map<String, Set<DecisionTabBaseData>> baseDataMap = new HashMap<>();
        baseDataMap.put("hrpi_depemp", new HashSet<>(Collections.singleton(code)));
        System.setProperty("hbp.hismodel.hrpi_depemp", "his");
        try {
            DecisionTabImportUtil.queryBaseDataIds(baseDataMap, new HashMap<>(), new HashMap<>());
        } finally {
            System.clearProperty("hbp.hismodel.hrpi_depemp");
        }
        assertEquals(Arrays.asList("D1", "新"), Arrays.asList(code.getNumber(), code.getName()));
    }

    @Test
    void headParamsAreIndexedById() {
        Map<String, DecisionConditionParamInfo> conditions = new HashMap<>();
        Map<String, DecisionParamInfo> results = new HashMap<>();
        // transferHeadMapData indexes condition params by id into conditions and result params by
        // id into results; result 202 has number "special".
        DecisionTabImportUtil.transferHeadMapData(HEAD, conditions, results);
        assertEquals(new HashSet<>(Arrays.asList("101", "102", "103")), conditions.keySet());
        assertEquals("special", results.get("202").getNumber());
    }
}

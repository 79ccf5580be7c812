/*
 * Runs DecisionTableExportService on the sample head and body JSON from BrmExample, reads the
 * resulting workbook back from the temp file cache and checks its cells. It also re-imports the
 * exported file to confirm that codes resolve back to the original ids. BrmExample.putData stores
 * the scene and base data once before all tests. export() passes the head and body through the
 * task's params and reads the result URL from getCustomdata under exportUrl.
 */
package kd.hr.brm.business.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.brm.example.BrmExample;

class DecisionTableExportServiceTest {

    @BeforeAll
    static void storeSceneAndBaseData() {
        BrmExample.putData();
    }

    static String export() {
        Map<String, Object> params = new HashMap<>();
        params.put("sceneId", "1");
        params.put("decisionTabHeadInfo", BrmExample.HEAD);
        params.put("decisionTabDataInfo", BrmExample.BODY);
        DecisionTableExportService task = new DecisionTableExportService();
        task.execute(RequestContext.get(), params);
        return (String) task.getCustomdata().get("exportUrl");
    }

    /**
     * Turns the first sheet into strings with DataFormatter, five columns per row, with null for
     * absent cells. Every sheet read here must merge the condition group caption over columns A to
     * C and the result caption over D to E, matching the head's three condition and two result
     * params.
     */
    static List<List<String>> readSheet(String url) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                XSSFRow row = sheet.getRow(i);
                List<String> cells = new ArrayList<>();
                for (int j = 0; j < 5; j++) {
                    cells.add(row.getCell(j) == null ? null : formatter.formatCellValue(row.getCell(j)));
                }
                rows.add(cells);
            }
            assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
            assertEquals("D1:E1", sheet.getMergedRegion(1).formatAsString());
            return rows;
        }
    }

    @Test
    void exportTaskWritesHeaderAndRowsWithNumbersAndDisplayTexts() throws Exception {
        String url = export();

        // Only the URL's prefix and its suffix are checked; the suffix names the policy edit
        // entity and pkId 0.
        assertTrue(url.startsWith("http://localhost:8080/ierp/") && url.endsWith("?entityNum=brm_policy_edit&permItem=4730fc9f000004ae&pkId=0"), url);
        List<List<String>> rows = readSheet(url);
        // Row 0 holds the group captions, with the cells covered by each merge left empty. Row 1
        // gives each param's label with its operator in 【】. Data rows write codes joined to names
        // by "|" and multiple values joined by commas.
        assertEquals(Arrays.asList("条件", null, null, "结果", null), rows.get(0));
        assertEquals(Arrays.asList("员工【等于】", "*行政组织【属于本级及下级】", "性别【等于】", "奖金系数", "特殊审批"), rows.get(1));
        assertEquals(Arrays.asList("E001|张三,E002|李四", "ORG01|销售部", "男", "1.5", "是"), rows.get(2));
        assertEquals(Arrays.asList("E003|王五", "ORG00|总部", "女", "0.8", "否"), rows.get(3));
    }

    @Test
    void templateHasHeaderRowsAlone() throws Exception {
        DecisionTableHeadInfo head = SerializationUtils.fromJsonString(BrmExample.HEAD, DecisionTableHeadInfo.class);
        // getTemplateURL writes the two header rows and no data rows.
        String url = new DecisionTableExportService().getTemplateURL(head.getConditionParams(), head.getResultParams());

        List<List<String>> rows = readSheet(url);
        assertEquals(2, rows.size());
        assertEquals("特殊审批", rows.get(1).get(4));
    }

    @Test
    void exportedTableReadBackAndResolvedGivesItsIds() throws Exception {
        String url = export();
        Map<String, Set<String>> notFound = new HashMap<>();
        // readBack parses the exported file into body infos and resolves codes to ids, collecting
        // unresolved codes in notFound by entity. For conditions 101 and 103 and result 201 the
        // values must match the exported body. For org condition 102, row 0 must resolve to
        // objectId 2001, value 01!02 and display 销售部, and row 1 to objectId 2000.
        List<DecisionTableBodyInfo> imported = BrmExample.readBack(CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url), url, notFound);

        List<DecisionTableBodyInfo> exported = SerializationUtils.fromJsonStringToList(BrmExample.BODY, DecisionTableBodyInfo.class);
        assertEquals(2, imported.size());
        for (int i = 0; i < 2; i++) {
            Map<String, Map<String, String>> before = exported.get(i).getConditionValue();
            Map<String, Map<String, String>> after = imported.get(i).getConditionValue();
            assertEquals(before.get("101").get("value"), after.get("101").get("value"));
            assertEquals(before.get("101").get("displayValue"), after.get("101").get("displayValue"));
            assertEquals(before.get("103").get("value"), after.get("103").get("value"));
            assertEquals(exported.get(i).getResultValue().get("201").get("value"), imported.get(i).getResultValue().get("201").get("value"));
        }
        Map<String, String> org = imported.get(0).getConditionValue().get("102");
        assertEquals(Arrays.asList("2001", "01!02", "销售部"), Arrays.asList(org.get("objectId"), org.get("value"), org.get("displayValue")));
        assertEquals("2000", imported.get(1).getConditionValue().get("102").get("objectId"));
        assertTrue(notFound.isEmpty(), notFound.toString());
    }
}

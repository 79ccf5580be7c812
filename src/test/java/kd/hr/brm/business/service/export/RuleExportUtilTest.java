/*
 * Checks RuleExportUtil's workbook helpers. Captions are written at a chosen row index, content
 * rows go below them field by field, and the URL from getExportExcelUrl resolves to a file in the
 * temp file cache. It also checks the enabled-language lookup and combo display texts read from
 * registered entity metadata.
 */
package kd.hr.brm.business.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.hr.brm.TestData;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

class RuleExportUtilTest {

    @Test
    void plainListIsExportedBelowItsCaptions() throws Exception {
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();
        XSSFSheet sheet = RuleExportUtil.addSheet(workbook, "列表");
        HRExportHeadObject name = new HRExportHeadObject("name", "姓名");
        HRExportHeadObject age = new HRExportHeadObject("age", "年龄");
        // A null head object leaves its caption column empty, so captions land in columns 0 and 2
        // of row 1. The content call gets only name and age, so data fills columns 0 and 1, one
        // row per map from row 2.
        RuleExportUtil.createHeadColumn(workbook, sheet, Arrays.asList(name, null, age), 1);
        RuleExportUtil.createContentColumn(sheet, Arrays.asList(name, age),
                Arrays.asList(TestData.map("name", "张三", "age", 30), TestData.map("name", "李四")));

        String url = RuleExportUtil.getExportExcelUrl("列表导出", workbook);

        try (InputStream in = Files.newInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url));
             XSSFWorkbook read = new XSSFWorkbook(in)) {
            XSSFSheet readSheet = read.getSheet("列表");
            assertEquals("姓名", readSheet.getRow(1).getCell(0).getStringCellValue());
            assertNull(readSheet.getRow(1).getCell(1));
            assertEquals("年龄", readSheet.getRow(1).getCell(2).getStringCellValue());
            // Values are written as text, so 30 reads back as "30"; a map missing the age key
            // gives an empty string rather than no cell.
            assertEquals(Arrays.asList("张三", "30"), Arrays.asList(readSheet.getRow(2).getCell(0).getStringCellValue(),
                    readSheet.getRow(2).getCell(1).getStringCellValue()));
            assertEquals("", readSheet.getRow(3).getCell(1).getStringCellValue());
        }
    }

    @Test
    void enabledLanguagesAndComboDisplayTexts() {
        // Only rows with enabledlang "1" are returned, so en_US is left out.
        TestData.save("inte_enabledlanguage", "number", "zh_CN", "name", "简体中文", "enabledlang", "1");
        TestData.save("inte_enabledlanguage", "number", "en_US", "name", "English", "enabledlang", "0");
        DynamicObjectCollection languages = RuleExportUtil.getCurrentEnabledLan();
        assertEquals(1, languages.size());
        assertEquals("zh_CN", languages.get(0).getString("number"));

        // With three arguments getEnumFieldValue reads a combo field on the main entity; with four
        // it reads one on the named entry entity. Either way it maps the stored value to its
        // caption, so "1" gives "男" and "A" gives "高".
        MainEntityType person = new MainEntityType();
        person.getFields().put("gender", new ComboProp(Collections.singletonMap("1", "男")));
        EntityType entry = new EntityType();
        entry.getFields().put("level", new ComboProp(Collections.singletonMap("A", "高")));
        person.getAllEntities().put("entryentity", entry);
        EntityMetadataCache.register("hrpi_person", person);
        assertEquals("男", RuleExportUtil.getEnumFieldValue("hrpi_person", "gender", "1"));
        assertEquals("高", RuleExportUtil.getEnumFieldValue("hrpi_person", "entryentity", "level", "A"));
    }
}

/*
 * The start: plays the host's part for one run. It signs a user in, puts a scene, base data and
 * execution-log rows into the stand-in store, runs the two scheduled tasks as the scheduler
 * would (clearing old logs, exporting a decision table), and reads the exported file back the
 * way a decision-table import does, printing what each step gave.
 */
package kd.hr.brm.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.brm.business.service.export.DecisionTableExportService;
import kd.hr.brm.business.service.impt.DecisionTabImportUtil;
import kd.hr.brm.business.service.impt.DecisionTabSheetHandler;
import kd.hr.brm.business.task.ExeLogClearTask;
import kd.hr.brm.common.model.DecisionTabBaseData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BrmExample {

    /**
     * Head of the sample decision table. It has condition columns 101 (employee, operator in), 102
     * (admin org, own level and below, with minOrgFirst) and 103 (gender enum listing items 1 and
     * 2), and result columns 201 (decimal) and 202 (boolean). In each base-data number the segment
     * before the last dot is the entity, hrpi_employee or haos_adminorghr, and putData fills both;
     * readBack parses this same string, so the sheet is read with the columns it was exported
     * with.
     */
    public static final String HEAD = "{\"conditionParams\":["
            + "{\"id\":101,\"number\":\"emp.hrpi_employee.id\",\"name\":\"员工\",\"type\":\"dynamicObject\","
            + "\"opt\":{\"name\":\"等于\",\"value\":\"in\"}},"
            + "{\"id\":102,\"number\":\"emp.hrpi_employee.adminorg.haos_adminorghr.id\",\"name\":\"行政组织\",\"type\":\"basedata\","
            + "\"opt\":{\"name\":\"属于本级及下级\",\"value\":\"is_or_isSub\"},\"minOrgFirst\":true},"
            + "{\"id\":103,\"number\":\"gender\",\"name\":\"性别\",\"type\":\"enum\",\"opt\":{\"name\":\"等于\",\"value\":\"=\"},"
            + "\"data\":\"[{\\\"value\\\":\\\"1\\\",\\\"name\\\":{\\\"zh_CN\\\":\\\"男\\\"}},{\\\"value\\\":\\\"2\\\",\\\"name\\\":{\\\"zh_CN\\\":\\\"女\\\"}}]\"}],"
            + "\"resultParams\":[{\"id\":201,\"number\":\"bonus\",\"name\":\"奖金系数\",\"type\":\"decimal\"},"
            + "{\"id\":202,\"number\":\"special\",\"name\":\"特殊审批\",\"type\":\"boolean\"}]}";

    /**
     * Two body rows whose cells are keyed by the head ids as strings. Row one has employees 1001
     * and 1002, structure number 01!02 in value with record id 2001 in objectId, gender 1, and
     * results 1.5 and true. Row two has employee 1003, org 01 with id 2000, gender 2, and results
     * 0.8 and false. Every id and structure number here matches a record saved in putData.
     */
    public static final String BODY = "[{\"conditionValue\":{"
            + "\"101\":{\"type\":\"dynamicObject\",\"value\":\"1001,1002\",\"displayValue\":\"张三,李四\"},"
            + "\"102\":{\"type\":\"basedata\",\"value\":\"01!02\",\"objectId\":\"2001\",\"displayValue\":\"销售部\",\"opt\":\"is_or_isSub\"},"
            + "\"103\":{\"type\":\"enum\",\"value\":\"1\",\"displayValue\":\"男\"}},"
            + "\"resultValue\":{\"201\":{\"type\":\"decimal\",\"value\":\"1.5\"},\"202\":{\"type\":\"boolean\",\"value\":\"true\"}}},"
            + "{\"conditionValue\":{"
            + "\"101\":{\"type\":\"dynamicObject\",\"value\":\"1003\",\"displayValue\":\"王五\"},"
            + "\"102\":{\"type\":\"basedata\",\"value\":\"01\",\"objectId\":\"2000\",\"displayValue\":\"总部\",\"opt\":\"is_or_isSub\"},"
            + "\"103\":{\"type\":\"enum\",\"value\":\"2\",\"displayValue\":\"女\"}},"
            + "\"resultValue\":{\"201\":{\"type\":\"decimal\",\"value\":\"0.8\"},\"202\":{\"type\":\"boolean\",\"value\":\"false\"}}}]";

    /**
     * User and org go on the shared RequestContext and putData runs first, because both tasks
     * receive RequestContext.get() and query the scene, logs and records stored there.
     */
    public static void main(String[] args) throws Exception {
        RequestContext.get().setCurrUserId(10L);
        RequestContext.get().setOrgId(100L);
        putData();

        // The clearing task gets an empty parameter map; the empty QFilter array below then
        // queries every remaining brm_exelog row, so the printed size counts all logs left.
        new ExeLogClearTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("brm_exelog rows left after ExeLogClearTask: "
                + new HRBaseServiceHelper("brm_exelog").queryOriginalCollection("exestarttime", new kd.bos.orm.query.QFilter[0]).size());

        DecisionTableExportService exportTask = new DecisionTableExportService();
        Map<String, Object> params = new HashMap<>();
        // Scene id 1 is the scene putData saves; the head and body go in as JSON strings.
        params.put("sceneId", "1");
        params.put("decisionTabHeadInfo", HEAD);
        params.put("decisionTabDataInfo", BODY);
        exportTask.execute(RequestContext.get(), params);
        // The task reports its result through getCustomdata; exportUrl is a temp-file cache URL,
        // turned into a local path so readBack can open the file.
        String url = (String) exportTask.getCustomdata().get("exportUrl");
        Path exportFile = CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url);
        System.out.println("export URL: " + url);
        System.out.println("export file: " + exportFile);

        Map<String, Set<String>> notFound = new HashMap<>();
        List<DecisionTableBodyInfo> rows = readBack(exportFile, url, notFound);
        System.out.println("rows read back from the export (" + rows.size() + "):");
        rows.forEach(row -> System.out.println("  " + SerializationUtils.toJsonString(row)));
        System.out.println("codes not found: " + notFound);
    }

    /**
     * Reads a decision-table sheet through DecisionTabSheetHandler and resolves its base-data
     * codes, as an import does; codes not found are put into notFound by entity.
     */
    public static List<DecisionTableBodyInfo> readBack(Path file, String url, Map<String, Set<String>> notFound) throws Exception {
        // The handler queues parsed rows in this context under url, and the same key drains them
        // below.
        ImportContext importContext = new ImportContext();
        // Filled by the handler with the base-data codes met in the sheet, by entity, and, in
        // adminOrgSet, with admin-org codes, which get their own lookup below.
        Map<String, Set<DecisionTabBaseData>> baseDataMap = new HashMap<>();
        Set<DecisionTabBaseData> adminOrgSet = new HashSet<>();
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(HEAD, DecisionTableHeadInfo.class);
        try (InputStream in = Files.newInputStream(file)) {
            new DecisionTabSheetHandler(importContext, url, baseDataMap, adminOrgSet, headInfo).read(in);
        }
        List<DecisionTableBodyInfo> rows = new ArrayList<>();
        // Only entries whose data value is a DecisionTableBodyInfo are rows; any other queued
        // entry is skipped.
        for (ImportBillData billData : importContext.getDataQueue(url)) {
            if (billData.getData().get("data") instanceof DecisionTableBodyInfo) {
                rows.add((DecisionTableBodyInfo) billData.getData().get("data"));
            }
        }
        // transferNumToId takes a whole table, so the head and the read rows are wrapped in one.
        DecisionTableInfo tableInfo = new DecisionTableInfo();
        tableInfo.setTableHead(headInfo);
        tableInfo.setTableBody(rows);
        // Shared lookup result: both query calls add resolved codes here and unresolved ones to
        // notFound, so they must run before transferNumToId, which reads parsed to turn codes back
        // into ids.
        Map<String, DecisionTabBaseData> parsed = new HashMap<>();
        DecisionTabImportUtil.queryBaseDataIds(baseDataMap, parsed, notFound);
        DecisionTabImportUtil.queryAdminOrgs(adminOrgSet, parsed, notFound);
        DecisionTabImportUtil.transferNumToId(tableInfo, parsed);
        return rows;
    }

    /**
     * The host's data: execution logs, scene 1 with its parameters, employees and admin orgs.
     */
    public static void putData() {
        // Rows 1 and 2 start 20 days before now and row 3 at the current time, so the count
        // printed after ExeLogClearTask shows which of these ages it kept.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -20);
        save("brm_exelog", "id", 1L, "exestarttime", old.getTime());
        save("brm_exelog", "id", 2L, "exestarttime", old.getTime());
        save("brm_exelog", "id", 3L, "exestarttime", new java.util.Date());

        // save stores the scene bare; the entry collections are set on the returned record, and it
        // is saved again afterwards so the stored copy includes them.
        DynamicObject scene = save("brm_scene", "id", 1L, "number", "S001", "name", "奖金场景");
        // Input emp lists emp.hrpi_employee.id, the number of head column 101, in inputchildren;
        // gender backs column 103.
        scene.set("sceneinputparams", rows(
                row("inputnumber", "emp", "inputname", "员工", "inputtypedetail", "dynamicObject", "inputparamstype", "dynamicObject",
                        "inputchildren", "[{\"number\":\"emp.hrpi_employee.id\",\"name\":\"员工\",\"typeDetail\":\"basedata\"}]"),
                row("inputnumber", "gender", "inputname", "性别", "inputtypedetail", "enum")));
        // Output numbers bonus and special match result columns 201 and 202.
        scene.set("sceneoutputparams", rows(
                row("outputnumber", "bonus", "outputname", "奖金系数", "outputtypedetail", "decimal"),
                row("outputnumber", "special", "outputname", "特殊审批", "outputtypedetail", "boolean")));
        new HRBaseServiceHelper("brm_scene").saveOne(scene);

        // Employee ids 1001 to 1003 are the ids in BODY's column 101.
        save("hrpi_employee", "id", 1001L, "number", "E001", "name", "张三");
        save("hrpi_employee", "id", 1002L, "number", "E002", "name", "李四");
        save("hrpi_employee", "id", 1003L, "number", "E003", "name", "王五");
        // Structure numbers 01 and 01!02 match BODY's column-102 values, and ids 2000 and 2001
        // match its objectIds.
        save("haos_adminorghr", "id", 2000L, "number", "ORG00", "name", "总部", "structnumber", "01", "iscurrentversion", true);
        save("haos_adminorghr", "id", 2001L, "number", "ORG01", "name", "销售部", "structnumber", "01!02", "iscurrentversion", true);
    }

    /**
     * Builds a record from key/value pairs, stores it and returns the same instance, so callers
     * can add fields and save again.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = row(values);
        new HRBaseServiceHelper(entity).saveOne(record);
        return record;
    }

    /**
     * Reads values as alternating key and value; for example, row("id", 1L, "number", "S001") sets
     * id 1 and number S001. An odd count throws ArrayIndexOutOfBoundsException, and a non-String
     * key throws ClassCastException.
     */
    private static DynamicObject row(Object... values) {
        DynamicObject record = new DynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    /**
     * Collects the rows into a new entry collection in argument order.
     */
    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        java.util.Collections.addAll(collection, rows);
        return collection;
    }
}

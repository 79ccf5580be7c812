/*
 * Stand-in for the host platform's HRBaseServiceHelper: an in-memory record store per entity
 * name, kept for the life of the process. Queries hand back copies holding the id and the listed
 * properties (a dotted one by its first segment); saveOne writes the given properties over the
 * stored record with the same id.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    private final Map<Object, DynamicObject> records;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
        this.records = STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryName) {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        dy.set(entryName, entry);
        return entry;
    }

    public void saveOne(DynamicObject dy) {
        Object id = dy.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            id = ORM.create().genLongId(entityName);
            dy.set("id", id);
        }
        DynamicObject stored = records.computeIfAbsent(((Number) id).longValue(), key -> new DynamicObject());
        dy.getValues().forEach((name, value) -> stored.set(name, copyValue(value)));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection found = queryOriginalCollection(selectFields, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        records.values().stream().filter(record -> matches(record, filters)).forEach(record -> {
            DynamicObject copy = new DynamicObject();
            copy.set("id", record.getPkValue());
            for (String field : selectFields.split(",")) {
                String name = field.trim().split("\\.")[0];
                copy.set(name, copyValue(record.get(name)));
            }
            result.add(copy);
        });
        return result;
    }

    public int deleteByFilter(QFilter[] filters) {
        int before = records.size();
        records.values().removeIf(record -> matches(record, filters));
        return before - records.size();
    }

    public boolean isExists(QFilter filter) {
        return records.values().stream().anyMatch(filter::matches);
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(filter -> filter.matches(record));
    }

    /**
     * Entry rows are copied, so a caller's change reaches the store only through saveOne; a
     * referenced record stays a reference.
     */
    private static Object copyValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection copy = new DynamicObjectCollection();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject rowCopy = new DynamicObject();
            row.getValues().forEach((name, rowValue) -> rowCopy.set(name, copyValue(rowValue)));
            copy.add(rowCopy);
        }
        return copy;
    }
}

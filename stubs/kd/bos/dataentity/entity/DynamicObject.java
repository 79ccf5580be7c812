/*
 * Stand-in for the host platform's DynamicObject: a record of named properties. Names match
 * without regard to case, and a dotted name such as "scene.id" reads through a referenced record
 * ("x.id" on a property that holds a plain id gives that id).
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return "id".equalsIgnoreCase(rest) ? ref : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * The stand-in's own view of the properties, for the in-memory store.
     */
    public Map<String, Object> getValues() {
        return values;
    }
}

/*
 * Stand-in for the host platform's QFilter: one condition on a record property with "=", "<" or
 * "in", optionally joined to further conditions with and(). A property on an entry collection
 * matches when any row matches; numbers compare by value and a referenced record by its id.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> andFilters = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        andFilters.add(filter);
        return this;
    }

    /**
     * The stand-in's own test of a stored record against this filter and those joined to it.
     */
    public boolean matches(DynamicObject record) {
        return matches(record, property) && andFilters.stream().allMatch(filter -> filter.matches(record));
    }

    private boolean matches(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && record.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            String rest = path.substring(dot + 1);
            return record.getDynamicObjectCollection(path.substring(0, dot)).stream().anyMatch(row -> matches(row, rest));
        }
        Object actual = record.get(path);
        if ("in".equalsIgnoreCase(cp)) {
            return ((Collection<?>) value).stream().anyMatch(item -> compare(actual, item) == 0);
        }
        int result = compare(actual, value);
        return "<".equals(cp) ? result == -1 : result == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected ? 0 : 2;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return Integer.signum(Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue()));
        }
        if (actual.getClass() == expected.getClass() && actual instanceof Comparable) {
            return Integer.signum(((Comparable) actual).compareTo(expected));
        }
        return actual.toString().equals(expected.toString()) ? 0 : 2;
    }
}

/*
 * Stand-in for the host platform's ImportLogger: the row being read, the count of rows taken,
 * and the logged errors by row number.
 */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImportLogger {

    private final Map<Integer, List<String>> logCache = new ConcurrentHashMap<>();

    private int rowIndex;

    private int total;

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }
}

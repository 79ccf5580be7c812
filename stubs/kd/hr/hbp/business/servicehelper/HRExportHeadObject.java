/*
 * Stand-in for the HR base platform's HRExportHeadObject: an export column's id and caption.
 */
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String columnId;

    private final String columnAlias;

    public HRExportHeadObject(String columnId, String columnAlias) {
        this.columnId = columnId;
        this.columnAlias = columnAlias;
    }

    public String getColumnId() {
        return columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }
}

/*
 * Stand-in for the rule-engine extension's DecisionTableInfo: a decision table's head and rows.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/**
 * Holds a decision table's head and its list of body rows.
 */
public class DecisionTableInfo {

    private DecisionTableHeadInfo tableHead;

    private List<DecisionTableBodyInfo> tableBody;

    public DecisionTableHeadInfo getTableHead() {
        return tableHead;
    }

    public void setTableHead(DecisionTableHeadInfo tableHead) {
        this.tableHead = tableHead;
    }

    public List<DecisionTableBodyInfo> getTableBody() {
        return tableBody;
    }

    public void setTableBody(List<DecisionTableBodyInfo> tableBody) {
        this.tableBody = tableBody;
    }
}

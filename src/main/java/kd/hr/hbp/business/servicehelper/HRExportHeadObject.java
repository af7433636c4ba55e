/*
 * Describes one export column: the key used to fetch a cell value from each row map (exposed as
 * the column id) and the alias written as the header text by HRExportDataHelper.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HRExportHeadObject implements Serializable {

    private String columnKey;

    private String columnAlias;

    public HRExportHeadObject() {
    }

    public HRExportHeadObject(String columnKey, String columnAlias) {
        this.columnKey = columnKey;
        this.columnAlias = columnAlias;
    }

    public String getColumnId() {
        return columnKey;
    }

    public void setColumnId(String columnId) {
        this.columnKey = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}

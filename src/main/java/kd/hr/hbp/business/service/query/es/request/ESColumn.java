/*
 * One named value of a document.
 */
package kd.hr.hbp.business.service.query.es.request;

public class ESColumn {

    /**
     * Both fields are final and set only in the constructor; the value is not checked, so it may
     * be null.
     */
    private final String columnName;

    private final Object columnValue;

    public ESColumn(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getColumnValue() {
        return columnValue;
    }
}

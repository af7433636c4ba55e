/*
 * One document to write: its primary-key column, which may be absent, and its value columns.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.List;

public class ESRow {

    private final ESColumn pkColumn;

    private final List<ESColumn> columns;

    public ESRow(ESColumn pkColumn, List<ESColumn> columns) {
        this.pkColumn = pkColumn;
        this.columns = columns;
    }

    public ESColumn getPkColumn() {
        return pkColumn;
    }

    public List<ESColumn> getColumns() {
        return columns;
    }
}

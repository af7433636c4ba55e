/*
 * Builds common query filters.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    private HRQFilterHelper() {
    }

    /** field in values; an empty collection matches nothing. */
    public static QFilter buildIn(String field, Collection<?> values) {
        return new QFilter(field, "in", values);
    }
}

/*
 * Rows and days for the timeline tests, on the test entity tl_test (logic key boid).
 */
package kd.hr.hbp.business.service.timeline;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class TimelineTestData {

    public static final String ENTITY = "tl_test";

    private TimelineTestData() {
    }

    /** Today plus the given number of days, at midnight. */
    public static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /** The maximum end date when no parameter sets another: 2999-12-31. */
    public static Date max() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** A new, unsaved row. */
    public static DynamicObject row(long boid, String name, Date start, Date end) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("boid", boid);
        row.set("name", name);
        row.set("startdate", start);
        row.set("enddate", end);
        return row;
    }

    /** The stored row with the given name. */
    public static DynamicObject stored(String name) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, null, new QFilter[] {new QFilter("name", "=", name)});
        return rows.length == 0 ? null : rows[0];
    }
}

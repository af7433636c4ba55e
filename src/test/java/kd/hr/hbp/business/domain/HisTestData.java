/*
 * Builds t_hismodel rows and the metadata records that the history-model tests need. Each record
 * is stored through an HRBaseServiceHelper of its own entity. storeOpenBo combines the pieces: it
 * clears the store, registers the event group, then saves one open version and the current row
 * that matches it.
 */
package kd.hr.hbp.business.domain;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Test data of the history-model tests: rows of t_hismodel and an event group for an entity. */
public final class HisTestData {

    public static final String ENTITY = "t_hismodel";

    private HisTestData() {
    }

    public static Date date(int year, int month, int day) {
        // clear() zeroes every time field, so the result is local midnight and equal dates compare
        // equal in assertions. month is 1-based here and is turned into Calendar's 0-based month
        // below.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /** A t_hismodel row, not saved. */
    public static DynamicObject row(long id, long boid, boolean current, Date bsed, Date bsled, String datastatus, String hisversion) {
        DynamicObject dy = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("boid", boid);
        dy.set("iscurrentversion", current);
        dy.set("bsed", bsed);
        dy.set("bsled", bsled);
        dy.set("datastatus", datastatus);
        dy.set("hisversion", hisversion);
        // Rows of one boid share a number such as "NO100". Tests that group rows by number
        // override it.
        dy.set("number", "NO" + boid);
        return dy;
    }

    public static DynamicObject saved(DynamicObject dy) {
        // Saves through a helper of the row's own entity, so it works for any entity. It returns
        // the same object, so the row can be built and saved in one expression.
        new HRBaseServiceHelper(dy.getDataEntityType().getName()).saveOne(dy);
        return dy;
    }

    /** Registers event group G_<entity> (hrcs_event, hrcs_busievent, hrcs_versionevent) for the entity. */
    public static void registerEventGroup(String entityNumber) {
        // The entity and its three event entities each get a bos_entityobject row whose id and
        // number are the entity number.
        for (String number : new String[]{entityNumber, "hrcs_event", "hrcs_busievent", "hrcs_versionevent"}) {
            DynamicObject entityObject = new HRBaseServiceHelper("bos_entityobject").generateEmptyDynamicObject();
            entityObject.set("id", number);
            entityObject.set("number", number);
            saved(entityObject);
        }
        DynamicObject group = new HRBaseServiceHelper("hrcs_evententityreg").generateEmptyDynamicObject();
        // The registration and the entity event share one number, "G_" plus the entity, e.g.
        // "G_t_hismodel".
        group.set("number", "G_" + entityNumber);
        group.set("evententity", "hrcs_event");
        group.set("busevententity", "hrcs_busievent");
        group.set("hisevententity", "hrcs_versionevent");
        saved(group);
        DynamicObject entityEvent = new HRBaseServiceHelper("hrcs_entityevent").generateEmptyDynamicObject();
        entityEvent.set("number", "G_" + entityNumber);
        entityEvent.set("entity", entityNumber);
        entityEvent.set("evententity", "hrcs_event");
        saved(entityEvent);
    }

    /** A fresh store holding business object 100 (V0001 2020-01-01..2999-12-31 and its current row), with an event group. */
    public static void storeOpenBo() {
        kd.bos.standin.MemoryStore.clear();
        registerEventGroup(ENTITY);
        Date date2999 = kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService.getInstance().getDate2999(null);
        saved(row(101L, 100L, false, date(2020, 1, 1), date2999, "1", "V0001"));
        // The current row is saved after its version 101. Both start in 2020 and share the open
        // end date read above.
        saved(row(100L, 100L, true, date(2020, 1, 1), date2999, "1", ""));
    }
}

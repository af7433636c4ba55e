/*
 * Example start: does the platform's part for the history-model controllers and no more. The demo
 * entity demo_position is defined by metadata/demo_position.json and its changes are recorded in an
 * event group the example registers, as an app's setup would; the example builds three import rows
 * for two positions (P001 with two dated rows, P002 with one), calls
 * HisModelInitController.getInstance().initBo grouped by number, then gives P002 a new version through
 * HisModelController.getInstance().hisVersionChange, printing the responses and the stored rows.
 */
package kd.hr.hbp.example;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;

public class HisModelExample {

    /**
     * Entity number used for the import rows, the queries, the version change and the entity-event
     * link in registerEventGroup.
     */
    private static final String ENTITY = "demo_position";

    /**
     * One shared formatter parses the input dates and formats the stored bsed and bsled;
     * SimpleDateFormat is not thread-safe, which is fine here only because everything runs on the
     * main thread.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        // Runs before initBo so the group that records the demo entity's changes is already stored
        // when the controllers write rows.
        registerEventGroup();
        // Three ids, one per import row below, taken from the entity's id sequence.
        long[] ids = ORM.create().genLongIds(ENTITY, 3);
        HisInitBoApiParam param = new HisInitBoApiParam();
        // Rows with the same number form one business object: the two P001 rows become two dated
        // versions of one object, and the P002 row becomes a second object.
        param.setBoGroupFields(new LinkedHashSet<>(Collections.singletonList("number")));
        param.setDynamicObjects(new DynamicObject[]{
            row(ids[0], "P001", "Engineer", DAY.parse("2020-01-01")),
            row(ids[1], "P001", "Senior engineer", DAY.parse("2022-07-01")),
            row(ids[2], "P002", "Accountant", DAY.parse("2021-03-15"))});

        System.out.println("initBo response: " + HisModelInitController.getInstance().initBo(param));
        printStored();

        // Id 0 and P002's stored boid make this row a new dated version of the existing P002
        // object rather than a new object.
        DynamicObject change = row(0L, "P002", "Senior accountant", DAY.parse("2025-01-01"));
        // After initBo, P002 is stored as a single row, so queryOne finds its boid.
        change.set("boid", QueryServiceHelper.queryOne(ENTITY, "boid",
            new QFilter[]{new QFilter("number", "=", "P002")}).getLong("boid"));
        HisVersionParamBo versionParam = new HisVersionParamBo();
        versionParam.setEntityNumber(ENTITY);
        versionParam.setHisDyns(new DynamicObject[]{change});
        System.out.println("hisVersionChange response success: "
            + HisModelController.getInstance().hisVersionChange(versionParam).isSuccess());
        printStored();
    }

    /**
     * Reads every stored row of the entity with no filter, sorted by boid, then iscurrentversion,
     * then bsed, so each object's versions print together; call it after each controller step to
     * see what was stored.
     */
    private static void printStored() {
        System.out.println("stored rows (boid, hisversion, bsed, bsled, datastatus, iscurrentversion, name):");
        for (DynamicObject stored : QueryServiceHelper.query(ENTITY,
                "boid,hisversion,bsed,bsled,datastatus,iscurrentversion,name", null, "boid,iscurrentversion,bsed")) {
            System.out.println("  " + stored.getLong("boid") + ", " + stored.getString("hisversion") + ", "
                + DAY.format(stored.getDate("bsed")) + ", " + DAY.format(stored.getDate("bsled")) + ", "
                + stored.getString("datastatus") + ", " + stored.getBoolean("iscurrentversion") + ", "
                + stored.getString("name"));
        }
    }

    /**
     * Saves four bos_entityobject rows whose id and number are both the entity number. It then
     * saves a group DEMO_GROUP naming the three event entities, and an hrcs_entityevent row that
     * ties demo_position to the group through the same number.
     */
    private static void registerEventGroup() {
        for (String number : new String[]{ENTITY, "hrcs_event", "hrcs_busievent", "hrcs_versionevent"}) {
            DynamicObject entityObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            entityObject.set("id", number);
            entityObject.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{entityObject});
        }
        DynamicObject group = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_evententityreg"));
        group.set("number", "DEMO_GROUP");
        group.set("evententity", "hrcs_event");
        group.set("busevententity", "hrcs_busievent");
        group.set("hisevententity", "hrcs_versionevent");
        DynamicObject entityEvent = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_entityevent"));
        entityEvent.set("number", "DEMO_GROUP");
        entityEvent.set("entity", ENTITY);
        SaveServiceHelper.save(new DynamicObject[]{group, entityEvent});
    }

    /**
     * Builds an unsaved row with only id, number, name and bsed; boid, hisversion, bsled and the
     * status fields are left unset, and printStored shows what the controllers put there.
     */
    private static DynamicObject row(long id, String number, String name, Date bsed) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("bsed", bsed);
        return row;
    }
}

/*
 * Example start: does the platform's part for the history-model init controller and no more. The
 * demo entity demo_position is defined by metadata/demo_position.json; the example builds three
 * import rows for two positions (P001 with two dated rows, P002 with one), calls
 * HisModelInitController.getInstance().initBo grouped by number, and prints the response and the
 * stored rows.
 */
package kd.hr.hbp.example;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;

public class HisInitExample {

    private static final String ENTITY = "demo_position";

    public static void main(String[] args) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long[] ids = ORM.create().genLongIds(ENTITY, 3);
        HisInitBoApiParam param = new HisInitBoApiParam();
        param.setBoGroupFields(new LinkedHashSet<>(Collections.singletonList("number")));
        param.setDynamicObjects(new DynamicObject[]{
            row(ids[0], "P001", "Engineer", day.parse("2020-01-01")),
            row(ids[1], "P001", "Senior engineer", day.parse("2022-07-01")),
            row(ids[2], "P002", "Accountant", day.parse("2021-03-15"))});

        System.out.println("initBo response: " + HisModelInitController.getInstance().initBo(param));
        System.out.println("stored rows (boid, hisversion, bsed, bsled, datastatus, iscurrentversion):");
        for (DynamicObject stored : QueryServiceHelper.query(ENTITY,
                "boid,hisversion,bsed,bsled,datastatus,iscurrentversion", null, "boid,iscurrentversion,bsed")) {
            System.out.println("  " + stored.getLong("boid") + ", " + stored.getString("hisversion") + ", "
                + day.format(stored.getDate("bsed")) + ", " + day.format(stored.getDate("bsled")) + ", "
                + stored.getString("datastatus") + ", " + stored.getBoolean("iscurrentversion"));
        }
    }

    private static DynamicObject row(long id, String number, String name, Date bsed) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("bsed", bsed);
        return row;
    }
}

/*
 * Checks AppIdServiceHelper.getPermAppId against three saved bizapp rows, an entity row for
 * t_permapp and a perm_bizobjapp row linking t_permapp to APPB. Asking from APPA or from the
 * linked APPB is expected to return that same app. Asking from the unlinked APPC is expected to
 * fall back to APPA.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;

public class AppIdServiceHelperTest {

    @Before
    public void setUp() {
        // Runs before any save so that rows left by other tests cannot change the expected
        // answers.
        MemoryStore.clear();
        // t_permapp is owned by app number hbp_ta (id APPA).
        save("bos_devportal_bizapp", "APPA", "hbp_ta");
        save("bos_devportal_bizapp", "APPB", "hbp_tb");
        save("bos_devportal_bizapp", "APPC", "hbp_tc");
        save("bos_entityobject", "t_permapp", "t_permapp");
        // Built here rather than through save() because it sets bizobj_id and bizapp_id instead of
        // id and number. The second assertion depends on this link.
        DynamicObject publicApp = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_bizobjapp"));
        publicApp.set("bizobj_id", "t_permapp");
        publicApp.set("bizapp_id", "APPB");
        SaveServiceHelper.save(new DynamicObject[] {publicApp});
    }

    /**
     * Saves one row of the given entity with only id and number set.
     */
    private static void save(String entity, String id, String number) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        row.set("id", id);
        row.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    public void ownerAppThenPublicAppElseOwnerApp() {
        assertEquals("APPA", AppIdServiceHelper.getPermAppId("APPA", "t_permapp"));
        assertEquals("APPB", AppIdServiceHelper.getPermAppId("APPB", "t_permapp"));
        // APPC has a bizapp row but no perm_bizobjapp link, so the expected answer is APPA, not
        // the asking app.
        assertEquals("APPA", AppIdServiceHelper.getPermAppId("APPC", "t_permapp"));
    }
}

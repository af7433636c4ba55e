// Stand-in for the platform's class BaseDataServiceHelper: base-data control rules of an entity.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Whether the entity is base data under organisation control: it has a create org and a control strategy. */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        return properties.containsKey("createorg") && properties.containsKey("ctrlstrategy");
    }

    /**
     * Called before base data rows are deleted, to drop what the platform keeps beside them (their
     * assignment to using organisations). The stand-in keeps no such records beside the rows, so
     * there is nothing to drop.
     */
    public static void baseDataDeleteHandler(DynamicObject[] dataEntities) {
        // nothing is kept beside the rows in the stand-in store
    }
}

/*
 * Entries of history-model entities: each entry row carries the id of its business object across
 * versions in a field whose name ends with "entryboid". These helpers find that field and reject
 * an entry that has none.
 */
package kd.hr.hbp.common.util;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class HRHisEntryObjectUtils {

    private static final String ENTRY_BOID_SUFFIX = "entryboid";

    private HRHisEntryObjectUtils() {
    }

    /** The name of the entry's boid field, or null when the entry's rows have none. */
    public static String getEntryBoIdFiledName(DynamicObjectCollection entry) {
        DynamicObjectType rowType = entry.getDynamicObjectType();
        if (rowType == null) {
            return null;
        }
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property.getName().toLowerCase(Locale.ROOT).endsWith(ENTRY_BOID_SUFFIX)) {
                return property.getName();
            }
        }
        return null;
    }

    public static void validateEntry(DynamicObjectCollection entry) {
        if (getEntryBoIdFiledName(entry) == null) {
            DynamicObjectType rowType = entry.getDynamicObjectType();
            throw new KDBizException(String.format(ResManager.loadKDString("单据体“%s”缺少“entryboid”字段。",
                "HRHisEntryObjectUtils_0", "hrmp-hbp-business", new Object[0]), rowType == null ? "" : rowType.getName()));
        }
    }
}

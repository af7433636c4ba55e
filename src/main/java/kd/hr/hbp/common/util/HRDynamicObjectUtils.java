/*
 * DynamicObject helpers: short text forms of rows for log lines, and copy, which carries the
 * values of every property the source and target types share from one row into another. The
 * target keeps its own primary key (callers give the copy its own id). When entries are copied,
 * each source row becomes a new target row with an empty key, so saving the copy gives its rows
 * new ids instead of taking over the source's.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static String hisDynaObjectToString(DynamicObject dynamicObject) {
        return String.valueOf(dynamicObject);
    }

    public static String hisDynaObjectArrToString(DynamicObject[] dynamicObjects) {
        return dynamicObjects == null ? "null" : hisDynaObjectArrToString(Arrays.asList(dynamicObjects));
    }

    public static String hisDynaObjectArrToString(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects == null) {
            return "null";
        }
        return dynamicObjects.stream().map(HRDynamicObjectUtils::hisDynaObjectToString)
            .collect(Collectors.joining(", ", "[", "]"));
    }

    /** Copies every shared property, entries included. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), true);
    }

    /**
     * Copies the shared properties except the primary key and the names in ignoreKeys; entry
     * collections (entries, multi-select values) only when copyEntries is true.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean copyEntries) {
        DataEntityPropertyCollection targetProperties = target.getDynamicObjectType().getProperties();
        IDataEntityProperty primaryKey = source.getDynamicObjectType().getPrimaryKey();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property == primaryKey || !targetProperties.containsKey(name)
                || ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                if (copyEntries) {
                    copyRows(source.getDynamicObjectCollection(name), target.getDynamicObjectCollection(name));
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    private static void copyRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        targetRows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            copy(sourceRow, targetRows.addNew(), Collections.emptySet(), true);
        }
    }
}

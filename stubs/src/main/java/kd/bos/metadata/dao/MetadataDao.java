// Stand-in for the platform's class MetadataDao: the runtime and designer metadata of a form, read from the entity's metadata JSON.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.ext.hr.timeline.control.TimeLineConfigAp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.MetadataReader;

public class MetadataDao {

    private static final Map<String, String> NUMBER_BY_ID = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** The form's id: the "formId" of its metadata, else its number; null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        Map<String, Object> json = MetadataReader.raw(number);
        if (json == null) {
            return null;
        }
        String id = (String) json.getOrDefault("formId", number);
        NUMBER_BY_ID.put(id, number);
        return id;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> json = json(id);
        if (json == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            List<ControlAp<?>> items = new ArrayList<>();
            for (Map<String, Object> item : list(map(json.get("form")).get("items"))) {
                // In this stub only a control whose type is TimeLineConfigAp carries any settings,
                // and every other control becomes an empty ControlAp, unlike the platform, which
                // reads each control into its own control type with its properties.
                items.add("TimeLineConfigAp".equals(item.get("type")) ? new TimeLineConfigAp(item) : new ControlAp<>());
            }
            return new FormMetadata(items);
        }
        List<EntityItem<?>> items = new ArrayList<>();
        for (Map<String, Object> field : list(json.get("fields"))) {
            String key = (String) field.get("key");
            // Each field here is a plain EntityItem holding only its key, unless it has selData,
            // unlike the platform, which gives every field its own field type and settings.
            items.add(field.containsKey("selData") ? new HisModelBasedataField(key, (String) field.get("selData")) : new EntityItem<>(key));
        }
        return new EntityMetadata(items);
    }

    /** The designer view of a form: "entitymeta" holds "Items", one map per field with Key, Id and the field's "designer" settings. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        Map<String, Object> json = json(id);
        if (json == null) {
            return null;
        }
        List<HashMap<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> field : list(json.get("fields"))) {
            HashMap<String, Object> item = new HashMap<>(map(field.get("designer")));
            item.put("Key", field.get("key"));
            item.put("Id", field.getOrDefault("id", field.get("key")));
            items.add(item);
        }
        Map<String, Object> entityMeta = new HashMap<>();
        entityMeta.put("Items", items);
        Map<String, Object> designMeta = new HashMap<>();
        designMeta.put("entitymeta", entityMeta);
        return designMeta;
    }

    private static Map<String, Object> json(String id) {
        return id == null ? null : MetadataReader.raw(NUMBER_BY_ID.getOrDefault(id, id));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
    }
}

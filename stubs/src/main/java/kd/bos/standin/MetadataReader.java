/*
 * Part of the platform stand-in: reads entity metadata from metadata/<number>.json on the classpath and
 * builds the entity types from it. A file holds "number", "kind" (bill, basedata or query), "name",
 * "table", "appId", "bizAppNumber", "pkType" (long or string), "nameProperty", "joinEntities" (query),
 * "fields" (each with "key", "type", "name", "alias", "mustInput", "default", "ref", "scale", "refId",
 * and "fields" for an entry) and, for forms, a "form" part read by the form metadata stand-ins.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;

public final class MetadataReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Map<String, Map<String, Object>> RAW = new ConcurrentHashMap<>();

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MetadataReader() {
    }

    /** The parsed JSON of an entity or form, or null when the classpath has none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> raw(String number) {
        if (number == null) {
            return null;
        }
        String key = number.toLowerCase(Locale.ROOT);
        Map<String, Object> cached = RAW.get(key);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        Map<String, Object> json = Collections.emptyMap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("metadata/" + number + ".json")) {
            if (in != null) {
                json = MAPPER.readValue(in, Map.class);
            }
        } catch (IOException e) {
            throw new KDException("Metadata of " + number + " cannot be read: " + e.getMessage(), e);
        }
        RAW.put(key, json);
        return json.isEmpty() ? null : json;
    }

    public static boolean exists(String number) {
        return raw(number) != null;
    }

    public static MainEntityType getEntityType(String number) {
        if (number == null) {
            throw new KDException("Entity number is empty.");
        }
        return TYPES.computeIfAbsent(number.toLowerCase(Locale.ROOT), key -> build(number));
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String number) {
        Map<String, Object> json = raw(number);
        if (json == null) {
            throw new KDException(String.format("Entity %s has no metadata.", number));
        }
        String name = (String) json.getOrDefault("number", number);
        String kind = (String) json.getOrDefault("kind", "bill");
        MainEntityType type;
        if ("basedata".equals(kind)) {
            type = new BasedataEntityType(name);
            ((BasedataEntityType) type).setNameProperty((String) json.getOrDefault("nameProperty", "name"));
        } else if ("query".equals(kind)) {
            type = new QueryEntityType(name);
            for (Object join : (List<Object>) json.getOrDefault("joinEntities", Collections.emptyList())) {
                ((QueryEntityType) type).addJoinEntity((String) join);
            }
        } else {
            type = new MainEntityType(name);
        }
        type.setAlias((String) json.getOrDefault("table", name));
        type.setDisplayName(new LocaleString((String) json.getOrDefault("name", name)));
        type.setAppId((String) json.getOrDefault("appId", ""));
        type.setBizAppNumber((String) json.getOrDefault("bizAppNumber", ""));
        Class<?> pkClass = "string".equals(json.get("pkType")) ? String.class : Long.class;
        type.registerProperty(new PKFieldProp("id", pkClass), true);
        addFields(type, (List<Map<String, Object>>) json.getOrDefault("fields", Collections.emptyList()));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType owner, List<Map<String, Object>> fields) {
        for (Map<String, Object> field : fields) {
            String key = (String) field.get("key");
            String fieldType = (String) field.getOrDefault("type", "text");
            DynamicProperty property;
            switch (fieldType) {
                case "entry":
                case "subentry":
                case "linkentry":
                    EntryType entryType = "subentry".equals(fieldType) ? new SubEntryType(key)
                        : "linkentry".equals(fieldType) ? new LinkEntryType(key) : new EntryType(key);
                    entryType.registerProperty(new PKFieldProp("id", Long.class), true);
                    entryType.registerProperty(new FieldProp("seq", Integer.class), false);
                    addFields(entryType, (List<Map<String, Object>>) field.getOrDefault("fields", Collections.emptyList()));
                    property = new DynamicCollectionProperty(key, entryType);
                    break;
                case "mulbasedata":
                    DynamicObjectType itemType = new DynamicObjectType(key);
                    itemType.registerProperty(new PKFieldProp("pkid", Long.class), true);
                    itemType.registerProperty(new BasedataProp("fbasedataid", (String) field.get("ref")), false);
                    property = new MulBasedataProp(key, itemType);
                    break;
                case "basedata":
                    property = new BasedataProp(key, (String) field.get("ref"));
                    break;
                case "user":
                    property = new BasedataProp(key, (String) field.getOrDefault("ref", "bos_user"));
                    break;
                case "creator":
                    property = new CreaterProp(key, (String) field.getOrDefault("ref", "bos_user"));
                    break;
                default:
                    property = simpleField(key, fieldType, field);
            }
            property.setAlias((String) field.getOrDefault("alias", "f" + key));
            property.setDisplayName(new LocaleString((String) field.getOrDefault("name", key)));
            owner.registerProperty(property, false);
        }
    }

    private static FieldProp simpleField(String key, String fieldType, Map<String, Object> field) {
        FieldProp property;
        switch (fieldType) {
            case "long":
                property = new LongProp(key);
                ((LongProp) property).setRefId(Boolean.TRUE.equals(field.get("refId")));
                break;
            case "integer":
                property = new FieldProp(key, Integer.class);
                break;
            case "boolean":
                property = new FieldProp(key, Boolean.class);
                break;
            case "date":
                property = new FieldProp(key, Date.class);
                break;
            case "datetime":
                property = new FieldProp(key, java.sql.Timestamp.class);
                break;
            case "createtime":
                property = new CreateDateProp(key);
                break;
            case "decimal":
                property = new DecimalProp(key);
                ((DecimalProp) property).setScale(((Number) field.getOrDefault("scale", 10)).intValue());
                break;
            case "time":
                property = new TimeProp(key);
                break;
            case "flex":
                property = new FlexProp(key);
                break;
            case "text":
                property = new FieldProp(key, String.class);
                break;
            default:
                throw new KDException(String.format("Field %s has an unknown type %s.", key, fieldType));
        }
        property.setMustInput(Boolean.TRUE.equals(field.get("mustInput")));
        property.setDefValue(field.get("default"));
        return property;
    }
}

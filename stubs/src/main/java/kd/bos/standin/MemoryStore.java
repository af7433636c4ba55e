/*
 * Part of the platform stand-in: the in-memory database. One table per entity number holds a record per
 * primary key; a record maps lower-case property names to stored values (references as ids, entries as
 * lists of row records). Saving writes only the properties of the saved object's type, so an object
 * loaded with a few fields leaves the others as stored. Filters are evaluated here, following
 * "a.b" paths through references and entries, and writes are journaled for the running transaction.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new HashMap<>();

    private static final int LOAD_DEPTH = 2;

    private MemoryStore() {
    }

    /** Values of a path that passes through an entry: one per row. */
    public static final class MultiValue extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    /** Empties every table. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The numbers (lower case) of the entities that have stored records. */
    public static synchronized List<String> entityNumbers() {
        List<String> numbers = new ArrayList<>();
        TABLES.forEach((number, table) -> {
            if (!table.isEmpty()) {
                numbers.add(number);
            }
        });
        return numbers;
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String entityNumber) {
        return TABLES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    private static String key(IDataEntityProperty property) {
        return property.getName().toLowerCase(Locale.ROOT);
    }

    /** The primary key in the form the table keys it by. */
    public static Object pkKey(DynamicObjectType type, Object pk) {
        Class<?> pkClass = ((DynamicSimpleProperty) type.getPrimaryKey()).getPropertyType();
        return DynamicSimpleProperty.convert(pkClass, pk, type.getPrimaryKey().getName());
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || pk instanceof String && ((String) pk).trim().isEmpty();
    }

    // ------------------------------------------------------------------ writes

    public static synchronized void save(DynamicObject dataEntity) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(type.getName());
        assignPk(dataEntity);
        Object pk = pkKey(mainType, dataEntity.getPkValue());
        LinkedHashMap<Object, Map<String, Object>> table = table(mainType.getName());
        Map<String, Object> existing = table.get(pk);
        Map<String, Object> before = existing == null ? null : deepCopy(existing);
        Map<String, Object> record = existing == null ? new HashMap<>() : existing;
        writeRecord(dataEntity, record);
        table.put(pk, record);
        journal(mainType.getName(), pk, before);
    }

    private static void assignPk(DynamicObject dataEntity) {
        IDataEntityProperty primaryKey = dataEntity.getDynamicObjectType().getPrimaryKey();
        if (primaryKey != null && isEmptyPk(dataEntity.getPkValue())) {
            dataEntity.set(primaryKey.getName(), ID.genLongId());
        }
    }

    private static void writeRecord(DynamicObject dataEntity, Map<String, Object> record) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(property);
            if (property instanceof ICollectionProperty) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 0;
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    seq++;
                    assignPk(row);
                    if (row.getDynamicObjectType().getProperties().containsKey("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    Map<String, Object> rowRecord = new HashMap<>();
                    writeRecord(row, rowRecord);
                    rows.add(rowRecord);
                }
                record.put(key(property), rows);
            } else if (property instanceof IComplexProperty) {
                record.put(key(property), value == null ? null : ((DynamicObject) value).getPkValue());
            } else {
                record.put(key(property), copyValue(value));
            }
        }
    }

    public static synchronized int delete(String entityNumber, Collection<?> pks) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        LinkedHashMap<Object, Map<String, Object>> table = table(mainType.getName());
        int count = 0;
        for (Object pk : pks) {
            Object key = pkKey(mainType, pk);
            Map<String, Object> removed = table.remove(key);
            if (removed != null) {
                count++;
                journal(mainType.getName(), key, removed);
            }
        }
        return count;
    }

    private static void journal(String entityNumber, Object pk, Map<String, Object> before) {
        TX.journal(() -> {
            synchronized (MemoryStore.class) {
                if (before == null) {
                    table(entityNumber).remove(pk);
                } else {
                    table(entityNumber).put(pk, before);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> record) {
        Map<String, Object> copy = new HashMap<>();
        record.forEach((k, v) -> {
            if (v instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : (List<Object>) v) {
                    rows.add(deepCopy((Map<String, Object>) row));
                }
                copy.put(k, rows);
            } else {
                copy.put(k, copyValue(v));
            }
        });
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof java.sql.Timestamp) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ------------------------------------------------------------------ reads

    /** The records of an entity that pass every filter (null elements are no condition), in orderBy order. */
    public static synchronized List<Map<String, Object>> select(String entityNumber, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : table(type.getName()).values()) {
            if (matches(type, record, filters)) {
                result.add(record);
            }
        }
        sort(type, result, orderBy);
        return result;
    }

    public static synchronized Map<String, Object> find(DynamicObjectType type, Object pk) {
        return isEmptyPk(pk) ? null : table(type.getName()).get(pkKey(type, pk));
    }

    /** A loaded object of the given type (or of a sub-type holding a few of its properties). */
    public static synchronized DynamicObject toObject(DynamicObjectType type, Map<String, Object> record) {
        return toObject(type, record, LOAD_DEPTH);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record, int depth) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!record.containsKey(key(property))) {
                continue;
            }
            Object stored = record.get(key(property));
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(property);
                DynamicObjectType itemType = ((ICollectionProperty) property).getItemType();
                for (Map<String, Object> rowRecord : (List<Map<String, Object>>) stored) {
                    DynamicObject row = toObject(itemType, rowRecord, depth);
                    rows.add(row);
                }
            } else if (property instanceof IComplexProperty) {
                dataEntity.set(property, stored == null ? null : reference(((IComplexProperty) property).getComplexType(), stored, depth - 1));
            } else {
                dataEntity.set(property, copyValue(stored));
            }
        }
        dataEntity.getDataEntityState().setFromDatabase(true);
        return dataEntity;
    }

    /** The referenced record as an object; one that is not stored comes back holding only its key. */
    public static synchronized DynamicObject loadReference(DynamicObjectType refType, Object pk) {
        return reference(refType, pk, LOAD_DEPTH - 1);
    }

    private static DynamicObject reference(DynamicObjectType refType, Object pk, int depth) {
        Map<String, Object> record = find(refType, pk);
        if (record != null && depth >= 0) {
            return toObject(refType, record, depth);
        }
        DynamicObject idOnly = new DynamicObject(refType);
        idOnly.set(refType.getPrimaryKey().getName(), pk);
        idOnly.getDataEntityState().setFromDatabase(record != null);
        return idOnly;
    }

    /** The names of a field list ("a, b.c"); null, empty or "*" mean every property. */
    public static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        if (fields != null) {
            for (String name : fields.split(",")) {
                if (!name.trim().isEmpty() && !"*".equals(name.trim())) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** The type an object loaded with this field list has: the top-level properties the names start with. */
    public static DynamicObjectType loadType(MainEntityType type, String fields) {
        List<String> names = fieldNames(fields);
        if (names.isEmpty()) {
            return type;
        }
        Set<String> topLevel = new LinkedHashSet<>();
        for (String name : names) {
            String first = name.split("\\.")[0];
            if (!type.getProperties().containsKey(first)) {
                if (first.endsWith("_id") && type.getProperties().get(first.substring(0, first.length() - 3)) instanceof IComplexProperty) {
                    first = first.substring(0, first.length() - 3);
                } else {
                    throw new ORMArgInvalidException(String.format("The entity %s has no property %s.", type.getName(), first));
                }
            }
            topLevel.add(first);
        }
        return type.createSubType(topLevel);
    }

    /** The value at a path of a record: a reference alone gives its id, an entry gives one value per row. */
    public static synchronized Object resolve(DynamicObjectType type, Map<String, Object> record, String path) {
        return resolve(type, record, path.trim().split("\\."), 0);
    }

    @SuppressWarnings("unchecked")
    private static Object resolve(DynamicObjectType type, Map<String, Object> record, String[] parts, int index) {
        String part = parts[index];
        boolean last = index == parts.length - 1;
        IDataEntityProperty property = type.getProperties().get(part);
        if (property == null && part.endsWith("_id")) {
            property = type.getProperties().get(part.substring(0, part.length() - 3));
            if (!(property instanceof IComplexProperty) || !last) {
                property = null;
            }
        }
        if (property == null) {
            throw new ORMArgInvalidException(String.format("The entity %s has no property %s.", type.getName(), String.join(".", parts)));
        }
        Object stored = record == null ? null
            : record.containsKey(key(property)) ? record.get(key(property)) : ((DynamicProperty) property).getDefaultValue(null);
        if (property instanceof ICollectionProperty) {
            DynamicObjectType itemType = ((ICollectionProperty) property).getItemType();
            MultiValue values = new MultiValue();
            List<Map<String, Object>> rows = stored instanceof List ? (List<Map<String, Object>>) stored : Collections.emptyList();
            for (Map<String, Object> row : rows) {
                Object value = last ? row.get(key(itemType.getPrimaryKey())) : resolve(itemType, row, parts, index + 1);
                if (last && itemType.getProperties().containsKey("fbasedataid")) {
                    value = row.get("fbasedataid");
                }
                if (value instanceof MultiValue) {
                    values.addAll((MultiValue) value);
                } else {
                    values.add(value);
                }
            }
            return values;
        }
        if (property instanceof IComplexProperty) {
            if (last) {
                return stored;
            }
            DynamicObjectType refType = ((IComplexProperty) property).getComplexType();
            Map<String, Object> refRecord = find(refType, stored);
            if (refRecord == null) {
                return null;
            }
            return resolve(refType, refRecord, parts, index + 1);
        }
        return stored;
    }

    // ------------------------------------------------------------------ filters

    public static boolean matches(DynamicObjectType type, Map<String, Object> record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(type, record, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObjectType type, Map<String, Object> record, QFilter filter) {
        boolean result = test(type, record, filter);
        for (QFilter.QFilterNest nest : filter.getNests()) {
            boolean other = matches(type, record, nest.getFilter());
            result = "AND".equals(nest.getOp()) ? result && other : result || other;
        }
        return result;
    }

    private static boolean test(DynamicObjectType type, Map<String, Object> record, QFilter filter) {
        Object actual = resolve(type, record, filter.getProperty());
        if (actual instanceof MultiValue) {
            for (Object one : (MultiValue) actual) {
                if (test(one, filter.getCP(), filter.getValue())) {
                    return true;
                }
            }
            return false;
        }
        return test(actual, filter.getCP(), filter.getValue());
    }

    private static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            // A record whose value at the path is null passes "!=" and "<>" against any non-null
            // value, because compare gives null and same then gives false; in SQL a comparison
            // with NULL is never true, so such a row would be left out there.
            case "!=":
            case "<>":
                return !same(actual, expected);
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer order = compare(actual, expected);
                if (order == null) {
                    return false;
                }
                return ">".equals(cp) ? order > 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0 : order <= 0;
            case "in":
                return valuesOf(expected).stream().anyMatch(v -> same(actual, v));
            // A null stored value likewise passes "not in" whenever the list holds no null,
            // whereas in SQL a NULL column never satisfies NOT IN.
            case "not in":
                return valuesOf(expected).stream().noneMatch(v -> same(actual, v));
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new ORMArgInvalidException("Unknown filter operator " + cp);
        }
    }

    private static Collection<?> valuesOf(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected instanceof long[]) {
            return Arrays.stream((long[]) expected).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(expected);
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static boolean same(Object actual, Object expected) {
        Integer order = compare(actual, expected);
        return order != null && order == 0;
    }

    /** Compares a stored value with a filter or sort value, converting the second to the first's kind; null when they cannot be compared. */
    public static Integer compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            if (actual == null && expected == null) {
                return 0;
            }
            // A null stored value counts as equal to an empty string here, so "=" with "" matches
            // unset fields; on databases that keep an empty string apart from NULL, SQL would not
            // match them.
            if (actual == null && expected instanceof String && ((String) expected).isEmpty()) {
                return 0;
            }
            return null;
        }
        try {
            if (actual instanceof Boolean) {
                return Boolean.compare((Boolean) actual, (Boolean) DynamicSimpleProperty.convert(Boolean.class, expected, ""));
            }
            if (actual instanceof Number) {
                BigDecimal right = expected instanceof Number || expected instanceof String || expected instanceof Character
                    ? (BigDecimal) DynamicSimpleProperty.convert(BigDecimal.class, expected.toString(), "") : null;
                return right == null ? null : new BigDecimal(actual.toString()).compareTo(right);
            }
            if (actual instanceof Date) {
                Date right = (Date) DynamicSimpleProperty.convert(Date.class, expected, "");
                return right == null ? null : Long.compare(((Date) actual).getTime(), right.getTime());
            }
        } catch (RuntimeException e) {
            return null;
        }
        return actual.toString().compareTo(expected.toString());
    }

    // ------------------------------------------------------------------ order

    /** Sorts records by an "a asc, b desc" list; nulls first. */
    public static void sort(DynamicObjectType type, List<Map<String, Object>> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object left = resolve(type, a, words[0]);
                Object right = resolve(type, b, words[0]);
                if (left == null || right == null) {
                    return left == null ? (right == null ? 0 : -1) : 1;
                }
                Integer order = compare(left, right);
                return order == null ? 0 : order;
            };
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        records.sort(comparator);
    }
}

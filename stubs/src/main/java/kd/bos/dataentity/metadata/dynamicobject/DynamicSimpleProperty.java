// Stand-in for the platform's class DynamicSimpleProperty: a plain value of one Java type, converted on set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final Class<?> propertyType;

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name);
        this.propertyType = propertyType;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * This stub always answers false, whereas the platform's simple property reports the
     * encryption setting that its metadata declares for the field.
     */
    @Override
    public boolean isEncrypt() {
        return false;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        return convert(propertyType, value, getName());
    }

    /** Converts a value to the given Java type the way the data layer stores it. */
    public static Object convert(Class<?> type, Object value, String name) {
        if (value instanceof DataEntityBase && type != Object.class) {
            value = ((DataEntityBase) value).getPkValue();
        }
        if (value == null || type == Object.class) {
            if (value == null && (type == Long.class || type == Integer.class || type == Boolean.class || type == BigDecimal.class)) {
                return convert(type, "", name);
            }
            return value;
        }
        try {
            if (type == String.class) {
                if (value instanceof ILocaleString) {
                    return ((ILocaleString) value).getLocaleValue();
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return value.toString();
            }
            if (type == Long.class || type == Integer.class) {
                long number;
                if (value instanceof Number) {
                    number = ((Number) value).longValue();
                } else if (value instanceof Boolean) {
                    number = ((Boolean) value) ? 1L : 0L;
                } else {
                    String text = value.toString().trim();
                    number = text.isEmpty() ? 0L : new BigDecimal(text).longValue();
                }
                return type == Long.class ? (Object) number : (Object) (int) number;
            }
            if (type == Boolean.class) {
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String text = value.toString().trim();
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            }
            if (type == BigDecimal.class) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                String text = value.toString().trim();
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            }
            if (type == Date.class || type == Timestamp.class) {
                Date date;
                if (value instanceof Date) {
                    date = (Date) value;
                } else if (value instanceof Number) {
                    date = new Date(((Number) value).longValue());
                } else {
                    date = parseDate(value.toString().trim());
                }
                if (date == null) {
                    return null;
                }
                if (type == Timestamp.class) {
                    return date instanceof Timestamp ? date : new Timestamp(date.getTime());
                }
                return date instanceof Timestamp ? new Date(date.getTime()) : date;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new ORMArgInvalidException(String.format("Value '%s' does not fit property %s (%s).", value, name, type.getSimpleName()));
        }
        return value;
    }

    private static Date parseDate(String text) throws ParseException {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(text);
    }
}

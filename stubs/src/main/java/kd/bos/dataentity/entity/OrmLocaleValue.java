// Stand-in for the platform's class OrmLocaleValue: the values of a multi-language text, keyed by language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().name());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }
}

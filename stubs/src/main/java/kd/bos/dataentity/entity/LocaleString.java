// Stand-in for the platform's class LocaleString: a multi-language text built from the current language's value.
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    private static final long serialVersionUID = 1L;

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}

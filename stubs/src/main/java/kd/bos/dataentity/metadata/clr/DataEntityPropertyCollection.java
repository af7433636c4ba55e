// Stand-in for the platform's class DataEntityPropertyCollection: the properties of a type, looked up by name regardless of case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public List<ICollectionProperty> getCollectionProperties(boolean includeLocale) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty && (includeLocale || !(property instanceof DynamicLocaleProperty))) {
                result.add((ICollectionProperty) property);
            }
        }
        return result;
    }
}

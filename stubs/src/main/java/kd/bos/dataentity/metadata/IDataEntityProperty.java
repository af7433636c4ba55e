// Stand-in for the platform's interface IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getTableGroup();

    int getOrdinal();

    Object getValue(Object dataEntity);
}

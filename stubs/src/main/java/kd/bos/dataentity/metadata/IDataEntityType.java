// Stand-in for the platform's interface IDataEntityType: the metadata of an entity or an entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();
}

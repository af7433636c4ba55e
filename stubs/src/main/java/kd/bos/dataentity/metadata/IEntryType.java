// Stand-in for the platform's interface IEntryType: the type of an entry's rows.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
    IDataEntityProperty getSeqProperty();
}

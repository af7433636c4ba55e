// Stand-in for the platform's interface ISimpleProperty: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isEncrypt();
}

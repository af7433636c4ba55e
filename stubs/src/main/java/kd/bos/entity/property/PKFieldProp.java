// Stand-in for the platform's class PKFieldProp: the primary-key field of an entity or entry.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}

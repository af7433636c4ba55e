// Stand-in for the platform's class FlexProp: a flexible field whose value is the id of a combination of other fields.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {

    private String basePropertyKey = "";

    public FlexProp(String name) {
        super(name, Long.class);
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}

// Stand-in for the platform's class LongProp: a whole-number field; isRefId tells whether it holds another entity's id.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private boolean refId;

    public LongProp(String name) {
        super(name, Long.class);
    }

    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}

// Stand-in for the platform's class DecimalProp: a decimal field with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}

// Stand-in for the platform's class CreateDateProp: the field that records when a row was created.
package kd.bos.entity.property;

import java.util.Date;

public class CreateDateProp extends FieldProp {

    public CreateDateProp(String name) {
        super(name, Date.class);
    }
}

// Stand-in for the platform's class CreaterProp: the reference to the user who created a row.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    public CreaterProp(String name, String refEntityNumber) {
        super(name, refEntityNumber);
    }
}

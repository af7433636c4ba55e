// Stand-in for the platform's class Control: a control on a form, known by its key.
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }
}

// Stand-in for the platform's class ControlAp: one control of a form's design metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {

    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

// Stand-in for the platform's class ControlAp: one control of a form's design metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
}

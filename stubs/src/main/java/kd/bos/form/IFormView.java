// Stand-in for the platform's interface IFormView: the open form a plug-in talks to.
package kd.bos.form;

public interface IFormView {
    void showErrorNotification(String message);
}

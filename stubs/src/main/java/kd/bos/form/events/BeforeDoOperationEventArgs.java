// Stand-in for the platform's class BeforeDoOperationEventArgs: the event before a form operation runs, which a plug-in may cancel.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

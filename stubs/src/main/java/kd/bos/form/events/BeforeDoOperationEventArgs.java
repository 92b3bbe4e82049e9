// Stand-in for the platform's BeforeDoOperationEventArgs: raised before a form operation runs; cancellable.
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

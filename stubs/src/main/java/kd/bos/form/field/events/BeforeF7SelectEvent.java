// Stand-in for the platform's BeforeF7SelectEvent: raised before a reference picker opens on a grid row; cancellable.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {

    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

// Stand-in for the platform's TXHandle. Plain: the stand-in store commits each statement at once, so a
// handle only records commit/rollback marks; nothing is rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean committed;

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void close() {
    }
}

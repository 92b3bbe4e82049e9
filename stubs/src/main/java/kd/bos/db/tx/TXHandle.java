// Stand-in for the platform's TXHandle, on the stand-in store's one H2 connection. The first handle begins the
// transaction and ends it when closed: committed, or rolled back when marked. A required handle inside it joins
// it (its rollback mark rolls the whole back); a requiresNew handle inside it holds a savepoint, undone when it is
// marked for rollback. Plain: a requiresNew inside a transaction sees and shares its connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private static TXHandle first;
    private final boolean owner;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    private TXHandle(boolean owner, Savepoint savepoint) {
        this.owner = owner;
        this.savepoint = savepoint;
    }

    static synchronized TXHandle open(boolean isNew) {
        Connection c = Store.connection();
        try {
            if (first == null) {
                c.setAutoCommit(false);
                first = new TXHandle(true, null);
                return first;
            }
            return new TXHandle(false, isNew ? c.setSavepoint() : null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The work done so far stands; the transaction stays open until the handle is closed. */
    public void commit() {
        if (owner && !rollback) {
            try {
                Store.connection().commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        if (owner || savepoint != null) {
            rollback = true;
        } else if (first != null) {
            first.rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            Connection c = Store.connection();
            try {
                if (owner) {
                    first = null;
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                    c.setAutoCommit(true);
                } else if (savepoint != null && rollback) {
                    c.rollback(savepoint);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

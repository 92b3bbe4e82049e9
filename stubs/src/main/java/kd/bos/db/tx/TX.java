// Stand-in for the platform's TX: transactions on the stand-in store's one H2 connection (see TXHandle).
package kd.bos.db.tx;

public class TX {

    /** Joins the open transaction, or begins one. */
    public static TXHandle required() {
        return TXHandle.open(false);
    }

    /** Begins a transaction, or a savepoint of its own inside the open one. */
    public static TXHandle requiresNew() {
        return TXHandle.open(true);
    }
}

// Stand-in for the platform's TX. Plain: hands out plain TXHandles (no real transaction; see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}

// Stand-in for the platform's DB: id generation from one increasing sequence.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);

    public static long[] genLongIds(String tableOrEntity, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }
}

// Stand-in for the platform's ShardingHintContext. Plain: the stand-in store is not sharded, so a hint changes
// nothing; close() declares no checked exception.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}

// Stand-in for the platform's HintCondition: one sharding hint condition (column, type, value); the stand-in store
// is not sharded, so it is only carried.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    private final String column;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String column, FilterType filterType, Object value) {
        this.column = column;
        this.filterType = filterType;
        this.value = value;
    }
}

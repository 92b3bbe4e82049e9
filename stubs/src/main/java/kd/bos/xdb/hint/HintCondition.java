// Stand-in for the platform's HintCondition: one sharding hint condition (column, type, value); the stand-in store
// is not sharded, so none of it is kept.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}

// Stand-in for the platform's sharding FilterType: the kinds of a sharding hint condition.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}

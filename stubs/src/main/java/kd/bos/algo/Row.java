// Stand-in for the platform's algo Row: one flat result row, values by the selected alias.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String alias) {
        return values.get(alias);
    }

    public String getString(String alias) {
        return values.getString(alias);
    }

    public Long getLong(String alias) {
        return values.get(alias) == null ? null : values.getLong(alias);
    }

    public BigDecimal getBigDecimal(String alias) {
        return values.getBigDecimal(alias);
    }
}

// Stand-in for the platform's TableValueSetter: values of new entry rows, by field and row, before they are created.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String key, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new HashMap<>());
        }
        rows.get(row).put(key, value);
    }

    public Object get(String key, int row) {
        return rows.get(row).get(key);
    }

    public int getCount() {
        return rows.size();
    }
}

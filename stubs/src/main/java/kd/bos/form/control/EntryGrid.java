// Stand-in for the platform's EntryGrid: the grid of an entry; its columns are its items, and it keeps the selected
// rows, the column properties and the footer (float-bottom) data it was given.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {

    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private Map<String, String> floatButtomData;

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String key, String property) {
        return columnProperties.getOrDefault(key, Map.of()).get(property);
    }

    public void setFloatButtomData(Map<String, String> data) {
        this.floatButtomData = data;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }
}

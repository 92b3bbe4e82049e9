// Stand-in for the payroll base's ComboFieldParamContainer: a drop-down grid column with its items.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.util.Pair;

public class ComboFieldParamContainer extends FieldParamContainer {

    public void addItems(Pair[] items) {
        @SuppressWarnings("unchecked")
        List<Pair> all = (List<Pair>) params.computeIfAbsent("items", k -> new ArrayList<Pair>());
        if (items != null) {
            all.addAll(Arrays.asList(items));
        }
    }
}

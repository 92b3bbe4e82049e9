// Stand-in for the payroll base's SWCListUtils: null-safe emptiness.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {
    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}

// Stand-in for the payroll base's SWCArrayUtils: null-safe emptiness.
package kd.swc.hsbp.common.util;

public final class SWCArrayUtils {
    private SWCArrayUtils() {
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}

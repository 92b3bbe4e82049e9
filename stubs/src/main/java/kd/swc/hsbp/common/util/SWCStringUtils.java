// Stand-in for the payroll base's SWCStringUtils: null-safe string checks; blank text counts as empty.
package kd.swc.hsbp.common.util;

import java.util.Objects;

public final class SWCStringUtils {
    private SWCStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}

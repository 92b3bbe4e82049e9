// Stand-in for the platform's StringUtils (config client): null-safe string check.
package kd.bos.config.client.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

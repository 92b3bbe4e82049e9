// Stand-in for the HR base's HRStringUtils: split on a character.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    /** The parts between separators; empty parts are dropped, and null gives null. */
    public static String[] split(String s, char separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > from) {
                    parts.add(s.substring(from, i));
                }
                from = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}

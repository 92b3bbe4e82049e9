// Stand-in for the payroll base's SWCDateTimeUtils: date parsing, formatting ("yyyy-MM-dd" by default) and day
// arithmetic in the JVM's time zone.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class SWCDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";

    private SWCDateTimeUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String format(Date date) {
        return format(date, DAY);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    /** The same calendar day (two nulls are equal). */
    public static boolean dayEqualsWithoutTime(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return truncateDate(a).equals(truncateDate(b));
    }

    /** The date at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }
}

// Stand-in for the payroll base's SWCInteDateTimeUtil: formats dates for display in the system (JVM) time zone.
package kd.swc.hsbp.common.util;

import java.util.Date;

public final class SWCInteDateTimeUtil {
    private SWCInteDateTimeUtil() {
    }

    public static String formatTimeWithSystemZone(Date date) {
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** A date field's value as the entity shows it (day precision). */
    public static String formatDate(String entity, String field, Date date) {
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}

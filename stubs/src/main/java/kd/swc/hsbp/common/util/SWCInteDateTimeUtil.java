// Stand-in for the payroll base's SWCInteDateTimeUtil: formats dates for display; times in the system time zone
// (IInteService), dates in the JVM's.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public final class SWCInteDateTimeUtil {
    private SWCInteDateTimeUtil() {
    }

    public static String formatTimeWithSystemZone(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(ServiceFactory.getService(IInteService.class).getSysTimezone().getString("number")));
        return format.format(date);
    }

    /** A date field's value as the entity shows it (day precision). */
    public static String formatDate(String entity, String field, Date date) {
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}

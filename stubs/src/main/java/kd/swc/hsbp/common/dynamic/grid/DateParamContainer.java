// Stand-in for the payroll base's DateParamContainer: a date grid column.
package kd.swc.hsbp.common.dynamic.grid;

import java.text.SimpleDateFormat;

/**
 * Each setter only stores its value in params under its own key.
 */
public class DateParamContainer extends FieldParamContainer {

    public void setMinDate(String minDate) {
        params.put("minDate", minDate);
    }

    public void setMaxDate(String maxDate) {
        params.put("maxDate", maxDate);
    }

    public void setMask(String mask) {
        params.put("mask", mask);
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        params.put("dateFormat", dateFormat);
    }
}

// Stand-in for the payroll base's DecimalFieldParamContainer: a number grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class DecimalFieldParamContainer extends FieldParamContainer {

    public void setScale(Integer scale) {
        params.put("scale", scale);
    }
}

// Stand-in for the payroll base's BooleanParamContainer: a check-box grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class BooleanParamContainer extends FieldParamContainer {
}

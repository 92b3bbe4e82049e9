// Stand-in for the payroll base's TextFieldParamContainer: a text grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class TextFieldParamContainer extends FieldParamContainer {

    public void setMaxLength(int maxLength) {
        params.put("maxLength", maxLength);
    }
}

// Stand-in for the payroll base's AmountFieldParamContainer: an amount grid column (a number with a currency field).
package kd.swc.hsbp.common.dynamic.grid;

public class AmountFieldParamContainer extends DecimalFieldParamContainer {

    public void setCurrencyFieldId(String currencyFieldId) {
        params.put("currencyFieldId", currencyFieldId);
    }
}

// Stand-in for the payroll base's BasedataFieldParamContainer: a reference (base data) grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class BasedataFieldParamContainer extends FieldParamContainer {

    public void setBaseEntityId(String baseEntityId) {
        params.put("baseEntityId", baseEntityId);
    }

    public void setViewDetail(Boolean viewDetail) {
        params.put("viewDetail", viewDetail);
    }

    public void setDisplayProp(String displayProp) {
        params.put("displayProp", displayProp);
    }
}

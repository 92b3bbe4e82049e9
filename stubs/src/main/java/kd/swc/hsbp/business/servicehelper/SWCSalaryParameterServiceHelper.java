// Stand-in for the payroll base's SWCSalaryParameterServiceHelper: salary parameters are rows of the stand-in
// parameter table standin_param whose paramgroup is the parameter's config id (paramkey -> paramvalue).
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class SWCSalaryParameterServiceHelper {
    private SWCSalaryParameterServiceHelper() {
    }

    public static Map<String, Object> getSalaryParam(Object cfgId) {
        Map<String, Object> params = new HashMap<>();
        DynamicObject[] rows = new SWCDataServiceHelper("standin_param").query("paramkey,paramvalue",
                new QFilter[]{new QFilter("paramgroup", "=", String.valueOf(cfgId))});
        for (DynamicObject row : rows) {
            params.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return params;
    }
}

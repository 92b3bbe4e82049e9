// Stand-in for the platform's SystemParamServiceHelper: system parameters are rows of the stand-in parameter
// table standin_param with paramgroup "system" (paramkey, paramvalue); keys without a row are left out.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> result = new HashMap<>();
        if (customParam.getSearchKeySet().isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new SWCDataServiceHelper("standin_param").query("paramkey,paramvalue", new QFilter[]{
                new QFilter("paramgroup", "=", "system"), new QFilter("paramkey", "in", customParam.getSearchKeySet())});
        for (DynamicObject row : rows) {
            result.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return result;
    }
}

// Stand-in for the salary app's (hsas) IHSASService: answers pay-node windows (cut-off times for submitting data to a
// payroll period) from the stand-in rows of hsas_paynode, matched by period type and period number, and by item group
// and org where the row names them.
package standin.remote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HsasService {

    /** One window {id, starttime, endtime} per request item that has one, under "data". */
    public Map<String, Object> queryPayNodeTimes(List<Map<String, Object>> params) {
        JSONArray data = new JSONArray();
        for (Map<String, Object> param : params) {
            JSONObject window = window(param);
            if (window != null) {
                data.add(window);
            }
        }
        return reply(data);
    }

    /** The window of one request item under "data" (null when there is none). */
    public Map<String, Object> queryPayNodeTime(Map<String, Object> param) {
        return reply(window(param));
    }

    private static JSONObject window(Map<String, Object> param) {
        DynamicObject[] nodes = new SWCDataServiceHelper("hsas_paynode").query("id, bizitemgroup, org, starttime, endtime",
                new QFilter[]{new QFilter("calperiodtype", "=", HsasBizDataService.toLong(param.get("calperiodtype"))),
                    new QFilter("periodnumber", "=", String.valueOf(param.get("periodnumber")))});
        for (DynamicObject node : nodes) {
            if (matches(node.getLong("bizitemgroup.id"), param.get("bizitemgroupid")) && matches(node.getLong("org.id"), param.get("orgId"))) {
                JSONObject window = new JSONObject();
                window.put("id", param.get("id"));
                window.put("starttime", node.getDate("starttime"));
                window.put("endtime", node.getDate("endtime"));
                return window;
            }
        }
        return null;
    }

    private static boolean matches(long nodeValue, Object asked) {
        return nodeValue == 0L || nodeValue == HsasBizDataService.toLong(asked);
    }

    private static Map<String, Object> reply(Object data) {
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("data", data);
        return reply;
    }
}

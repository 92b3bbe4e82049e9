// Stand-in for the payroll base app's (hsbs) IHSBSService: business-data rules (hsbs_bizdataobjrule), business item
// groups with their items (hsbs_bizitemgroup) and pay periods (hsbs_calperiod), read from the stand-in data.
package standin.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

public class HsbsService {

    /** {success, data: the first rule matching the filter, or null} */
    public Map<String, Object> getBizDataRuleObj(QFilter filter) {
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", Boolean.TRUE);
        reply.put("data", new SWCDataServiceHelper("hsbs_bizdataobjrule").loadOne(
                SWCEntityServiceHelper.getSelectProperties("hsbs_bizdataobjrule"), new QFilter[]{filter}));
        return reply;
    }

    /** {success, result: [{id, name, bizitem: [{bizitemid, number, name, enable, status, usestatus, cycle}]}]} */
    public Map<String, Object> getBizItemGroupData(List<Long> ids) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject group : getBizItemGroupById(ids)) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("bizitemid", entry.getLong("bizitem.id"));
                item.put("number", entry.getString("bizitem.number"));
                item.put("name", entry.getString("bizitem.name"));
                item.put("enable", entry.getString("bizitem.enable"));
                item.put("status", entry.getString("bizitem.status"));
                item.put("usestatus", entry.getString("bizitem.usestatus"));
                item.put("cycle", entry.getBoolean("bizitem.cycle"));
                items.add(item);
            }
            Map<String, Object> one = new HashMap<>(4);
            one.put("id", group.getLong("id"));
            one.put("name", group.getString("name"));
            one.put("bizitem", items);
            result.add(one);
        }
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", Boolean.TRUE);
        reply.put("result", result);
        return reply;
    }

    /** The groups with their item entries. */
    public DynamicObject[] getBizItemGroupById(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").load(SWCEntityServiceHelper.getSelectProperties("hsbs_bizitemgroup"),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The pay periods with these ids. */
    public DynamicObject[] queryPeriodData(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_calperiod").load(SWCEntityServiceHelper.getSelectProperties("hsbs_calperiod"),
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}

// Stand-in for the HR personnel app's (hrpi) IHRPIDepempService: the employment relations (hrpi_empposorgrel) of
// persons (employee ids) as maps; listDataEmpOrgrels only those in effect today.
package standin.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HrpiDepempService {

    private static final String[] FIELDS = {"employee", "adminorg", "company", "position", "assignment"};

    public List<Map<String, Object>> listEmpOrgrels(List<Long> personIds) {
        return rels(personIds, false);
    }

    public List<Map<String, Object>> listDataEmpOrgrels(List<Long> personIds) {
        return rels(personIds, true);
    }

    private static List<Map<String, Object>> rels(List<Long> personIds, boolean inEffect) {
        Date now = new Date();
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject rel : new SWCDataServiceHelper("hrpi_empposorgrel").query(
                "id, number, employee, adminorg, company, position, assignment, isprimary, startdate, enddate",
                new QFilter[]{new QFilter("employee", "in", personIds)})) {
            Date start = rel.getDate("startdate");
            Date end = rel.getDate("enddate");
            if (inEffect && (start != null && start.after(now) || end != null && end.before(now))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", rel.getLong("id"));
            map.put("number", rel.getString("number"));
            for (String field : FIELDS) {
                map.put(field + "id", rel.getLong(field + ".id"));
            }
            map.put("isprimary", rel.getBoolean("isprimary"));
            map.put("startdate", start);
            map.put("enddate", end);
            result.add(map);
        }
        return result;
    }
}

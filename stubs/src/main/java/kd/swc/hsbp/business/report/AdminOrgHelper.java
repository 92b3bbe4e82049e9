// Stand-in for the payroll base's AdminOrgHelper: an admin org and all orgs below it (haos_adminorghrf7.parent).
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class AdminOrgHelper {
    private AdminOrgHelper() {
    }

    /** One map (orgId) for the org itself and each org below it; empty when the org is not found. */
    public static List<Map<String, Object>> getAllSubAdminOrg(Long orgId) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Long, List<Long>> children = new HashMap<>();
        boolean found = false;
        for (DynamicObject org : new SWCDataServiceHelper("haos_adminorghrf7").query("id,parent", new QFilter[0])) {
            children.computeIfAbsent(org.getLong("parent.id"), k -> new ArrayList<>()).add(org.getLong("id"));
            found |= orgId != null && orgId == org.getLong("id");
        }
        List<Long> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        if (found) {
            todo.add(orgId);
        }
        while (!todo.isEmpty()) {
            Long id = todo.remove(0);
            if (!seen.add(id)) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", id);
            result.add(row);
            todo.addAll(children.getOrDefault(id, new ArrayList<>()));
        }
        return result;
    }
}

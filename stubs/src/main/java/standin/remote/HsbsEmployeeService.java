// Stand-in for the payroll base app's (hsbs) IEmployeeService: syncs the payroll persons (hsbs_employee) of the
// employees whose HR data changed (entity number -> changed row ids; the employee is the row itself for hrpi_employee,
// else the row's employee). Rows of entities with no employee link are skipped; an unknown entity fails the call.
package standin.remote;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Metadata;

public class HsbsEmployeeService {

    public Map<String, Object> syncEmployeeEntityData(Map<String, List<Long>> idsOfEntity) {
        Set<Long> employeeIds = new LinkedHashSet<>();
        for (Map.Entry<String, List<Long>> entry : idsOfEntity.entrySet()) {
            MainEntityType type = Metadata.find(entry.getKey());
            if (type == null) {
                return reply(false, "Unknown entity " + entry.getKey() + ".");
            }
            if ("hrpi_employee".equals(entry.getKey())) {
                employeeIds.addAll(entry.getValue());
            } else if (type.getFields().containsKey("employee")) {
                for (DynamicObject row : new SWCDataServiceHelper(entry.getKey()).query("employee",
                        new QFilter[]{new QFilter("id", "in", entry.getValue())})) {
                    employeeIds.add(row.getLong("employee.id"));
                }
            }
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsbs_employee");
        DynamicObject[] employees = new SWCDataServiceHelper("hrpi_employee").query("id, empnumber, name, isdeleted",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        for (DynamicObject employee : employees) {
            DynamicObject person = personHelper.queryOne("id, employee", new QFilter[]{new QFilter("employee", "=", employee.getLong("id"))});
            if (person == null) {
                person = personHelper.generateEmptyDynamicObject();
                person.set("employee", employee.getLong("id"));
            }
            person.set("empnumber", employee.getString("empnumber"));
            person.set("name", employee.getString("name"));
            person.set("isdeleted", employee.getBoolean("isdeleted"));
            person.set("synctime", new Date());
            personHelper.save(new DynamicObject[]{person});
        }
        return reply(true, employees.length + " payroll persons synced.");
    }

    static Map<String, Object> reply(boolean success, String message) {
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", success);
        reply.put("message", message);
        return reply;
    }
}

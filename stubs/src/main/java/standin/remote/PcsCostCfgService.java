// Stand-in for the cost app's (pcs) IPCSCostCfgService: refreshes each employee's cost setting (pcs_costempcfg) from
// the employee's primary employment relation in payroll (hsbs_empposorgrel): relation, admin org and company.
package standin.remote;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Per employee, copies the newest primary relation's id, admin org and company onto their cost
 * setting, made if absent, and saves it; an employee lacking a relation ends the call.
 */
public class PcsCostCfgService {

    public Map<String, Object> updateCostEmpCfgValueByEmployee(List<Long> employeeIds) {
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
        int count = 0;
        for (Long employeeId : employeeIds) {
            DynamicObject rel = new SWCDataServiceHelper("hsbs_empposorgrel").queryOne("id, adminorg, company",
                    new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("isprimary", "=", Boolean.TRUE)}, "startdate desc");
            if (rel == null) {
                return HsbsEmployeeService.reply(false, "Employee " + employeeId + " has no primary employment relation.");
            }
            DynamicObject cfg = cfgHelper.queryOne("id, employee, empposorgrel, adminorg, company", new QFilter[]{new QFilter("employee", "=", employeeId)});
            if (cfg == null) {
                cfg = cfgHelper.generateEmptyDynamicObject();
                cfg.set("employee", employeeId);
            }
            cfg.set("empposorgrel", rel.getLong("id"));
            cfg.set("adminorg", rel.getLong("adminorg.id"));
            cfg.set("company", rel.getLong("company.id"));
            cfgHelper.save(new DynamicObject[]{cfg});
            count++;
        }
        return HsbsEmployeeService.reply(true, count + " cost settings updated.");
    }
}

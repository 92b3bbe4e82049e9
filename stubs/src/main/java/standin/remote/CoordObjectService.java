// Stand-in for a coordinated app's coordination service (the service a hrcs_coordbizobject row names): works on the
// object's business entity (the object's number). beforeGenerate answers per change record whether the object holds
// data of the record's employee ("0" to deal with) or not ("9" no need); matchFilesForField gives, per
// "<object>.<field>.id", the ids the object's rows of the org use in that field (the control strategy is not looked at).
package standin.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Metadata;

public class CoordObjectService {

    private final DynamicObject object;

    public CoordObjectService(DynamicObject object) {
        this.object = object;
    }

    public Map<String, Object> beforeGenerate(List<DynamicObject> changedRecords) {
        String entity = object.getString("number");
        MainEntityType type = Metadata.find(entity);
        if (type == null) {
            Map<String, Object> reply = new HashMap<>(4);
            reply.put("success", Boolean.FALSE);
            reply.put("message", "Unknown business object " + entity + ".");
            return reply;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject record : changedRecords) {
            boolean holds = !type.getFields().containsKey("employee") || new SWCDataServiceHelper(entity).isExists(
                    new QFilter[]{new QFilter("employee", "=", record.getLong("employee.id"))});
            Map<String, Object> one = new HashMap<>(4);
            one.put("chgrecordid", record.getLong("id"));
            one.put("result", holds ? VerifBillDealResultEnum.PENDING.getValue() : VerifBillDealResultEnum.NO_NEED.getValue());
            one.put("message", holds ? "" : "No " + entity + " data of the employee.");
            data.add(one);
        }
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("data", data);
        return reply;
    }

    public Map<String, List<QFilter>> matchFilesForField(List<String> fullKeys, long orgId, String ctrlStrategy) {
        Map<String, List<QFilter>> result = new HashMap<>(8);
        for (String key : fullKeys) {
            String[] parts = key.split("\\.");
            MainEntityType type = Metadata.find(parts[0]);
            if (type == null || parts.length < 2 || !type.getFields().containsKey(parts[1])) {
                continue;
            }
            QFilter[] filters = type.getFields().containsKey("org") ? new QFilter[]{new QFilter("org", "=", orgId)} : new QFilter[0];
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : new SWCDataServiceHelper(parts[0]).query(parts[1], filters)) {
                ids.add(row.getLong(parts[1] + ".id"));
            }
            List<QFilter> list = new ArrayList<>(1);
            list.add(new QFilter("id", "in", ids));
            result.put(key, list);
        }
        return result;
    }
}

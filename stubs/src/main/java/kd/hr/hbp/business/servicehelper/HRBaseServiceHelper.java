// Stand-in for the HR base's HRBaseServiceHelper: loads one entity's objects from the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Data;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Ignores fields and returns whole objects, whereas the platform's load fills only the listed
     * fields.
     */
    public DynamicObject[] load(String fields, QFilter[] filters) {
        return Data.query(entityName, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        List<DynamicObject> found = Data.query(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }
}

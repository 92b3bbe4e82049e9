// Stand-in for the HR personnel app's (hrpi) IHRPIPersonSyncService: rows of an entity by a filter, from the stand-in data.
package standin.remote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HrpiPersonSyncService {

    public DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityName) {
        return new SWCDataServiceHelper(entityName).query(selectFields, filter == null ? new QFilter[0] : new QFilter[]{filter});
    }
}

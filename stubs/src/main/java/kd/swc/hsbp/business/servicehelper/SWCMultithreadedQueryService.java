// Stand-in for the payroll base's SWCMultithreadedQueryService: the same query, run here in the calling thread.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Data;

public class SWCMultithreadedQueryService {
    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    /** All matching objects; pageSize is the batch size of the real service's threads and does not limit the result. */
    public DynamicObject[] getData(String entityName, String fields, QFilter[] filters, String orderBy, int pageSize)
            throws InterruptedException {
        return Data.query(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }
}

/*
 * Reads the platform data behind the horizontal business data list: a business item group's items
 * in entry order, the data types with their storage types, and the value rows that belong to a set
 * of record ids. Value rows can be read either by a paged multithreaded query or by one plain
 * query. Each method builds its own query helper, so no state is shared between calls.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;

/**
 * 横向列表 查询信息 Helper
 *
 */
public class BizDataHorizonRecordHelper {

    /**
     * 根据BizItemGroupId获取对应的BizItemGroup元数据
     *
     * @param bizItemGroupId BizItemGroupId
     * @return 返回BizItemGroup元数据
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(long bizItemGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        // Only the entry's bizitem reference is selected, and rows come back in ascending entry
        // sequence.
        String sql = "entryentity.bizitem";
        QFilter filter = new QFilter("id", "=", bizItemGroupId);
        String orderBy = "entryentity.seq asc";
        return helper.queryOne(sql, new QFilter[]{filter}, orderBy);
    }

    /**
     * 获得数据类型(启用状态)
     *
     * @return 返回数据类型
     */
    public DynamicObject[] getDataType() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        String sql = "id,storagetype";
        // Both conditions must hold: enable equals "1" and status equals "C". Only such types
        // reach the caller's storage-type map.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        return helper.query(sql, new QFilter[]{filter});
    }

    /**
     * 批量查询非周期性业务数据记录项
     *
     * @param bizDataRecordIdSet  业务数据记录项Set
     * @param totalDataBatchSize  获取数据每页大小
     * @return 返回记录项
     */
    public DynamicObject[] batchQueryNonBizDataRecordDatas(Set<Long> bizDataRecordIdSet, int totalDataBatchSize) {
        // Value rows are selected by their parent record id. Both value queries read the same
        // fields, so either result can feed the service that writes values into record rows.
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        String field = "id,bizitem,value,bizdatarecord,currency";
        DynamicObject[] coll = null;
        try {
            // Results are paged by id with totalDataBatchSize rows per page. An interruption is
            // rethrown as KDBizException with an empty error code and the interrupt message.
            coll = SWCMultithreadedQueryService.getInstance().getData("hpdi_bizdata",
                    field, new QFilter[]{filter}, "id", totalDataBatchSize);
        } catch (InterruptedException ex) {
            throw new KDBizException(new ErrorCode("", ex.getMessage()), ex);
        }
        return coll;
    }

    /**
     * 获取非周期性业务数据记录项
     *
     * @param bizDataRecordIdSet  业务数据记录项Set
     * @return 返回记录项
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_bizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        String field = "id,bizitem,value,bizdatarecord,currency";
        // One unpaged query returns every matching row at once.
        return helper.query(field, new QFilter[] {filter});
    }
}

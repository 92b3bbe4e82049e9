/*
 * Rollback check: every row must be rolled back inside its pay period's time window (pay-node
 * times). The item group of each row comes from the row itself, since the caller's query map has
 * none.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 时间窗口校验
 */
public class BizDataCODFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
            Map<String, Map<String, Object>> responses) {
        if (!bizDataBillEntries.isEmpty()) {
            BizDataCommonFilter.transSalaryCODValidate(queryMap, bizDataBillEntries, responses);
        }
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }
}

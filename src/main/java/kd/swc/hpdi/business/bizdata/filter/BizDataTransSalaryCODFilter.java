/*
 * Before a push to salary: rows of normally handled bills (handletype "A") must be pushed inside
 * their pay period's time window (pay-node times); rows of exception bills ("B") are not checked.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 推送算薪：时间窗口校验
 */
public class BizDataTransSalaryCODFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
            Map<String, Map<String, Object>> responses) {
        Map<String, List<DynamicObject>> classifyMap = BizDataCommonFilter.classifyBizData(bizDataBillEntries);
        List<DynamicObject> normalBizDataList = classifyMap.get("A");
        if (!normalBizDataList.isEmpty()) {
            BizDataCommonFilter.transSalaryCODValidate(queryMap, normalBizDataList, responses);
        }
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }
}

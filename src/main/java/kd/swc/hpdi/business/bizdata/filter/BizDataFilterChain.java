/*
 * Runs its filters in the order they were added. Each filter does its check and calls the chain
 * again, which hands on to the next filter; past the last filter the chain returns. One chain runs
 * once.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据过滤链
 */
public class BizDataFilterChain implements IBizDataFilter {

    private final List<IBizDataFilter> filters = new ArrayList<>(4);

    private int index = 0;

    public void addFilter(IBizDataFilter filter) {
        filters.add(filter);
    }

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
            Map<String, Map<String, Object>> responses) {
        if (index >= filters.size()) {
            return;
        }
        IBizDataFilter current = filters.get(index++);
        current.doFilter(queryMap, bizDataBillEntries, this, responses);
    }
}

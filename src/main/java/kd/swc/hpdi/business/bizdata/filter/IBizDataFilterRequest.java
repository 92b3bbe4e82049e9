/*
 * A filter implementing this builds, from the business data, entries that are merged into the
 * chain's queryMap.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤器所需的请求参数，在过滤链执行前并入 queryMap
 */
public interface IBizDataFilterRequest {

    Map<String, Object> getQueryMap(List<DynamicObject> bizDataList);
}

package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据过滤器：校验后调用 filter（过滤链）继续
 */
public interface IBizDataFilter {

    /**
     * @param queryMap 请求参数
     * @param bizDataBillEntries 待校验数据
     * @param filter 过滤链
     * @param responses bizdatacode -> {key_result_error_msg, key_present_error_msg}
     */
    void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
            Map<String, Map<String, Object>> responses);
}

/*
 * Passed to beforeAddTransSalary with the business data to push. The extension can set a list of
 * data that goes on, and fills the error map from data id to reason. That map is created empty
 * with the object and cannot be replaced; both lists start null.
 */
package kd.sdk.swc.hpdi.common.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 推送算薪事件参数
 */
public class BizDataTransSalaryEventArgs {

    private List<DynamicObject> bizDataList;

    private List<DynamicObject> returnBizDataList;

    /** 业务数据id -> 拦截原因，由插件放入 */
    private final Map<Long, String> errorMap = new HashMap<>(16);

    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    public List<DynamicObject> getReturnBizDataList() {
        return returnBizDataList;
    }

    public void setReturnBizDataList(List<DynamicObject> returnBizDataList) {
        this.returnBizDataList = returnBizDataList;
    }

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }
}

/*
 * Carries two maps to an extension's afterAddFieldContainer call: free custom parameters and an
 * extension field relation map. Both start null and are held by reference, as set.
 */
package kd.sdk.swc.hpdi.common.events;

import java.util.Map;

/**
 * 字段列生成后事件参数
 */
public class AfterAddFieldContainerEventArgs {

    private Map<String, Object> customParams;

    /** 扩展字段对应关系，可为空 */
    private Map<String, String> fieldRelationMap;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Map<String, String> getFieldRelationMap() {
        return fieldRelationMap;
    }

    public void setFieldRelationMap(Map<String, String> fieldRelationMap) {
        this.fieldRelationMap = fieldRelationMap;
    }
}

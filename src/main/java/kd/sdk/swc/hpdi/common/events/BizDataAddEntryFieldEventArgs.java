/*
 * Holds what onSetAddEntryFieldValue receives when entry rows are added: row data as string-keyed
 * maps, the bill object and depempMappingList. Getters return the held references, so an extension
 * changes rows by editing the returned list. Every field starts null.
 */
package kd.sdk.swc.hpdi.common.events;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 新增分录行事件参数
 */
public class BizDataAddEntryFieldEventArgs {

    private List<Map<String, Object>> dataList;

    private DynamicObject bizDataBill;

    private List<Map<Object, Object>> depempMappingList;

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public DynamicObject getBizDataBill() {
        return bizDataBill;
    }

    public void setBizDataBill(DynamicObject bizDataBill) {
        this.bizDataBill = bizDataBill;
    }

    public List<Map<Object, Object>> getDepempMappingList() {
        return depempMappingList;
    }

    public void setDepempMappingList(List<Map<Object, Object>> depempMappingList) {
        this.depempMappingList = depempMappingList;
    }
}

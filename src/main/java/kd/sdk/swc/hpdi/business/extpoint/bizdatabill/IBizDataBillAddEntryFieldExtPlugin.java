package kd.sdk.swc.hpdi.business.extpoint.bizdatabill;

import kd.sdk.swc.hpdi.common.events.AfterAddFieldContainerEventArgs;
import kd.sdk.swc.hpdi.common.events.BizDataAddEntryFieldEventArgs;

/**
 * 业务数据单分录：扩展新增行的字段值与字段列
 */
public interface IBizDataBillAddEntryFieldExtPlugin {

    /**
     * 新增分录行写入前，可修改 args 中的行数据
     */
    default void onSetAddEntryFieldValue(BizDataAddEntryFieldEventArgs args) {
    }

    /**
     * 字段列生成后，可在 args 中放入扩展字段的对应关系
     */
    default void afterAddFieldContainer(AfterAddFieldContainerEventArgs args) {
    }
}

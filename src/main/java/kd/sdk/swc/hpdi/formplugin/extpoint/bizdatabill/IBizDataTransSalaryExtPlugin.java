package kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill;

import kd.sdk.swc.hpdi.common.events.BizDataTransSalaryEventArgs;

/**
 * 业务数据推送算薪扩展
 */
public interface IBizDataTransSalaryExtPlugin {

    /**
     * 推送前：可在 args 中放入拦截的数据（错误信息）及继续推送的数据
     */
    default void beforeAddTransSalary(BizDataTransSalaryEventArgs args) {
    }
}

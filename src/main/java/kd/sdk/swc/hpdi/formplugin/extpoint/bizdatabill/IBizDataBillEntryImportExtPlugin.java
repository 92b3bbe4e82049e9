package kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill;

/**
 * 业务数据单(分录)-导入扩展
 */
public interface IBizDataBillEntryImportExtPlugin {
}

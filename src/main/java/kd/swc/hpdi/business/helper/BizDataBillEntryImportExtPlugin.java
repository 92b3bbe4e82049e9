package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill.IBizDataBillEntryImportExtPlugin;

/**
 * @Description 业务数据单(分录)-导入扩展插件
 **/
public class BizDataBillEntryImportExtPlugin implements IBizDataBillEntryImportExtPlugin{
}

package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin;

/**
 * <h1>提供要扩展的字段列</h1>
 */
public class BizDataBillAddEntryFieldExtPlugin implements IBizDataBillAddEntryFieldExtPlugin {
}

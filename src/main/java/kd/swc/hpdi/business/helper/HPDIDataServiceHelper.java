/*
 * Holds one shared SWCDataServiceHelper per entity name as a static final constant, so callers
 * such as the transfer-status refresh reach each entity through the same instance instead of
 * building their own. The instances are created once, when the class is first initialized.
 */
package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HPDIDataServiceHelper {

    /** 业务数据传输单 */
    public static final SWCDataServiceHelper HPDI_BIZDATABILL_HELPER = new SWCDataServiceHelper("hpdi_bizdatabill");

    /** 业务数据传输单子实体 */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillent");

    /** 业务数据 */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");

    /** 业务数据错误日志 */
    public static final SWCDataServiceHelper HPDI_BIZDATAERRORLOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataerrorlog");

    /** 接收消息 */
    public static final SWCDataServiceHelper HPDI_MSGRECEIVE_HELPER = new SWCDataServiceHelper("hpdi_msgreceive");

    /** 传输单查询 */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLQUERY_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillquery");

    /**
     * From here to the currency helper, the constants wrap entity names with other prefixes, but
     * each is still a single final instance bound to one entity name.
     */
    public static final SWCDataServiceHelper HSBS_BIZDATAOBJRULE_HELPER = new SWCDataServiceHelper("hsbs_bizdataobjrule");

    public static final SWCDataServiceHelper HSBS_BIZITEM_HELPER = new SWCDataServiceHelper("hsbs_bizitem");

    public static final SWCDataServiceHelper HSBS_BIZITEMGROUP_HELPER = new SWCDataServiceHelper("hsbs_bizitemgroup");

    public static final SWCDataServiceHelper HSBS_CALPERIODTYPE_HELPER = new SWCDataServiceHelper("hsbs_calperiodtype");

    public static final SWCDataServiceHelper HSBS_CALFREQUENCY_HELPER = new SWCDataServiceHelper("hsbs_calfrequency");

    public static final SWCDataServiceHelper HRPI_EMPPOSORGREL_HELPER = new SWCDataServiceHelper("hrpi_empposorgrel");

    /**导入模板*/
    public static final SWCDataServiceHelper BOS_IMPORTTEMPLATE_HELPER = new SWCDataServiceHelper("bos_importtemplate");

    /**
     * Like every constant here, the entity name is fixed at construction, so pointing a helper at
     * a different entity means changing this string.
     */
    public static final SWCDataServiceHelper BOS_USER_HELPER = new SWCDataServiceHelper("bos_user");
    public static final SWCDataServiceHelper BD_CURRENCY_HELPER = new SWCDataServiceHelper("bd_currency");

    /** 业务数据记录 */
    public static final SWCDataServiceHelper HPDI_BIZDATARECORD_HELPER = new SWCDataServiceHelper("hpdi_bizdatarecord");

    /** 业务数据操作记录 */
    public static final SWCDataServiceHelper HPDI_BIZDATAOPERATELOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatelog");

    /** 薪资档案 */
    public static final SWCDataServiceHelper HSAS_SALARYFILE_HELPER = new SWCDataServiceHelper("hsas_salaryfile");
}

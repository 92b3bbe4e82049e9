/*
 * Decides whether the business data bill form holds unsaved work, saves it when required, and sets
 * the recalculate-summary button's visibility. checkBillIsNeedSave combines the model's dirty
 * state with a per-bill application cache of changed entry ids. checkAndSaveBaseData builds on it:
 * it checks the required header fields, saves, and then switches the form into modify.
 * setVisibleBtnCalsummary reads the auto-summary system parameter through isAutoCalcSummary to
 * show or hide the button.
 */
package kd.swc.hpdi.business.helper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class BizDataBillHelper {

    private static final String BTN_CALSUMMARY = "btn_calsummary";

    /**
     * 检查当前页面是否需要保存
     * @param formView 页面
     * @param pkId 需要校验的 记录主键值，页面不为空时使用当前页面的数据主键
     * @return boolean 是否需要保存
     */
    public static boolean checkBillIsNeedSave(IFormView formView, Object pkId) {
        // A supplied view always wins: its current entity's primary key replaces the pkId
        // argument.
        if (formView != null) {
            pkId = formView.getModel().getDataEntity().getPkValue();
        }
        // A null or zero key means the record has never been saved, so saving is needed; a pkId
        // that is not a Long throws ClassCastException.
        if (pkId == null || (Long)pkId == 0L) {
            return true;
        }
        boolean isPageNeedSave = false;
        if (formView != null) {
            // Both conditions are required: a changed flag with no change description does not
            // count.
            isPageNeedSave = formView.getModel().getDataChanged() && formView.getModel().getChangeDesc() != null;
        }
        if (isPageNeedSave) {
            return true;
        }
        // Entry edits are tracked outside the model in a cache named per bill, e.g. pkId 1001
        // reads hpdi_bizdatabill_entry_changed_1001; any non-empty set of changed entry ids means
        // unsaved work.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", pkId));
        Set<Long> changedEntryIdCollection = appCache.get("changed_entry_id_collection", HashSet.class);
        return changedEntryIdCollection != null && !changedEntryIdCollection.isEmpty();
    }

    /**
     * 检查页面是否需要保存，需要时校验必填项并保存，之后执行修改操作
     * @param formView 页面
     * @param args 操作事件参数，必填项缺失时取消操作
     * @return boolean true-成功  false-失败
     */
    public static boolean checkAndSaveBaseData(IFormView formView, BeforeDoOperationEventArgs args) {
        // Without a view there is nothing to save or modify, so success is reported.
        if (formView == null) {
            return true;
        }
        boolean isPageNeedSave = checkBillIsNeedSave(formView, null);
        if (isPageNeedSave) {
            DynamicObject modelObj = formView.getModel().getDataEntity();
            String billname = modelObj.getString("billname");
            DynamicObject adminorg = modelObj.getDynamicObject("adminorg");
            // Bill name, administrative org and salary period must all be filled before saving;
            // otherwise the user gets a tip and the pending operation is cancelled.
            if (SWCStringUtils.isEmpty(billname)
                    || SWCObjectUtils.isEmpty(adminorg) || SWCObjectUtils.isEmpty(modelObj.getDynamicObject("calperiod"))) {
                formView.showTipNotification(ResManager.loadKDString("请填写“单据名称”、“行政组织”、“薪资期间”。","BizDataBillNewEntryPlugin_0", "swc-hpdi-formplugin"));
                args.setCancel(true);
                return false;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("is_self_save", "true");
            OperationResult operationResult = formView.invokeOperation("save", operateOption);
            String errorMessage = operationResult.getMessage();
            // A non-empty result message is treated as failure, and the modify step is skipped.
            if (SWCStringUtils.isNotEmpty(errorMessage)) {
                return false;
            }
        }
        // Modify runs after a successful save, or directly when nothing needed saving.
        formView.invokeOperation("modify");
        return true;
    }


    /**
     * 系统参数: 业务数据单-是否自动计算汇总
     * @return true-自动汇总 false-手工汇总
     */
    public static boolean isAutoCalcSummary() {
        boolean isCalcSummary = true;
        String systemParamKey = "SWC_HPDI_BIZDATABILL_ISAUTOCALCSUMMARY";
        //获取自定义参数，查询开关状态
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // A missing parameter or map defaults to "true", so automatic summary stays on unless
        // another value is stored; any value other than "true" in any case, e.g. "FALSE" or "no",
        // turns it off.
        String paramStr = MapUtils.getString(systemParam, systemParamKey, "true");
        if (paramStr != null) {
            isCalcSummary = paramStr.equalsIgnoreCase("true");
        }
        return isCalcSummary;
    }


    /**
     * 设置"重新计算汇总"按钮是否可见
     * 业务数据个数>=2、水平表格且非自动计算汇总时显示，否则隐藏
     * @param formView 页面
     */
    public static void setVisibleBtnCalsummary(IFormView formView) {
        int bizDataCount = formView.getModel().getDataEntity().getInt("bizdatacount");
        // All three conditions must hold: e.g. two business data items on a horizontal table with
        // the parameter set to false shows the button, while a count of 1 hides it.
        if (bizDataCount >= 2 && BizDataBillEntryHelper.isHorizontalTable(formView) && !BizDataBillHelper.isAutoCalcSummary()) {
            formView.setVisible(Boolean.TRUE, BTN_CALSUMMARY);
        } else {
            formView.setVisible(Boolean.FALSE, BTN_CALSUMMARY);
        }
    }
}

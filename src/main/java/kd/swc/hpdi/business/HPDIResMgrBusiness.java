/*
 * Builds the user-facing, translatable messages for the business-data module: each static method
 * asks ResManager.loadKDString for a text by resource key and project name, giving a Chinese
 * default, and returns it. The methods hold no state and can be called in any order. Placeholders
 * are filled in one of three ways: by passing arguments to loadKDString, by running
 * MessageFormat.format on the loaded text, or by String.format with positional specifiers. A few
 * methods return the template with its placeholders still open, and the caller must fill them
 * before display.
 */
package kd.swc.hpdi.business;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工具类，用于公共多语管理
 */
public class HPDIResMgrBusiness {

	/**
	 * propName fills {0} through the argument array handed to loadKDString itself, so the
	 * substitution happens inside the resource lookup rather than here.
	 */
	public static String getMsgOfMustInput(String propName) {
		return ResManager.loadKDString("必录项未录入：{0}", "HPDIResMgrBusiness_0", "swc-hpdi-business", new Object[] {propName});
	}

	public static String getMsgOfItemRequired() {
		return ResManager.loadKDString("业务项目“编码”和“名称”必填一项。", "BatchBizDataImportSheetHandler_0", "swc-hpdi-business");
	}

	public static String getMsgOfItemNotExist(String itemName) {
		return ResManager.loadKDString("业务项目“{0}”未匹配到数据（业务项目不存在、不可用或不在当前单据的业务项目范围内）。", "DescManagerOfBusiness_1", "swc-hpdi-business", new Object[] {itemName});
	}

	public static String getMsgOfBizItemNotValid(String itemName) {
		// The text is loaded first and then formatted with MessageFormat, so a translation must
		// keep the {0} slot or the item name is lost from the message.
		return MessageFormat
				.format(ResManager.loadKDString("项目“{0}”不是有效状态。", "BizItemFilter_7", "swc-hpdi-business"), itemName);
	}

    public static String getMsgOfUpdateExpiryDateLaterThanPeriod(String startDate, String endDate) {
        // Uses String.format, so translations must keep the %1$s and %2$s specifiers. startDate
        // always fills the first and endDate the second, wherever they sit in the translated
        // sentence.
        return String.format(ResManager.loadKDString("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：%1$s，结束日期：%2$s）。",
                "DescManagerOfBusiness_2", "swc-hpdi-business"), startDate, endDate);
    }

	public static String getMsgOfQueryPayNodeTimeException() {
		// 查询cod接口失败
		return ResManager.loadKDString("查询cod接口失败", "DescManagerOfBusiness_3", "swc-hpdi-business");
	}

	public static String getMsgOfNoPermission() {
		return ResManager.loadKDString("业务数据需为“已推送算薪”状态，且需在您的权限范围内。", "DescManagerOfBusiness_4",
				"swc-hpdi-business");
	}

	public static String getMsgOfNotFoundPersonInfo() {
		return ResManager.loadKDString("未找到符合条件的人员任职，不在您的权限范围内，或任职不在当前提报单的行政组织下。", "DescManagerOfBusiness_5",
				"swc-hpdi-business");
	}

	public static String getMsgOfNotMatchEmployeeName() {
		return ResManager.loadKDString("工号、姓名不匹配，请检查。", "DescManagerOfBusiness_12", "swc-hpdi-business");
	}

	public static String getMsgOfFoundMultiplePersonInfo() {
		return ResManager.loadKDString("找到多个符合条件的人员任职，请补充更多人员任职信息。", "DescManagerOfBusiness_6",
				"swc-hpdi-business");
	}
    
	public static String getMsgOfAdminOrgNoPermission() {
		return ResManager.loadKDString("人员任职行政组织不在您的权限范围内。", "DescManagerOfBusiness_7", "swc-hpdi-business");
	}
	
	public static String getMsgOfQuerySalaryPeriodException() {
		return ResManager.loadKDString("查询期间信息接口失败", "BizDataCommonFilter_0", "swc-hpdi-business");
	}
	
	public static String getMsgOfExpiryDateUnchanged() {
		return ResManager.loadKDString("“失效日期”无变化，请检查。", "BizDataBillEntryCheckingHelper_0", "swc-hpdi-business");
	}

	public static String getMsgOfNeedLaterThanEffectiveDate() {
		return ResManager.loadKDString("更新失效日期必须晚于生效日期。", "BizDataBillEntryCheckingHelper_1", "swc-hpdi-business");
	}

	/**
	 * Overload of the no-argument version with its own resource key; rowNum goes to loadKDString
	 * as the argument for {0}.
	 */
	public static String getMsgOfExpiryDateUnchanged(int rowNum) {
		return ResManager.loadKDString("“业务数据分录”第{0}行，失效日期未发生变化，请核实。", "BizDataBillEntryCheckingHelper_2", "swc-hpdi-business", rowNum);
	}

	public static String getMsgOfNeedLaterThanEffectiveDate(int rowNum) {
		return ResManager.loadKDString("“业务数据分录”第{0}行，更新失效日期需晚于生效日期。", "BizDataBillEntryCheckingHelper_3", "swc-hpdi-business", rowNum);
	}
	
	public static String getMsgOfItemNeedHasOneValue() {
		// Looked up under the swc-hpdi-formplugin project, unlike every other message here, so its
		// translation lives in that project's resources.
		return ResManager.loadKDString("各业务项目的值解析均为空，请至少填写一项。", "BizDataBillEntryImportHelper_0", "swc-hpdi-formplugin");
	}

	public static String getMsgOfRollbackConfirm() {
		return ResManager.loadKDString("撤回确认", "BizDataRollBackHelper_11", "swc-hpdi-business");
	}

	public static String getMsgOfRollbackResult(Integer allCount, Integer successCount, Integer errorCount) {
		// MessageFormat formats the Integer counts as numbers with locale grouping. For example,
		// (1200, 1198, 2) gives 共1,200条数据，撤回成功1,198条，失败2条；, and a null count prints as null.
		return MessageFormat.format(ResManager.loadKDString("共{0}条数据，撤回成功{1}条，失败{2}条；", "BizDataRollBackHelper_5", "swc-hpdi-business"), allCount, successCount, errorCount);
	}

	public static String getMsgOfRollbackSuccess() {
		return ResManager.loadKDString("撤回成功", "BizDataRollBackHelper_6", "swc-hpdi-business");
	}

	public static String getMsgOfRollbackFailure(String bizDataCode, String errorMsg) {
		// errorMsg is placed after the comma exactly as given, so the caller supplies the whole
		// cause text.
		return MessageFormat.format(ResManager.loadKDString("{0}撤回失败，{1}", "BizDataRollBackHelper_10", "swc-hpdi-business"), bizDataCode, errorMsg);
	}

	public static String getMsgOfRollback() {
		return ResManager.loadKDString("撤回", "BizDataRollBackHelper_7", "swc-hpdi-business");
	}

	public static String getMsgOfRollbackSuccessAssign(String code) {
		return MessageFormat.format(ResManager.loadKDString("业务数据识别号“{0}”撤回成功。",
				"BizDataRollBackHelper_8", "swc-hpdi-business"), code);
	}

	public static String getMsgOfRollbackFailureAssign(String code) {
		return MessageFormat.format(ResManager.loadKDString("业务数据识别号“{0}”撤回失败。",
				"BizDataRollBackHelper_9", "swc-hpdi-business"), code);
	}

	public static String getMsgOfRollbackFailurePrevious(String bizDataCode, String time) {
		return MessageFormat.format(ResManager.loadKDString("前置业务数据{0}撤回失败，前置数据推送算薪时间{1}。", "BizDataRollBackHelper_0", "swc-hpdi-business"), bizDataCode, time);
	}

	/**
	 * Unlike the two-argument getMsgOfRollbackFailure, this carries no cause text, only the code
	 * before 撤回失败.
	 */
	public static String getMsgOfRollbackFailure1(String bizDataCode) {
		return MessageFormat.format(ResManager.loadKDString("{0}撤回失败", "BizDataRollBackHelper_4", "swc-hpdi-business"), bizDataCode);
	}

	public static String getMsgOfRollbackFailureUpdate(String bizDataCode) {
		return MessageFormat.format(ResManager.loadKDString("{0}撤回失败,更新关联业务数据失败。", "BizDataRollBackHelper_1", "swc-hpdi-business"), bizDataCode);
	}

	public static String getMsgOfBizItemHasChanged() {
		return ResManager.loadKDString("业务数据模板业务项目构成发生改变，请重新进入。", "BizDataBillEntryHelper_0", "swc-hpdi-business");
	}

	public static String getMsgOfSelectBizItemInvalid(int rowNum) {
		// rowNum goes through MessageFormat's number formatting, so row 1500 reads 第1,500行.
		return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务数据模板中业务项目构成发生改变，请重新选择业务项目。", "BizDataBillEntryHelper_1", "swc-hpdi-business"), rowNum);
	}

	public static String getMsgOfEntryNotFillInBizItem(int rowNum) {
		return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。", "BizDataBillEntryHelper_2", "swc-hpdi-business"), rowNum);
	}

	public static String getMsgOfPayRollGrpNoPerm() {
		return ResManager.loadKDString("“薪资核算组”不在您的权限范围内。", "DescManagerOfBusiness_8", "swc-hpdi-business");
	}
	
	public static String getMsgOfPayRollGrpDiffOrg() {
		return ResManager.loadKDString("“薪资核算组”与单据的算发薪管理组织不一致。", "DescManagerOfBusiness_9", "swc-hpdi-business");
	}

	public static String getMsgOfBizItemNoPerm(String bizItemName) {
		// bizItemName is passed to loadKDString for {0}, the same route as getMsgOfMustInput, not
		// through MessageFormat.
		return ResManager.loadKDString("业务项目在提报申请单的算发薪管理组织下不可使用或不在您权限范围内，业务项目：{0}。", "DescManagerOfBusiness_10", "swc-hpdi-business", bizItemName);
	}

	public static String getMsgOfInvokeItfFail() {
		return ResManager.loadKDString("服务异常，调用匹配薪资档案接口失败，请联系管理员。", "AddTransSalaryService_1", "swc-hpdi-business");
	}

	public static String getMsgOfExpiryDateHasChanged() {
		return ResManager.loadKDString("业务数据已被其他操作更新失效日期。", "BizDataRollBackHelper_12", "swc-hpdi-business");
	}
	
	/**
	 * 通用代办/消息提醒title
	 */
	public static String getTitleOfWithdrawOrReject() {
		// Returned unformatted, with the {0} placeholder left in place for the caller to fill
		// before the title is shown.
		return ResManager.loadKDString("业务数据{0}处理提醒", "BizDataMessageHelper_0", "swc-hpdi-business");
	}

	/**
	 * 通用代办/消息提醒msg
	 */
	public static String getMsgOfWithdrawOrReject() {
		// Also returned with {0} and {1} still open. The reject and discard words from
		// getMsgOfReject and getMsgOfDiscard are worded to fill the {1} slot after 被.
		return ResManager.loadKDString("您提报的【{0}】的业务数据被{1}，请及时处理。", "BizDataMessageHelper_1", "swc-hpdi-business");
	}

	/**
	 * 提醒时提醒内容用词-驳回
	 */
	public static String getMsgOfReject() {
		return ResManager.loadKDString("驳回", "BizDataMessageHelper_2", "swc-hpdi-business");
	}

	/**
	 * 提醒时提醒内容用词-废弃
	 */
	public static String getMsgOfDiscard() {
		return ResManager.loadKDString("废弃", "BizDataMessageHelper_3", "swc-hpdi-business");
	}

	/**
	 * 系统发送
	 */
	public static String getMsgOfSystemSending() {
		return ResManager.loadKDString("系统发送", "BizDataMessageHelper_4", "swc-hpdi-business");
	}

	/**
	 * 前端业务数据处理
	 */
	public static String getMsgOfHsasBizData() {
		return ResManager.loadKDString("前端业务数据处理", "BizDataMessageHelper_5", "swc-hpdi-business");
	}

	public static String getMsgOfBizDataHasModified() {
		return ResManager.loadKDString("业务数据已被算薪修改，不支持撤回。", "DescManagerOfBusiness_11", "swc-hpdi-business");
	}
	
	public static String getMsgOfEntryNoBizItem() {
		return ResManager.loadKDString("请先选择“业务项目”。", "BizDataBillEntryHelper_3", "swc-hpdi-business");
	}

}

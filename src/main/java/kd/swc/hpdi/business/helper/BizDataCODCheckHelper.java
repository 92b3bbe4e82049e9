/*
 * Checks whether bills with handling type A fall inside the COD time window of their pay period.
 * checkCODForBills loads the bills by number, keeps only type A bills that have a business item
 * group, and groups them by that group. validateCODForTemplateBills then builds one request per
 * bill for HPDIServiceUtils.queryPayNodeTimes, and validateCODTimeWindow compares the current time
 * with each returned window. All steps share one result map from bill number to error message.
 * After the first error is recorded for a bill, later writes use putIfAbsent, so the earliest
 * error is kept, and an empty map means every checked bill passed or was skipped.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.constants.BizDataConstants;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据单据 COD 时间窗口校验工具类
 */
public class BizDataCODCheckHelper {

    private static final Log logger = LogFactory.getLog(BizDataCODCheckHelper.class);

    // 查询字段：单据id、单据编号、处理方式、业务项目组、业务项目组id、业务项目组期间类型id、业务项目组创建组织id、薪资期间编码、薪资期间名称
    private static final String BILL_COD_QUERY_FIELDS = "id, billno, handletype, bizitemgroup, bizitemgroup.id," +
            " bizitemgroup.calperiodtype.id, bizitemgroup.createorg.id, calperiod.number, calperiod.name";

    /**
     * 对处理方式为 A 的业务数据单据，检查是否满足以下 COD 条件：
     * 1. 当前时间应早于 cod 时间窗口结束时间
     * 2. 当前时间应晚于 cod 时间窗口开始时间（如果存在）
     * 不满足条件的返回对应的错误提示信息
     *
     * @param billNos 业务数据单据编号
     * @param allowedBizDataStatuses 允许的业务数据状态
     * @return key：业务数据单据编号，value：错误提示信息
     */
    public static Map<String, String> checkCODForBills(List<String> billNos, Set<String> allowedBizDataStatuses) {
        // This map is returned on every path, and stays empty on each early exit.
        Map<String, String> result = new HashMap<>(16);
        if (SWCListUtils.isEmpty(billNos)) {
            return result;
        }

        // 薪资参数控制类型为 0 时跳过校验
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(BizDataConstants.CFG_ID);
        // When the salary parameter controltypegroup is "0", the check is skipped entirely. A
        // missing parameter or missing key leaves paramVal empty, so the check runs.
        String paramVal = "";
        if (MapUtils.isNotEmpty(paramMap) && paramMap.get("controltypegroup") != null) {
            paramVal = (String) paramMap.get("controltypegroup");
        }
        if ("0".equals(paramVal)) {
            return result;
        }

        // 查询业务数据单据信息，在参数校验通过后再发起查询
        DynamicObject[] billArr = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(BILL_COD_QUERY_FIELDS,
                new QFilter[]{new QFilter("billno", "in", billNos)});
        // Bill numbers that match no bill are left out of the result rather than reported.
        if (billArr == null || billArr.length == 0) {
            return result;
        }

        // 仅保留处理方式为 A 的单据
        List<DynamicObject> normalBills = Arrays.stream(billArr)
                .filter(bill -> "A".equals(bill.getString("handletype")))
                .collect(Collectors.toList());
        if (SWCListUtils.isEmpty(normalBills)) {
            return result;
        }

        // 按业务项目组id分组，分批调用 queryPayNodeTimes
        Map<Long, List<DynamicObject>> billsByTemplate = normalBills.stream()
                .filter(bill -> bill.getLong("bizitemgroup.id") != 0L)
                .collect(Collectors.groupingBy(bill -> bill.getLong("bizitemgroup.id")));

        // Bills whose bizitemgroup id is 0 were dropped by the filter above and get no entry. Each
        // group is validated separately because its requests share the group's period type and
        // org.
        for (List<DynamicObject> templateBills : billsByTemplate.values()) {
            validateCODForTemplateBills(templateBills, result);
        }
        return result;
    }

    /**
     * 校验同一业务项目组下的一组单据的 COD 条件
     * @param templateBills 同属于同一业务项目组的单据列表
     * @param result 校验结果
     */
    private static void validateCODForTemplateBills(List<DynamicObject> templateBills, Map<String, String> result) {
        // 取首张单据的业务项目组信息作为 queryPayNodeTimes 的公共参数
        DynamicObject firstBill = templateBills.get(0);
        // If the first bill has no group object or no period type, the whole group is skipped and
        // none of its bills receive an error.
        DynamicObject bizItemGroup = firstBill.getDynamicObject("bizitemgroup");
        if (bizItemGroup == null) {
            return;
        }
        long calPeriodTypeId = firstBill.getLong("bizitemgroup.calperiodtype.id");
        if (calPeriodTypeId == 0L) {
            return;
        }
        // 共用参数
        long bizItemGroupId = firstBill.getLong("bizitemgroup.id");
        long orgId = firstBill.getLong("bizitemgroup.createorg.id");
        // 将单据编号与薪资期间编码的映射单独保存，方便后续拼接消息
        List<Map<String, Object>> payNodeTimesParams = new ArrayList<>(templateBills.size());
        Map<String, String> billPeriodMap = new HashMap<>(templateBills.size());
        for (DynamicObject bill : templateBills) {
            String billNo = bill.getString("billno");
            String periodNum = bill.getString("calperiod.number");
            // A bill without a period number gets its error with put before any other step can
            // write to it. It is also kept out of the service request.
            if (SWCStringUtils.isEmpty(periodNum)) {
                // 没有对应薪资期间时直接记录错误，减少不必要的接口调用
                result.put(billNo,
                        ResManager.loadKDString("项目生效日期无法匹配到薪资期间。",
                                "BizDataCODFilter_3",
                                "swc-hpdi-business", new Object[0]));
                continue;
            }
            // Each request carries the bill number in id. The service returns that id, so
            // responses can be matched back through billPeriodMap.
            Map<String, Object> param = new HashMap<>(7);
            param.put("calperiodtype", calPeriodTypeId);
            param.put("bizitemgroupid", bizItemGroupId);
            param.put("periodnumber", periodNum);
            param.put("id", billNo);
            param.put("orgId", orgId);
            payNodeTimesParams.add(param);
            // 单据编号与薪资期间编码映射存储，方便后续取值
            billPeriodMap.put(billNo, periodNum);
        }
        if (payNodeTimesParams.isEmpty()) {
            return;
        }

        // 调用 queryPayNodeTimes 进行 COD 时间窗口校验
        Map<String, Object> payNodeTimes = HPDIServiceUtils.queryPayNodeTimes(payNodeTimesParams);
        if (MapUtils.isEmpty(payNodeTimes)) {
            return;
        }
        // The success flag decides between marking the whole group as failed and checking each
        // returned window.
        boolean isSuccess = (boolean) payNodeTimes.get("success");
        if (!isSuccess) {
            logger.error(MessageFormat.format("BizDataCODCheckHelper queryPayNodeTimes() exception:{0}",
                    payNodeTimes.get("message")));
            // 调用接口失败时，无法判断cod是否满足，需要加入操作失败原因中
            String errorMsg = HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException();
            // A failed call gives every bill in the group the service-exception message. Bills
            // that already have a message, such as those lacking a period, keep their earlier one.
            for (DynamicObject bill : templateBills) {
                String billNo = bill.getString("billno");
                result.putIfAbsent(billNo, errorMsg);
            }
            return;
        }
        validateCODTimeWindow(payNodeTimes, billPeriodMap, result);
    }

    /**
     * 根据 queryPayNodeTimes 返回的时间窗口信息，逐条判断当前时间是否在有效范围内
     *
     * @param payNodeTimes 接口返回数据
     * @param billPeriodMap 单据编号 -> 薪资期间编码
     * @param result 校验结果
     */
    private static void validateCODTimeWindow(Map<String, Object> payNodeTimes, Map<String, String> billPeriodMap,
                                              Map<String, String> result) {
        // 解析接口返回结果，进行判断
        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null) {
            return;
        }
        JSONArray dataArray = (JSONArray) dataObj;
        if (dataArray.isEmpty()) {
            return;
        }
        Date nowDate = new Date();
        // A response item is checked only when it has an end time and its id belongs to a bill
        // sent in this group. Other items are ignored.
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject jsonObject = dataArray.getJSONObject(i);
            String billNo = (String) jsonObject.get("id");
            Date endTimeObj = jsonObject.getDate("endtime");
            String periodNum = billPeriodMap.get(billNo);
            if (endTimeObj != null && !SWCStringUtils.isEmpty(periodNum)) {
                Object startTimeObj = jsonObject.get("starttime");
                // Without a start time, only the end bound applies. With an end on the 10th and
                // now on the 12th, nowDate.after is true, so the bill fails with an empty start in
                // the message. With a start on the 5th and now on the 3rd, before(start) fails the
                // bill even though the end is still ahead. Because after and before are strict,
                // the bounds themselves count as inside the window.
                if (startTimeObj == null) {
                    if (nowDate.after(endTimeObj)) {
                        String errorMsg = buildCODErrorMsg("", endTimeObj, periodNum);
                        result.putIfAbsent(billNo, errorMsg);
                    }
                } else {
                    Date codStartTime = (Date) startTimeObj;
                    if (nowDate.after(endTimeObj) || nowDate.before(codStartTime)) {
                        String errorMsg = buildCODErrorMsg(SWCDateTimeUtils.format(codStartTime), endTimeObj, periodNum);
                        result.putIfAbsent(billNo, errorMsg);
                    }
                }
            }
        }
    }

    /**
     * 构建 COD 校验失败时面向用户的错误提示信息
     *
     * @param codStartTime cod 开始时间
     * @param codEndTime cod 结束时间
     * @param periodNum 薪资期间编码
     * @return 错误提示信息
     */
    private static String buildCODErrorMsg(String codStartTime, Date codEndTime, String periodNum) {
        // The system time zone is looked up on every call. Its number appears in the message next
        // to the end time, which is formatted in that zone, while the start time arrives already
        // formatted by the caller. The placeholders fill as {0} period, {1} start, {2} end and {3}
        // zone number.
        IInteService service = ServiceFactory.getService(IInteService.class);
        DynamicObject timeZone = service.getSysTimezone();
        return MessageFormat.format(
                ResManager.loadKDString("不在薪资期间{0}的时间窗口内{1}~{2}（{3}）",
                        "BizDataCODFilter_2",
                        "swc-hpdi-business", new Object[0]), periodNum,
                codStartTime, SWCInteDateTimeUtil.formatTimeWithSystemZone(codEndTime), timeZone.getString("number"));
    }

    private BizDataCODCheckHelper() {
    }

}

/*
 * Filters salary business data against pay periods and their time windows, and records failures in
 * a shared responses map keyed by bizdatacode. For each item group, the code builds request
 * parameters from a map of business data code to pay period. It calls
 * HPDIServiceUtils.queryPayNodeTimes and reads the returned success, data and message keys. It
 * then compares the current time with each returned window. Every error path writes a fresh map
 * under the bizdatacode, so a later write replaces an earlier one for the same code. Callers
 * therefore own the order in which checks run. classifyBizData splits records into handle types
 * "A" and "B" beforehand, and transSalaryCODValidate is meant for the "A" list.
 */
package kd.swc.hpdi.business.bizdata.filter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * <pre>
 *     业务数据的通用过滤器
 * </pre>
 */
public class BizDataCommonFilter {

    /** key 开始日期 */
    public static final String KEY_START_DATE = "startdate";

    /** key 失效日期 */
    public static final String KEY_SYS_END_DATE = "enddate";

    /** key 时间窗口开始时间 */
    public static final String KEY_COD_START_TIME = "starttime";

    /** key 时间窗口结束时间 */
    public static final String KEY_COD_END_TIME = "endtime";

    private static final Log logger = LogFactory.getLog(BizDataCommonFilter.class);

    /**
     * Keeps only records with the same employee-position-org relation and business item as the
     * bill entry, and returns them newest first. For example, for entry relation 5 and item 9,
     * only records with both 5 and 9 survive. The original list is not modified, because the
     * filter collects into a new list.
     */
    public static List<DynamicObject> sortingBizData(DynamicObject bizDataBillEntry, List<DynamicObject> bizDataList) {
        long empPosOrgRelId = bizDataBillEntry.getLong("empposorgrel.id");
        long bizItemId = bizDataBillEntry.getLong("bizitem.id");
        List<DynamicObject> matchedBizDataList = bizDataList.stream().filter(bizData -> {
            long matchedEmpPosOrgRelId = bizData.getLong("empposorgrel.id");
            long matchedBizItemId = bizData.getLong("bizitem.id");
            return empPosOrgRelId == matchedEmpPosOrgRelId && bizItemId == matchedBizItemId;
        }).collect(Collectors.toList());
        // Sorts in descending effective-date order. A null record or a null effective date makes
        // the comparator return 1 for that pair.
        matchedBizDataList.sort((bizData1, bizData2) -> {
            if (SWCObjectUtils.isEmpty(bizData1) || SWCObjectUtils.isEmpty(bizData2)) {
                return 1;
            }
            Date effectiveDate1 = bizData1.getDate("effectivedate");
            Date effectiveDate2 = bizData2.getDate("effectivedate");
            if (effectiveDate1 == null || effectiveDate2 == null) {
                return 1;
            }
            // Negating compareTo reverses the natural order, so a later effective date sorts
            // before an earlier one.
            return -effectiveDate1.compareTo(effectiveDate2);
        });
        return matchedBizDataList;
    }

    /**
     * 初始化 queryPayNodeTimes 方法的 params
     *
     * @param params
     * @param calPeriodMap
     * @param bizItemGroup
     */
    public static List<Map<String, Object>> initParamsOfQueryPayNodeTimes(List<Map<String, Object>> params, Map<String, Map<String, Object>> calPeriodMap, DynamicObject bizItemGroup) {
        // A null list is replaced by a new one, so callers may pass null and use the return value,
        // as queryPayNodeTimes does. Callers may also pass their own list and read it afterwards,
        // as getPayNodeTimes does.
        params = !Objects.isNull(params) ? params : new ArrayList<>(16);
        if (MapUtils.isEmpty(calPeriodMap)) {
            return params;
        }
        long calPeriodTypeId = bizItemGroup.getLong("calperiodtype.id");
        // With no pay-period type on the item group, no request can be formed, so the list is
        // returned unchanged.
        if (calPeriodTypeId == 0) {
            return params;
        }
        for (Map.Entry<String, Map<String, Object>> entry : calPeriodMap.entrySet()) {
            String bizDataCode = entry.getKey();
            Map<String, Object> calPeriod = entry.getValue();
            // Codes whose period has no periodnumber are skipped. If every code lacks one, the
            // result stays empty and callers treat that as nothing to query.
            if (calPeriod.get("periodnumber") == null) {
                continue;
            }
            Map<String, Object> paramMap = new HashMap<>(7);
            paramMap.put("calperiodtype", calPeriodTypeId);
            paramMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
            // Produces one request per business data code. For example, the entry "BD1" with
            // periodnumber P01 becomes a request with id "BD1", periodnumber "P01", the group's
            // period type, the group id and the creating org id.
            String periodNum = String.valueOf(calPeriod.get("periodnumber"));
            paramMap.put("periodnumber", periodNum);
            paramMap.put("id", bizDataCode);
            paramMap.put("orgId", bizItemGroup.getLong("createorg.id"));
            params.add(paramMap);
        }
        return params;
    }

    /**
     * 将“查询某个薪资项目组的薪资期间发生异常”的错误信息设置到返回结果
     *
     * @param toBeProcessedData
     * @param responses
     * @see BizDataHelper#getMoneyPeriodFormBizItemGroup(Map, List)
     */
    public static void setErrorMsgWhenQuerySalaryPeriodException(List<DynamicObject> toBeProcessedData, Map<String, Map<String, Object>> responses) {
        // Writes the same period-query error text for every entry, replacing any response already
        // stored under its bizdatacode. No present error code is set.
        toBeProcessedData.forEach(bizDataBillEntry -> {
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(3);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQuerySalaryPeriodException());
            responses.put(bizDataCode, responseMap);
        });
    }

    /**
     * Returns without writing anything when queryMap has no DynamicObject under bizitemgroup.
     * Otherwise it resolves pay periods for the list and delegates the window check.
     */
    public static void validateCOD(Map<String, Object> queryMap, List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses) {
        Object bizItemGroup = queryMap.get("bizitemgroup");
        if (bizItemGroup == null || !(bizItemGroup instanceof DynamicObject)) {
            return;
        }
        Map<String, Map<String, Object>> calPeriodMap = BizDataHelper.getMoneyPeriodFormBizItemGroup(queryMap, bizDataList);
        validateCODWithCalPeriodMap(bizDataList, responses, (DynamicObject) bizItemGroup, calPeriodMap);
    }

    /**
     * 校验数据生效日期是否在其薪资期间（时间窗口）内
     *
     * @param bizDataList
     * @param responses
     * @param bizItemGroup
     * @param calPeriodMap
     */
    public static void validateCODWithCalPeriodMap(List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses, DynamicObject bizItemGroup, Map<String, Map<String, Object>> calPeriodMap) {
        // A null result means no request could be built, for example because of an empty period
        // map or a missing period type. In that case no entry gets a response.
        Map<String, Object> payNodeTimes = queryPayNodeTimes(bizItemGroup, calPeriodMap);
        if (payNodeTimes == null) {
            return;
        }
        // The service result must contain a boolean "success". False means the call itself failed,
        // not that any window was missed.
        boolean isSuccess = (boolean) payNodeTimes.get("success");
        if (isSuccess) {
            validatePayNodeTimes(calPeriodMap, payNodeTimes, bizDataList, responses);
        } else {
            // 接口方法执行异常，把所有单据设为错误
            setAllQueryPayNodeTimeException(bizDataList, responses, payNodeTimes);
        }
    }

    /**
     * 将“接口方法 HPDIServiceUtils#queryPayNodeTimes() 报异常”的信息设置到 responses
     *
     * @param bizDataList
     * @param responses
     * @param payNodeTimes
     * @see HPDIServiceUtils#queryPayNodeTimes(List)
     */
    private static void setAllQueryPayNodeTimeException(List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses, Map<String, Object> payNodeTimes) {
        // Logs the service message once and then marks every entry with the generic query-failure
        // text and code "2" (NOT_IN_PERIOD).
        logger.error(MessageFormat.format("BizDataCommonFilter-getPayNodeTimes.queryPayNodeTimes() exception:{0}",
                payNodeTimes.get("message")));
        bizDataList.forEach(bizDataBillEntry -> {
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException());
            responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
            responses.put(bizDataCode, responseMap);
        });
    }

    /**
     * Builds the parameters and calls the service. It returns null, not an empty map, when there
     * is nothing to send. validateCODWithCalPeriodMap relies on that null.
     */
    public static Map<String, Object> queryPayNodeTimes(DynamicObject bizItemGroup, Map<String, Map<String, Object>> calPeriodMap) {
        List<Map<String, Object>> payNodeTimesParams = initParamsOfQueryPayNodeTimes(null, calPeriodMap, bizItemGroup);
        if (payNodeTimesParams == null || payNodeTimesParams.size() == 0) {
            return null;
        }
        return HPDIServiceUtils.queryPayNodeTimes(payNodeTimesParams);
    }

    /**
     * Flags entries whose window end time has already passed. Only the end time is checked here,
     * and no start time is read.
     */
    private static void validatePayNodeTimes(Map<String, Map<String, Object>> calPeriodMap, Map<String, Object> payNodeTimes, List<DynamicObject> bizDataEntries, Map<String, Map<String, Object>> responses) {
        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null) {
            return;
        }
        // "data" is expected to be a fastjson JSONArray. An empty array leaves responses
        // untouched.
        JSONArray result = (JSONArray) payNodeTimes.get("data");
        if (result == null || result.isEmpty()) {
            return ;
        }
        Map<String, JSONObject> resultMap = convertPayNodeTimeDataToMap(result);

        // The current time is taken once, so every entry in this call is judged against the same
        // instant.
        Date nowDate = new Date();
        for (int i=0; i<bizDataEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            JSONObject jsonObject = resultMap.get(bizDataCode);
            if (jsonObject == null) {
                continue;
            }
            Object endTimeObj = jsonObject.get(KEY_COD_END_TIME);
            // Only a value that is already a java.util.Date counts. Any other type, or a missing
            // end time, is logged and the entry is skipped without an error response.
            if (!(endTimeObj instanceof Date)) {
                logger.info(MessageFormat.format("BizDataCommonFilter-handle:There is no corresponding COD. bizDataCode={0}", bizDataCode));
                continue;
            }
            Date codEndTime = (Date) endTimeObj;
            // Strictly after the end time is a violation, so a current time equal to the end time
            // still passes. The period name falls back to an empty string when calPeriodMap has no
            // name.
            if (nowDate.after(codEndTime)) {
                Map<String, Object> calPeriod = calPeriodMap.get(bizDataCode);
                Object periodNameObj = calPeriod.get("periodname");
                String periodName = (periodNameObj == null ? "" : (String) periodNameObj);
                setErrorMsg(periodName, bizDataCode, responses, codEndTime);
            }
        }

    }

    /**
     * Indexes the service rows by their "id", which carries the bizdatacode sent in the request.
     * If two rows share an id, the later row overwrites the earlier one.
     */
    private static Map<String, JSONObject> convertPayNodeTimeDataToMap(JSONArray result) {
        Map<String, JSONObject> resultMap = new HashMap<>(16);
        for (int j=0; j<result.size(); j++) {
            JSONObject jsonObject = result.getJSONObject(j);
            String returnedBizDataCode = (String) jsonObject.get("id");
            resultMap.put(returnedBizDataCode, jsonObject);
        }
        return resultMap;
    }

    /**
     * Fills the localized template with the period name as %1$s and the formatted end time as
     * %2$s. Only key_result_error_msg is set, with no present error code.
     */
    private static void setErrorMsg(String periodName, String bizDataCode, Map<String, Map<String, Object>> responses, Date codEndTime) {
        String response = String.format(ResManager.loadKDString("更新后失效日期影响期间 %1$s，且已过该期间的窗口结束时间 %2$s。",
                "UEDDataCODFilter_1", "swc-hpdi-business",
                new Object[0]), periodName, SWCDateTimeUtils.format(codEndTime));
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("key_result_error_msg", response);
        responses.put(bizDataCode, responseMap);
    }

    /**
     * Looks up each record's application bill by its applyno and sorts the record by the bill's
     * handletype. "A" goes to the normal list and "B" to the exception list. Records whose bill is
     * missing, or whose handle type is empty or any other value, appear in neither list.
     */
    public static Map<String, List<DynamicObject>> classifyBizData(List<DynamicObject> bizDataList) {
        List<String> billNumbers = new ArrayList<>(bizDataList.size());
        bizDataList.forEach(bizData -> billNumbers.add(bizData.getString("applyno")));
        // 查询业务数据申请单处理方式
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter qFilter = new QFilter("billno", "in", billNumbers);
        DynamicObject[] bizDataBills = bizDataBillHelper.query("id,billno,handletype", new QFilter[] {qFilter});
        // If the query returns the same bill number twice, the merge function keeps the first
        // handletype.
        Map<String, String> bizDataBillMap = Arrays.stream(bizDataBills).collect(Collectors.toMap(bill -> bill.getString("billno"), bill -> bill.getString("handletype"), (key1, key2) -> key1));
        // 分类业务数据
        List<DynamicObject> normalBizDataList = new ArrayList<>(10);
        List<DynamicObject> nonNormalBizDataList = new ArrayList<>(10);
        for (int i=0; i<bizDataList.size(); i++) {
            DynamicObject bizData = bizDataList.get(i);
            String billNo = bizData.getString("applyno");
            String handleType = bizDataBillMap.get(billNo);
            if (SWCStringUtils.isEmpty(handleType)) {
                continue;
            }
            // 常规处理块
            if (SWCStringUtils.equals(handleType, "A")) {
                normalBizDataList.add(bizData);
            }
            // 例外处理块
            else if (SWCStringUtils.equals(handleType, "B")) {
                nonNormalBizDataList.add(bizData);
            }
        }
        // Both keys are always present, even when their lists are empty, so callers can read "A"
        // and "B" without null checks.
        Map<String, List<DynamicObject>> result = new HashMap<>(4);
        result.put("A", normalBizDataList);
        result.put("B", nonNormalBizDataList);
        return result;
    }

    /**
     * 校验当前时间是否在业务数据所属薪资期间的时间窗口内
     * @param queryMap
     * @param normalBizDataList
     * @param responses
     */
    public static void transSalaryCODValidate(Map<String, Object> queryMap, List<DynamicObject> normalBizDataList, Map<String, Map<String, Object>> responses) {
        // 按薪资项目组归类业务数据
        Map<Long, List<DynamicObject>> classifyNormalBizDataMap = normalBizDataList.stream().collect(Collectors.groupingBy(normalBizData -> normalBizData.getLong("bizitemgroup.id")));
        // Each item-group bucket is queried separately, so one group's service failure only marks
        // that group's records. groupingBy never produces an empty bucket, which getPayNodeTimes
        // needs for its get(0).
        for (List<DynamicObject> classifyNormalBizData : classifyNormalBizDataMap.values()) {
            List<Map<String, Object>> payNodeTimesParams = new ArrayList<>(10);
            // payNodeTimesParams is an out-parameter. getPayNodeTimes fills it, and validateCOD
            // later reads the period number sent for each code from it.
            Map<String, Object> payNodeTimes = getPayNodeTimes(queryMap, classifyNormalBizData, responses,
                    payNodeTimesParams);
            // An empty map means either that responses were already written for unmatched periods,
            // or that there was nothing to send. Either way this group needs no further work.
            if(MapUtils.isEmpty(payNodeTimes)) {
                // 返回为空时不做后续业务处理
                continue;
            }
            //接口类异常提醒
            boolean isSuccess = (Boolean) payNodeTimes.get("success");
            if (isSuccess) {
                validateCOD(payNodeTimes, payNodeTimesParams, classifyNormalBizData, responses);
            } else {
                logger.error(MessageFormat.format("transSalaryCODValidate getPayNodeTimes() exception:{0}", payNodeTimes.get("message")));
                setErrorMsgOfQueryPayNodeTimeException(classifyNormalBizData, responses);
            }
        }

    }

    /**
     * Takes the item group from the first record and stores it in queryMap, which changes the
     * caller's map. Each call replaces the value left by the previous group. It returns an empty
     * map instead of null when it stops early, unlike queryPayNodeTimes.
     */
    public static Map<String, Object> getPayNodeTimes(Map<String, Object> queryMap,
        List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses,
        List<Map<String, Object>> payNodeTimesParams) {
        DynamicObject bizItemGroup = bizDataList.get(0).getDynamicObject("bizitemgroup");
        queryMap.put("bizitemgroup", bizItemGroup);
        Map<String, Map<String, Object>> calPeriodMap = BizDataHelper.getBizDataPeriod(bizDataList);
        // When no record maps to a period, every record in the group gets the "effective date
        // matches no pay period" error with code "2" before the early return.
        if (org.apache.commons.collections.MapUtils.isEmpty(calPeriodMap)) {
            bizDataList.forEach(bizData -> {
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = new HashMap<>(4);
                String response = ResManager.loadKDString("项目生效日期无法匹配到薪资期间。", "BizDataCODFilter_3", "swc-hpdi-business");
                responseMap.put("key_result_error_msg", response);
                responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
                responses.put(bizDataCode, responseMap);
            });
            return new HashMap<>(1);
        }
        // The return value is ignored on purpose, because the caller's list is filled in place.
        initParamsOfQueryPayNodeTimes(payNodeTimesParams, calPeriodMap, bizItemGroup);
        if (SWCListUtils.isEmpty(payNodeTimesParams)) {
            return new HashMap<>(1);
        }
        return HPDIServiceUtils.queryPayNodeTimes(payNodeTimesParams);
    }

    /**
     * Checks whether the current time lies inside each record's returned window. periodNumbers is
     * the request list built earlier, used to recover the period number for each code.
     */
    private static void validateCOD(Map<String, Object> payNodeTimes,
        List<Map<String, Object>> periodNumbers, List<DynamicObject> classifyNormalBizData,
        Map<String, Map<String, Object>> responses) {
        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null || SWCListUtils.isEmpty(periodNumbers)) {
            return;
        }
        JSONArray result = (JSONArray) payNodeTimes.get("data");
        if (result == null || result.isEmpty()) {
            return ;
        }
        // 往接口传的数据周期编码
        Map<String, String> bizDataCodeAndPeriodNumMap = periodNumbers.stream().collect(
                Collectors.toMap(periodMap -> (String) periodMap.get("id"),
                        periodMap -> (String) periodMap.get("periodnumber"), (key1, key2) -> key2));
        // The code-to-period map is built just above, and on a duplicate id the later period
        // number wins. The current time is then captured once for the whole group.
        Date nowDate = new Date();
        for (int i=0; i<classifyNormalBizData.size(); i++) {
            DynamicObject bizData = classifyNormalBizData.get(i);
            String bizDataCode = bizData.getString("bizdatacode");
            // Scans every service row for each record, so the work is records times rows. A code
            // that appears in several rows is checked once per row, and the last failing row's
            // response wins.
            for (int j=0; j<result.size(); j++) {
                JSONObject jsonObject = result.getJSONObject(j);
                String returnedBizDataCode = (String) jsonObject.get("id");
                Date endTimeObj = jsonObject.getDate(KEY_COD_END_TIME);
                if (!SWCStringUtils.equals(bizDataCode, returnedBizDataCode)) {
                    continue;
                }
                String periodNum = bizDataCodeAndPeriodNumMap.get(bizDataCode);
                // A matching row without an end time, or a code with no period number, stops the
                // scan for this record without recording an error.
                if (endTimeObj == null || SWCStringUtils.isEmpty(periodNum)) {
                    break;
                }
                Object startTimeObj = jsonObject.get(KEY_COD_START_TIME);
                //校验失效时间
                if (startTimeObj == null) {
                    // With no start time only the end bound is checked. The message then shows an
                    // empty start value.
                    if (nowDate.after(endTimeObj)) {
                        responses.put(bizDataCode, setErrorMsgOfNotInTheWindowOfTime("", endTimeObj, periodNum));
                    }
                }
                // 同时校验生效与失效时间
                else {
                    Date codStartTime = (Date) startTimeObj;
                    // A window from 09:00 to 18:00 fails at 08:30 and at 18:30 but passes at 09:00
                    // or 18:00, because before and after are strict comparisons.
                    if (nowDate.after(endTimeObj) || nowDate.before(codStartTime)) {
                        responses.put(bizDataCode, setErrorMsgOfNotInTheWindowOfTime(SWCDateTimeUtils.format(codStartTime), endTimeObj, periodNum));
                    }
                }
            }
        }
    }

    /**
     * Builds the out-of-window response with code "8" (TRANSALARY_NOT_IN_PERIOD). The start time
     * arrives already formatted by the caller, while the end time is formatted here in the system
     * zone.
     */
    private static Map<String, Object> setErrorMsgOfNotInTheWindowOfTime(String codStartTime, Date codEndTime, String periodNum) {
        // 获取租户时区
        IInteService service = ServiceFactory.getService(IInteService.class);
        DynamicObject timeZone = service.getSysTimezone();
        // The placeholders are {0} period number, {1} start, {2} end and {3} the system time-zone
        // number. For example, P01, an empty start, 18:00 and the zone number give the complete
        // sentence.
        String response = MessageFormat.format(ResManager.loadKDString(
                        "不在薪资期间{0}的时间窗口内{1}~{2}（{3}）", "BizDataCODFilter_2",
                        "swc-hpdi-business"), periodNum, codStartTime,
                SWCInteDateTimeUtil.formatTimeWithSystemZone(codEndTime), timeZone.getString("number"));
        Map<String, Object> responseMap = new HashMap<>(4);
        responseMap.put("key_result_error_msg", response);
        responseMap.put("key_present_error_msg", PresentErrorEnum.TRANSALARY_NOT_IN_PERIOD.getCode());
        return responseMap;
    }

    /**
     * Same shape as setAllQueryPayNodeTimeException, but without logging. The caller in
     * transSalaryCODValidate logs the service message itself.
     */
    public static void setErrorMsgOfQueryPayNodeTimeException(List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses) {
        bizDataList.forEach(bizDataEntry -> {
            String bizDataCode = bizDataEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException());
            responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
            responses.put(bizDataCode, responseMap);
        });
    }

}

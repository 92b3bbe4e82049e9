/*
 * Rollback check on the salary periods that already used the data. getQueryMap asks the salary
 * app, before the chain runs, which salary period has used each row (BizDataHelper.getSalaryPeriod:
 * code -> period, codes never used are left out). doFilter then refuses each row whose effective
 * date is not later than the end date of its used period: the salary app has already calculated
 * with it, so it can no longer be taken back. When the query itself failed every row is refused
 * with the query error.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 已使用期间的日期校验
 */
public class PeriodDateFilter implements IBizDataFilter, IBizDataFilterRequest {

    private static final Log logger = LogFactory.getLog(PeriodDateFilter.class);

    /** key 查询期间信息失败 */
    private static final String KEY_QUERY_PERIOD_FAIL = "PeriodDateFilter_queryfail";

    @Override
    public Map<String, Object> getQueryMap(List<DynamicObject> bizDataList) {
        List<Map<String, Object>> bizDataCodeList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> codeMap = new HashMap<>(2);
            codeMap.put("bizdatacode", bizData.getString("bizdatacode"));
            bizDataCodeList.add(codeMap);
        }
        try {
            return BizDataHelper.getSalaryPeriod(bizDataCodeList);
        } catch (Exception exception) {
            logger.error("PeriodDateFilter-getQueryMap:getSalaryPeriod exception", exception);
            Map<String, Object> queryMap = new HashMap<>(1);
            queryMap.put(KEY_QUERY_PERIOD_FAIL, Boolean.TRUE);
            return queryMap;
        }
    }

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
            Map<String, Map<String, Object>> responses) {
        if (queryMap.containsKey(KEY_QUERY_PERIOD_FAIL)) {
            BizDataCommonFilter.setErrorMsgWhenQuerySalaryPeriodException(bizDataBillEntries, responses);
        } else {
            Map<String, DynamicObject> periodMap = (Map<String, DynamicObject>) queryMap.get("periodResult");
            if (periodMap != null && !periodMap.isEmpty()) {
                validatePeriodDate(bizDataBillEntries, periodMap, responses);
            }
        }
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private static void validatePeriodDate(List<DynamicObject> bizDataList, Map<String, DynamicObject> periodMap,
            Map<String, Map<String, Object>> responses) {
        for (DynamicObject bizData : bizDataList) {
            String bizDataCode = bizData.getString("bizdatacode");
            DynamicObject period = periodMap.get(bizDataCode);
            if (period == null) {
                continue;
            }
            Date startDate = period.getDate(BizDataCommonFilter.KEY_START_DATE);
            Date endDate = period.getDate(BizDataCommonFilter.KEY_SYS_END_DATE);
            Date effectiveDate = bizData.getDate("effectivedate");
            if (endDate == null || effectiveDate == null
                    || SWCDateTimeUtils.truncateDate(effectiveDate).after(SWCDateTimeUtils.truncateDate(endDate))) {
                continue;
            }
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfUpdateExpiryDateLaterThanPeriod(
                    startDate == null ? "" : SWCDateTimeUtils.format(startDate), SWCDateTimeUtils.format(endDate)));
            responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_PASS.getCode());
            responses.put(bizDataCode, responseMap);
        }
    }
}

/*
 * Pushes business data records to salary calculation. transSalary reloads the records with every
 * field and lets a subclass pre-process them in beforeTransSalary. It then runs the validation
 * filter chain in the order the subclass sets, saves the validation results and copies them onto
 * linked data-source records. Records that passed are sent in batches through the subclass's
 * synBizData, and each response is applied. Failures are counted per bill number in a shared
 * recordMap of error-log objects; markedBizDataCodes makes sure each data code is counted once,
 * and the map is saved as error logs at the end. Bill entries whose submission is "1" get their
 * push status written back through a table keyed by data code and bill number.
 */
package kd.swc.hpdi.business.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.IBizDataFilter;
import kd.swc.hpdi.business.bizdata.filter.IBizDataFilterRequest;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 抽象算薪业务数据服务类
 */
public abstract class AbstractTransSalaryService implements ITransSalaryService {

    /**LOGGER*/
    private static final Log LOGGER = LogFactory.getLog(AbstractTransSalaryService.class);

    /**查询字段*/
    public static final String SELECT_FIELDS_FOR_HPDI_BIZDATA = "id, calperiod, bizdatastatus, errormsg, transsalaryerror, bizdatacode,calsalarydate, "
            + "batchnum, applyno,expirydate,billtype,empposorgrel,empposorgrel.adminorg,bizitemgroup,bizitem,payrollgrp, bizdatarecord, overdue, updateddesc, submission";

    /**开始日期*/
    public static final String KEY_START_DATE = "startdate";

    /**查询字段*/
    public static final String SELECT_FIELDS_FOR_BIZDATARECORD = "id, bizdatastatus, errormsg, calsalarydate, payrollgrp, batchnum, overdue";

    /** Filter实例 **/
    protected List<IBizDataFilter> bizDataFilters;

    /**
     * 推送到算薪前置处理
     *
     * @param bizDataList
     * @return
     */
    protected abstract List<DynamicObject> beforeTransSalary(List<DynamicObject> bizDataList, String operateType);

    /**
     * 推送算薪
     * @param bizDataList
     * @param operateType
     */
    @Override
    public void transSalary(List<DynamicObject> bizDataList, String operateType) {
        // One timestamp tags every log line of this call, so the begin and end entries of each
        // phase can be matched up.
        long currTime = System.currentTimeMillis();
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...bizDataList.size={}...", currTime,
                bizDataList.size());
        // 推送算薪异常记录
        Map<String, DynamicObject> recordMap = new HashMap<>();
        // Codes of the records as passed in. recordErrorCaseTranSalary later uses them to limit
        // its entry count to this push when the operation is a manual push.
        List<String> bizDataCodes = new ArrayList<String>(10);
        // 已记录异常的业务数据标识，防止重复计数
        Set<String> markedBizDataCodes = new HashSet<String>(16);
        SWCDataServiceHelper bizDataHelper =  HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;

        // 重新查询一次业务数据
        List<Long> pkIds = new ArrayList<Long>(10);
        // The caller's objects supply only ids and codes; all later work uses the freshly queried
        // copies.
        for (DynamicObject bizDataDy : bizDataList) {
            pkIds.add(bizDataDy.getLong("id"));
            bizDataCodes.add(bizDataDy.getString("bizdatacode"));
        }
        QFilter bizDataFilter = new QFilter("id", "in", pkIds);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataHelper.getEntityName());
        // Every field of the entity is selected, plus the item group's period type id. Filters,
        // subclasses and the later steps (bizdatarecord.id, submission, applyno) then find their
        // values already loaded.
        String allFields = String.join(",", SWCEntityServiceHelper.getFields(mainEntityType));
        String selectProperties = "id, bizitemgroup.calperiodtype.id, " + allFields;//id有个重复，不影响

        // Wrapping the result in a new ArrayList gives a mutable list that the subclass and the
        // filter step can work with.
        DynamicObject[] bizDataArr = bizDataHelper.query(selectProperties, new QFilter[] {bizDataFilter});
        bizDataList = new ArrayList<>(Arrays.asList(bizDataArr));
        // The subclass may drop records. An empty result ends the call before any validation,
        // update or error-log save happens.
        bizDataList = beforeTransSalary(bizDataList, operateType);
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        //校验数据
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...filterChainValidate...bizDataList.size={}...", currTime,
                bizDataList.size());
        // Failing records get errormsg, transsalaryerror and bizdatastatus set in place and are
        // counted into recordMap. Passing records get errormsg cleared.
        filterChainValidate(bizDataList, recordMap, markedBizDataCodes);
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....filterChainValidate...bizDataList.size={}...", currTime,
                bizDataList.size());
        //更新数据成功信息
        List<DynamicObject> successBizDataList = bizDataList.stream().filter(tmpObj -> SWCStringUtils.isEmpty(tmpObj.getString("errormsg"))).collect(Collectors.toList());
        // Only records whose status equals the PUSHED_SALARY_FAIL code and that carry a message
        // are written back to bill entries at this point.
        List<DynamicObject> failBizDataList = bizDataList.stream().filter(bizData -> BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(bizData.getString("bizdatastatus")) && !SWCStringUtils.isEmpty(bizData.getString("errormsg"))).collect(Collectors.toList());
        // All records, passing and failing, are saved here, so validation messages are stored
        // before any push is tried.
        bizDataHelper.update(bizDataList.toArray(new DynamicObject[0]));
        writeBackBizDataStatus(failBizDataList);
        //更新业务数据源
        Set<Long> allBizDataRecordIds = bizDataList.stream().filter(dy -> 0 != dy.getLong("bizdatarecord.id"))
                .map(dy -> dy.getLong("bizdatarecord.id")).collect(Collectors.toSet());
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...updateBizDataRecord...bizDataList.size={}...", currTime,
                bizDataList.size());
        // Copies status, message and related fields of the linked business data onto the
        // data-source records before the push, so failures from validation show up on the source
        // too.
        updateBizDataRecord(allBizDataRecordIds, bizDataList);
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....updateBizDataRecord...bizDataList.size={}...", currTime,
                bizDataList.size());
        //此处只处理前置校验成功的数据
        List<List<DynamicObject>> bizDataBatch = BizDataHelper.splitBizData(successBizDataList);
        // Built from the full list, not only the passing records. Key 0 carries the default rule's
        // flag.
        Map<Long, Boolean> matchPayRollGrpMap = getMatchPayRollGrpMap(bizDataList);
        // An exception in any batch ends the loop. Batches not yet sent are never pushed, and the
        // catch block below handles every record that passed validation.
        try {
            for (List<DynamicObject> successBizDatas : bizDataBatch) {
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...synBizData...bizDatas.size={}...", currTime,
                        successBizDatas.size());
                // The response map is read by updateBizData under the keys "success", "message"
                // and "result".
                Map<String, Object> bizDataMap = synBizData(successBizDatas, matchPayRollGrpMap);
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....synBizData...bizDatas.size={}...", currTime,
                        successBizDatas.size());
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...updateBizData...bizDatas.size={}...", currTime,
                        successBizDatas.size());
                updateBizData(bizDataMap, recordMap, markedBizDataCodes, successBizDatas);
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....updateBizData...bizDatas.size={}...", currTime,
                        successBizDatas.size());
            }

        } catch (Exception exception) {
            // Every record that passed validation is overwritten as failed with "code error",
            // including records in batches that were already sent and updated.
            LOGGER.error("AbstractTransSalaryService-transSalary,synBizData_error", exception);
            Set<Long> bizDataRecordIds = new HashSet<Long>(16);
            Table<String, String, DynamicObject> table = HashBasedTable.create();
            for (DynamicObject bizData : successBizDataList) {
                bizData.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                bizData.set("errormsg", "code error");
                String billNo = bizData.getString("applyno");
                String bizDataCode = bizData.getString("bizdatacode");
                // Each data code is counted only once, as othernum, across validation, response
                // handling and this block.
                if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                    initRecordMap( billNo, recordMap, "othernum");
                }
                markedBizDataCodes.add(bizDataCode);
                Long bizDataRecordId = bizData.getLong("bizdatarecord.id");
                // Only real data-source links are collected for the write-back below.
                if (null != bizDataRecordId && 0 != bizDataRecordId) {
                    bizDataRecordIds.add(bizDataRecordId);
                }
                // Only entries with submission "1" have their push status written back to the bill
                // entry.
                if ("1".equals(bizData.getString("submission"))) {
                    table.put(bizDataCode, billNo, bizData);
                }
            }
            // The data-source records are updated from the in-memory objects first, then the
            // business data itself is saved.
            updateBizDataRecord(bizDataRecordIds, successBizDataList);
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(successBizDataList.toArray(new DynamicObject[0]));
            // Logs the first record's status as a check that the failure status was applied.
            LOGGER.info("AbstractTransSalaryService-transSalary, after exception update bizdata:{}", successBizDataList.get(0).getString("bizdatastatus"));
            BizDataBillEntryHelper.updateTransSalaryStatus(table);
        }

        // Runs on both the normal and the exception path. It does nothing when no failure was
        // counted.
        recordErrorCaseTranSalary(recordMap, operateType, bizDataCodes);
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....bizDataList.size={}...", currTime,
                bizDataList.size());
    }

    /**
     * 获取业务项目组是否需要匹配薪资核算组
     * @param bizDataList
     */
    private Map<Long, Boolean> getMatchPayRollGrpMap(List<DynamicObject> bizDataList) {
        // Maps each business item group id to the ismatchgrp flag of its data-object rule;
        // synBizData receives this map.
        Set<Long> bizItemGroupIds = new HashSet<>(16);
        for (DynamicObject bizDataDy : bizDataList) {
            bizItemGroupIds.add(bizDataDy.getLong("bizitemgroup.id"));
        }
        // The default rule's flag is kept to answer lookups for records without an item group.
        DynamicObject defaultBizDataObjRule = BizDataHelper.queryDefaultBizDataObjRule();
        boolean defaultMatchGrp = defaultBizDataObjRule.getBoolean("ismatchgrp");

        QFilter bizItemGroupFilter = new QFilter("id", "in", bizItemGroupIds);
        SWCDataServiceHelper bizItemGroupHelper =  new SWCDataServiceHelper("hsbs_bizitemgroup");
        // Groups whose rule is empty are left out of the map, so callers must fall back to key 0
        // themselves. Duplicate ids keep the first value.
        DynamicObject[] bizItemGroupArr = bizItemGroupHelper.query("id, bizdataobjrule.ismatchgrp",
                new QFilter[] {bizItemGroupFilter});

        //获取业务项目组对应是否需要匹配薪资核算组
        Map<Long, Boolean> matchGrpMap = Arrays.stream(bizItemGroupArr)
                .filter(dy -> !SWCObjectUtils.isEmpty(dy.getDynamicObject("bizdataobjrule")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getBoolean("bizdataobjrule.ismatchgrp"), (k1, k2) -> k1));
        // Example: group 101 with rule flag true, group 102 with no rule, default false gives
        // {101=true, 0=false}, and 102 is absent.
        matchGrpMap.put(0L, defaultMatchGrp);
        return matchGrpMap;
    }


    /**
     * 算薪校验过滤
     *
     * @param bizDataList
     */
    private void filterChainValidate(List<DynamicObject> bizDataList, Map<String, DynamicObject> recordMap,
                                     Set<String> markedBizDataCodes) {


        // 初始化算薪校验过滤
        initValidateFilter();

        // 初始化业务数据过滤接口查询条件
        Map<String, Object> queryMap = initFilterQueryMap(bizDataList);

        //copy list,保防止调用链修改list
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        // Filters get a copy, so entries they add to or remove from their list do not change
        // bizDataList, which is walked below to apply the results.
        copyBizDataList.addAll(bizDataList);
        // 生成算薪校验调用链
        BizDataFilterChain filterChain = new BizDataFilterChain();
        // Filters run in the order initValidateFilter placed them in bizDataFilters; that method
        // must run first, as it does just above.
        bizDataFilters.forEach(filterChain::addFilter);

        // 执行算薪校验调用链
        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        // Filters fill responses keyed by bizdatacode. Each map may hold key_result_error_msg and
        // key_present_error_msg.
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);

        // 解析算薪校验调用链的结果
        Iterator<DynamicObject> iterator = bizDataList.iterator();
        // Every record is decided here. A missing response or a missing result message counts as a
        // pass.
        while (iterator.hasNext()) {
            DynamicObject bizData = iterator.next();
            String bizDataCode = bizData.getString("bizdatacode");
            // 解析校验结果
            Map<String, Object> responseMap = responses.get(bizDataCode);

            // A pass clears errormsg, so any message left over from a previous push does not make
            // the record look failed in transSalary.
            if (MapUtils.isNotEmpty(responseMap) && responseMap.get("key_result_error_msg") != null) {
                // 校验失败
                String presentErrorMsg = (String) responseMap.get("key_present_error_msg");
                String resultErrorMsg = (String) responseMap.get("key_result_error_msg");
                // A blank result message skips the record entirely: it is neither marked failed
                // nor has its errormsg cleared, so it keeps the value it was loaded with.
                if (resultErrorMsg.trim().length() == 0) {
                    continue;
                }
                // The default error kind is "4", counted as othernum. The TRANSALARY_NOT_IN_PERIOD
                // present code switches to "3" and is counted as notintimewindownum.
                String transSalaryError = "4";
                String errorType = "othernum";
                if (PresentErrorEnum.TRANSALARY_NOT_IN_PERIOD.getCode().equals(presentErrorMsg)) {
                    transSalaryError = "3";
                    errorType = "notintimewindownum";
                }
                bizData.set("transsalaryerror", transSalaryError);
                bizData.set("errormsg", resultErrorMsg);
                // The status is set to "4" for every record that fails validation.
                bizData.set("bizdatastatus", "4");
                String billNo = bizData.getString("applyno");
                // Example: two failing records with different codes on bill B001 raise B001's
                // counter to 2. A code already in the marked set is never counted twice.
                if (StringUtils.isNotEmpty(billNo) && !markedBizDataCodes.contains(bizDataCode)) {
                    initRecordMap( billNo, recordMap, errorType);
                }
                markedBizDataCodes.add(bizDataCode);
            } else {
                // 校验通过
                bizData.set("errormsg", null);
            }
        }
    }

    /**
     * 初始化算薪校验过滤接口参数
     *
     * @param bizDataList
     *            业务数据
     * @return 校验过滤接口参数
     */
    protected Map<String, Object> initFilterQueryMap(List<DynamicObject> bizDataList) {

        // 业务数据为空或者校验过滤为空, 返回空Map
        Map<String, Object> result = new HashMap<>();
        // Returns an empty map when there is no data or no filter is registered. Filters then run
        // with no query parameters.
        if (CollectionUtils.isEmpty(bizDataList) || CollectionUtils.isEmpty(bizDataFilters)) {
            return result;
        }
        Stream<Map.Entry<String,Object>> entryStream =null;
        try {


            // 遍历所有校验过滤, 并获取该过滤所需参数
            // Only filters that implement IBizDataFilterRequest supply parameters. Their maps are
            // merged in filter order, so a later filter overwrites an earlier one's key.
            entryStream = bizDataFilters.stream()
                    .filter(IBizDataFilterRequest.class::isInstance).
                            map(IBizDataFilterRequest.class::cast).
                            map(filter -> filter.getQueryMap(bizDataList)).
                            flatMap(map -> map.entrySet().stream());
            entryStream.forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        }catch (Exception exception){
            // Any failure, including one thrown by a filter's getQueryMap, is logged and rethrown
            // as KDBizException. The message becomes "NullPointerException" when the exception has
            // none.
            LOGGER.error(MessageFormat.format("AbstractTransSalaryService-initFilterQueryMap: {0}",exception));
            throw new KDBizException(exception,new ErrorCode("",
                    exception.getMessage()==null?"NullPointerException":exception.getMessage()));
        }finally {
            // The stream is closed in finally, whether the merge succeeded or threw.
            if (null!=entryStream) {
                entryStream.close();
            }
        }
        return result;
    }

    /**
     * 发送算薪请求
     * @param bizDatas
     * @return
     */
    protected abstract Map<String, Object> synBizData(List<DynamicObject> bizDatas, Map<Long, Boolean> matchPayRollGrpMap);

    /**
     * 初始化算薪校验过滤 继承此方法决定过滤顺序
     */
    protected abstract void initValidateFilter();

    /**
     *
     * @param param 算薪响应
     * @param recordMap 结果记录
     * @param markedBizDataCodes 业务数据标识
     * @param bizDatas 需要处理的数据
     */
    private void updateBizData(Map<String, Object> param, Map<String, DynamicObject> recordMap,
                               Set<String> markedBizDataCodes, List<DynamicObject> bizDatas) {
        // The "result" list holds one map per pushed record with bizdatacode, status, errorcode,
        // errormsg and relationbizdatacode. If "result" is absent, the stream call fails and the
        // exception reaches transSalary's catch.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> paramList = (List<Map<String, Object>>)param.get("result");
        // When the response has duplicate data codes, the first map is kept.
        Map<String, Map<String, Object>> bizDataCodeMap = paramList.stream().collect(Collectors.toMap(
                map -> (String) map.get("bizdatacode"), Function.identity(),(k1,k2) -> k1));

        Set<String> bizDataCodeSet = bizDataCodeMap.keySet();
        QFilter bizDataFilter = new QFilter("bizdatacode", "in", bizDataCodeSet);

        // Records are re-queried, and only those still in one of these four statuses are updated.
        // Records that moved to another status since the push are left untouched.
        Set<String> statusSet = new HashSet<String>(3);
        statusSet.add(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode());
        statusSet.add(BizDataStatusEnum.PUSHING_SALARY.getCode());
        statusSet.add(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
        statusSet.add(BizDataStatusEnum.WITHDRAWN.getCode());

        QFilter statusFilter = new QFilter("bizdatastatus", "in", statusSet);

        List<Long> bizDataIds = bizDatas.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Filtering by this batch's ids as well as the response codes keeps records from other
        // batches out of this update.
        QFilter idFilter = new QFilter("id", "in", bizDataIds);
        DynamicObject[] bizDataArr =  HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(AbstractTransSalaryService.SELECT_FIELDS_FOR_HPDI_BIZDATA,
                new QFilter[] {statusFilter, bizDataFilter, idFilter});
        // Any value other than Boolean.TRUE, including null, fails the whole batch with the
        // response message.
        Boolean success = (Boolean) param.get("success");
        String errorMsg = (String)param.get("message");
        List<DynamicObject> bizDataList = new ArrayList<>(10);
        List<DynamicObject> bizDataOperateLogList = new ArrayList<DynamicObject>(10);
        Set<Long> bizDataRecordIds = new HashSet<>(16);
        Table<String, String, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject bizDataDy : bizDataArr) {
            // Every re-queried record is saved, even one with no entry in the response.
            bizDataList.add(bizDataDy);
            // 业务数据源
            Long bizDataRecordId = bizDataDy.getLong("bizdatarecord.id");
            if (null != bizDataRecordId && 0 != bizDataRecordId) {
                bizDataRecordIds.add(bizDataRecordId);
            }
            String billNo = bizDataDy.getString("applyno");
            String bizDataCode = bizDataDy.getString("bizdatacode");
            // batchnum takes the bill number for every record updated here.
            bizDataDy.set("batchnum", billNo);
            Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataDy.getString("bizdatacode"));
            // A record missing from the response is saved with only batchnum changed and is not
            // counted as an error.
            if (CollectionUtils.isEmpty(bizDataMap)) {
                continue;
            }
            if (Boolean.TRUE.equals(success)) {
                String status = (String)bizDataMap.get("status");
                // Per-record status "1" means success. Any other value, including a missing one,
                // is a failure.
                if ("1".equals(status)) {
                    // 成功
                    updateBizDataSuccess(bizDataOperateLogList, bizDataList, bizDataDy, table);
                } else {
                    // 推送算薪失败，按错误码设置异常信息
                    String errorCode = String.valueOf(bizDataMap.get("errorcode"));
                    // The status is set before the message, and the overdue mark is cleared unless
                    // its value is "A".
                    bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                    cancelMarkOverdue(bizDataDy);
                    if (errorCode != null) {
                        // Codes -1 and -2 build a message naming the related prior data code.
                        // FAILSTATUS_1039 and FAILSTATUS_2021 use the response's own errormsg. Any
                        // other code uses the enum description.
                        if ("-1".equals(errorCode)) {
                            String tmpErrorMsg = MessageFormat.format(ResManager.loadKDString("前置业务数据{0}推送算薪失败。",
                                    "AbstractTransSalaryService_10", "swc-hpdi-business", new Object[0]), bizDataMap.get("relationbizdatacode") == null ? "" : bizDataMap.get("relationbizdatacode"));
                            bizDataDy.set("errormsg", new LocaleString(tmpErrorMsg));
                        } else if ("-2".equals(errorCode)) {
                            String tmpErrorMsg = MessageFormat.format(ResManager.loadKDString("前置业务数据{0}更新失效日期失败。",
                                    "AbstractTransSalaryService_11", "swc-hpdi-business", new Object[0]), bizDataMap.get("relationbizdatacode") == null ? "" : bizDataMap.get("relationbizdatacode"));
                            bizDataDy.set("errormsg", new LocaleString(tmpErrorMsg));
                        } else if(!BizDataFailStatusEnum.FAILSTATUS_1039.getCode().equals(errorCode)
                                && !BizDataFailStatusEnum.FAILSTATUS_2021.getCode().equals(errorCode)){
                            bizDataDy.set("errormsg", new LocaleString(BizDataFailStatusEnum.getDesc(errorCode)));
                        } else {
                            bizDataDy.set("errormsg", new LocaleString(String.valueOf(bizDataMap.get("errormsg"))));
                        }
                    }
                    // FAILSTATUS_1032 and FAILSTATUS_1033 are counted as match failures; all other
                    // codes as othernum.
                    String errorType = "othernum";
                    if (BizDataFailStatusEnum.FAILSTATUS_1032.getCode().equals(errorCode)
                            || BizDataFailStatusEnum.FAILSTATUS_1033.getCode().equals(errorCode)) {
                        errorType = "matchfailnum";
                    }
                    if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                        initRecordMap( billNo, recordMap, errorType);
                    }
                    markedBizDataCodes.add(bizDataCode);
                    if ("1".equals(bizDataDy.getString("submission"))) {
                        table.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy);
                    }
                }
            } else {
                // 失败
                LOGGER.info("AbstractTransSalaryService-updateBizData start_update_fail ,success is: {}", success);
                bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                bizDataDy.set("errormsg", new LocaleString(errorMsg));
                cancelMarkOverdue(bizDataDy);
                if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                    initRecordMap( billNo, recordMap, "othernum");
                }
                markedBizDataCodes.add(bizDataCode);
                if ("1".equals(bizDataDy.getString("submission"))) {
                    table.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy);
                }
            }
        }
        LOGGER.info(MessageFormat.format("AbstractTransSalaryService-updateBizData, to do update bizdata size is :{0}",bizDataList.size()));
        // The order is data-source records, then business data, then operate logs, then bill-entry
        // status.
        updateBizDataRecord(bizDataRecordIds, bizDataList);
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataList.toArray(new DynamicObject[0]));
        // updateBizDataSuccess receives this list so an overriding subclass can add operate-log
        // objects. The base method adds none, so an empty array is saved.
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(bizDataOperateLogList.toArray(new DynamicObject[0]));
        BizDataBillEntryHelper.updateTransSalaryStatus(table);
    }

    /**
     * 算薪成功需要更新的数据
     * @param bizDataOperateLogList
     * @param bizDataList
     * @param bizDataDy
     */
    protected void updateBizDataSuccess(List<DynamicObject> bizDataOperateLogList, List<DynamicObject> bizDataList,
                                        DynamicObject bizDataDy, Table<String, String, DynamicObject> statusTable) {
        // Marks the record pushed, clears its message and stamps calsalarydate with the current
        // time. The caller saves the record afterwards.
        bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY.getCode());
        LOGGER.info(MessageFormat.format("AbstractTransSalaryService-updateBizDataSuccess bizdatacode is :{0}, bizdatastatus is :{1}",bizDataDy.getString("bizdatacode"), bizDataDy.getString("bizdatastatus")));
        bizDataDy.set("errormsg", null);
        bizDataDy.set("calsalarydate", new Date());
        // 更新业务项目单据分录中的推送算薪状态
        if ("1".equals(bizDataDy.getString("submission"))) {
            // Only entries with submission "1" have their push status written back.
            statusTable.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy);
        }
    }

    /**
     * 初始化或累加单据的异常记录数
     * @param billNo
     * @param recordMap
     * @param keyField
     */
    public void initRecordMap(String billNo, Map<String, DynamicObject> recordMap, String keyField) {
        // Records without a bill number are not counted.
        if (SWCStringUtils.isEmpty(billNo)) {
            return;
        }
        // Keeps one error-log object per bill and adds 1 to the named counter. Example: calls (B1,
        // othernum), (B1, othernum), (B1, matchfailnum) give othernum 2 and matchfailnum 1.
        if (recordMap.get(billNo) != null) {
            DynamicObject errorObject = recordMap.get(billNo);
            errorObject.set(keyField, errorObject.getInt(keyField) + 1);
        } else {
            // The first failure for a bill creates an empty error-log object, and the counter
            // starts at 1.
            DynamicObject errorObject =  HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
            errorObject.set("billno", billNo);
            errorObject.set(keyField, 1);
            recordMap.put(billNo, errorObject);
        }
    }

    /**
     * 推送到算薪操作的异常记录
     * @param recordMap
     * @param transType
     * @param bizDataCodes
     */
    public static void recordErrorCaseTranSalary(Map<String, DynamicObject> recordMap, String transType,
            List<String> bizDataCodes) {
        // Static, so it can be called without an instance. It does nothing when no failure was
        // counted.
        Set<String> keys = recordMap.keySet();
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        // 查询单据信息
        DynamicObject[] billObjs = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("billno,bizitemgroup,adminorg",
            new QFilter[] {new QFilter("billno", "in", keys)});

        // Bill ids are used to count each bill's entries, which gives operatenum.
        List<Long> billIds = Arrays.stream(billObjs).map(billObj -> billObj.getLong("id")).collect(Collectors.toList());
        QFilter entFilter = new QFilter("bizdatabillid", "in", billIds);
        // 增加数据标识过滤条件，只查询此次推送算薪业务数据分录
        if (OperateStep.HAND_TRANS_SALARYA.getCode().equals(transType)) {
            entFilter.and(new QFilter("bizdatacode", "in", bizDataCodes));
        }
        // 查询单据分录信息
        DynamicObject[] billEnts =
            HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("bizdatabillid, entryentity", entFilter.toArray());
        // Entries are grouped by bill id, so each bill's entry count is the size of its list.
        Map<Long, List<DynamicObject>> billMap = Arrays.stream(billEnts)
            .collect(Collectors.groupingBy(billEnt -> billEnt.getLong("bizdatabillid")));
        // The array is sized to the map and filled in iteration order, one error log per bill.
        DynamicObject[] waitSaveDys = new DynamicObject[recordMap.size()];
        Iterator<Map.Entry<String, DynamicObject>> iter = recordMap.entrySet().iterator();
        int index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iter.next();
            String key = entry.getKey();
            DynamicObject errorObject = entry.getValue();
            errorObject.set("billno", key);
            errorObject.set("operatestage", transType);
            // 获取该单据信息
            for (DynamicObject billObj : billObjs) {
                // Finds the bill whose number matches this key; the first match wins and the loop
                // stops.
                if (billObj.get("billno") == null || !billObj.get("billno").equals(key)) {
                    continue;
                }
                errorObject.set("bizitemgroup", billObj.getDynamicObject("bizitemgroup"));
                errorObject.set("adminorg", billObj.getDynamicObject("adminorg"));
                // 获取该单据信息的分录信息
                List<DynamicObject> entryEntitys = billMap.get(billObj.getPkValue());
                if (!CollectionUtils.isEmpty(entryEntitys)) {
                    errorObject.set("operatenum", entryEntitys.size());
                }
                break;
            }
            // creator is filled only when a request context exists, such as in a user request.
            RequestContext requestContext = RequestContext.get();
            if (requestContext != null) {
                errorObject.set("creator", RequestContext.get().getCurrUserId());
            }
            errorObject.set("operatetime", new Date());
            // setErrorTotal runs after all counters and operatenum are set on the object.
            BizDataHelper.setErrorTotal(errorObject);
            waitSaveDys[index] = errorObject;
            index++;
        }
        // 保存信息
        HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.save(waitSaveDys);
    }

    /**
     * 回写业务数据源
     * @param bizDataRecordIds
     * @param bizDataList
     */
    private void updateBizDataRecord(Set<Long> bizDataRecordIds, List<DynamicObject> bizDataList) {
        // Nothing is queried or saved when no record is linked.
        if (CollectionUtils.isEmpty(bizDataRecordIds)) {
            return;
        }
        SWCDataServiceHelper bizDataRecordHelper =  HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query(SELECT_FIELDS_FOR_BIZDATARECORD, qFilter.toArray());

        // Business data are grouped by their data-source id. Records without a link form group 0,
        // which matches no data-source record.
        Map<Long, List<DynamicObject>> bizDataMap = bizDataList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("bizdatarecord.id")));
        for (DynamicObject bizDataRecord : bizDataRecordArray) {
            List<DynamicObject> subList = bizDataMap.get(bizDataRecord.getLong("id"));
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }
            // 取第一条业务数据回写
            DynamicObject bizData = subList.get(0);
            // The first business data in each group supplies the values. When several records
            // share one source, only that one is reflected.
            bizDataRecord.set("batchnum", bizData.get("batchnum"));
            bizDataRecord.set("bizdatastatus", bizData.get("bizdatastatus"));
            bizDataRecord.set("errormsg", bizData.get("errormsg"));
            bizDataRecord.set("calsalarydate", bizData.get("calsalarydate"));
            // overdue is copied only when the business data object carries that property.
            if (bizData.containsProperty("overdue")) {
                bizDataRecord.set("overdue", bizData.get("overdue"));
            }
            // A null payroll group never overwrites one already stored on the data source.
            if (null != bizData.get("payrollgrp")) {
                bizDataRecord.set("payrollgrp", bizData.get("payrollgrp"));
            }
        }
        // Every queried data-source record is saved, including ones left unchanged because no
        // business data matched them.
        bizDataRecordHelper.update(bizDataRecordArray);
    }

    /**
     * 取消过期标记
     * @param bizDatum
     */
    private  void cancelMarkOverdue(DynamicObject bizDatum) {
        // Clears the overdue mark unless its value is "A", which is kept.
        String overdue = bizDatum.getString("overdue");
        if (!SWCStringUtils.equals(overdue, "A")) {
            bizDatum.set("overdue", "");
        }
    }


    /**
     * Writes the push status back to bill entries for records that failed validation. Only entries
     * with submission "1" are included.
     */
    public void writeBackBizDataStatus(List<DynamicObject> failBizDataList) {
        // An empty or null-checked empty list makes no write-back call.
        if (CollectionUtils.isEmpty(failBizDataList)) {
            return;
        }
        Table<String, String, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject bizData : failBizDataList) {
            // Rows are keyed by data code and bill number, so a second record with the same pair
            // replaces the first in the table.
            if("1".equals(bizData.getString("submission"))){
                table.put(bizData.getString("bizdatacode"),bizData.getString("applyno"),bizData);
            }
        }
        BizDataBillEntryHelper.updateTransSalaryStatus(table);
    }
}

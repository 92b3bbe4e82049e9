/*
 * Passes newly added business data into salary files. beforeTransSalary first runs the extension
 * plugin's beforeAddTransSalary, marks the rows it rejects as failed and records them, then passes
 * on only the rows the plugin returns. synBizData sorts what remains by effective date and sends a
 * single request holding both the business data rows and their linked business data records to
 * HPDIServiceUtils.synBizData. Each request row is built from fixed keys plus every entity field,
 * with base-data fields sent as ids. If the service reports failure, every row in the batch is
 * reported as failed.
 */
package kd.swc.hpdi.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.common.events.BizDataTransSalaryEventArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill.IBizDataTransSalaryExtPlugin;
import kd.swc.hpdi.business.bizdata.filter.BizDataTransSalaryCODFilter;
import kd.swc.hpdi.business.helper.BizDataTransSalaryExtPlugin;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 新增业务数据异动薪酬档案服务
 */
public class AddTransSalaryService extends AbstractTransSalaryService {
    private static final Log LOGGER = LogFactory.getLog(AddTransSalaryService.class);
    /**
     * These keys name the entries in the request and feedback maps; in feedback rows, STATUS "0"
     * marks a row that failed.
     */
    private static final String RESULT = "result";
    private static final String ERRORCODE = "errorcode";
    private static final String CALPERIODID = "calperiodid";
    private static final String STATUS = "status";
    private static final String BIZDATACODE = "bizdatacode";
    private static final String RELATION_BIZ_DATA_CODE = "relationbizdatacode";

    @Override
    protected List<DynamicObject> beforeTransSalary(List<DynamicObject> bizDataList, String operateType) {
        // 标记不处理异动薪酬档案的业务数据,执行异动薪酬档案时，将其业务数据状态置为其他，并且生产异常信息。
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // 标记不处理异动的业务数据，确保其他异常业务数据不会再次更新状态
        Set<String> markedBizDataCodes = new HashSet<>(16);
        // The codes are taken before the plugin can shrink the list, so recordErrorCaseTranSalary
        // still sees every code that came in.
        List<String> allBizDataCodes = bizDataList.stream().map(dy -> dy.getString(BIZDATACODE)).collect(Collectors.toList());
        // The list is replaced by the plugin's returned list, which can hold fewer rows than the
        // input.
        bizDataList = beforeAddTransSalary(recordMap, markedBizDataCodes, bizDataList);
        recordErrorCaseTranSalary(recordMap, operateType, allBizDataCodes);
        return bizDataList;
    }

    /**
     * 业务数据异动薪酬档案前置校验处理
     *
     * @param recordMap
     * @param markedBizDataCodes
     * @param bizDataList
     * @return
     */
    private List<DynamicObject> beforeAddTransSalary(Map<String, DynamicObject> recordMap,
                                                     Set<String> markedBizDataCodes,
                                                     List<DynamicObject> bizDataList) {
        if (CollectionUtils.isEmpty(bizDataList)) {
            return bizDataList;
        }

        // 业务系统插件beforeAddTransSalary调用
        BizDataTransSalaryEventArgs args = new BizDataTransSalaryEventArgs();
        // 传入业务数据
        args.setBizDataList(bizDataList);
        // The returned list starts out as the input list, so if the plugin changes nothing, every
        // row goes on.
        args.setReturnBizDataList(bizDataList);
        invokeBeforeAddTransSalary(args);
        Map<Long, String> errorMap = args.getErrorMap();
        // The failed status is written to the database first; the loop below only records the
        // rejected rows for recordErrorCaseTranSalary.
        updateBizDataCalFailed(errorMap);
        if (null != errorMap && !errorMap.isEmpty()) {
            // Rows are keyed by id, and if an id appears twice the first row wins; error ids that
            // match no row in this batch are skipped.
            Map<Long, DynamicObject> bizDataMap = bizDataList.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
            for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
                DynamicObject bizData = bizDataMap.get(entry.getKey());
                if (SWCObjectUtils.isEmpty(bizData)) {
                    continue;
                }
                String bizDataCode = bizData.getString(BIZDATACODE);
                // Each bizdatacode is recorded only once, even when several rejected rows share
                // it.
                if (markedBizDataCodes.contains(bizDataCode)) {
                    continue;
                }
                // 记录被插件拦截的业务数据
                initRecordMap(bizData.getString("applyno"), recordMap, "othernum");
                // Rows are recorded by applyno under the "othernum" category.
                markedBizDataCodes.add(bizDataCode);
            }
        }
        // The plugin may have replaced the returned list, so only the rows it kept go on to
        // synBizData.
        return args.getReturnBizDataList();
    }

    /**
     * 将插件返回错误的业务数据及其业务数据记录更新为失败状态
     *
     * @param errorMap
     */
    private void updateBizDataCalFailed(Map<Long, String> errorMap) {
        if (null == errorMap || errorMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper bizdataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // The rows are reloaded by id rather than taken from the in-memory list, so only stored
        // rows are updated. Ids that no longer exist are silently ignored.
        QFilter filter = new QFilter("id", "in", errorMap.keySet());
        DynamicObject[] bizDataArr = bizdataHelper.query("bizdatastatus, errormsg, bizdatarecord.id, submission, applyno, bizdatacode", new QFilter[]{filter});
        Map<Long, String> recordMap = new HashMap<>(16);
        for (DynamicObject bizData : bizDataArr) {
            Long bizDataRecordId = bizData.getLong("bizdatarecord.id");
            String errorMsg = errorMap.get(bizData.getLong("id"));
            // Status "4" is written onto both the business data row and its linked record,
            // together with the plugin's message for that row id.
            bizData.set("bizdatastatus", "4");
            bizData.set("errormsg", errorMsg);
            // A getLong of 0 means the row has no linked record, so only real record ids go into
            // recordMap. For example, errorMap {101→"m"} with record 500 gives record 500 the
            // message "m".
            if (0L != bizDataRecordId) {
                recordMap.put(bizDataRecordId, errorMsg);
            }
        }
        bizdataHelper.update(bizDataArr);
        // The write-back runs after the update, so it sees the failed status just saved.
        writeBackBizDataStatus(Arrays.asList(bizDataArr));
        if (recordMap.isEmpty()) {
            return;
        }
        // The records are updated in a second pass, and only when at least one rejected row had a
        // linked record.
        SWCDataServiceHelper recordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter recordFilter = new QFilter("id", "in", recordMap.keySet());
        DynamicObject[] bizDataRecordArr = recordHelper.query("bizdatastatus, errormsg", new QFilter[]{recordFilter});
        for (DynamicObject record : bizDataRecordArr) {
            record.set("bizdatastatus", "4");
            record.set("errormsg", recordMap.get(record.getLong("id")));
        }
        recordHelper.update(bizDataRecordArr);
    }

    /**
     * 业务系统插件beforeAddTransSalary
     *
     * @param args
     */
    private void invokeBeforeAddTransSalary(BizDataTransSalaryEventArgs args) {
        // BizDataTransSalaryExtPlugin is the default implementation given to the proxy. The plugin
        // reports back only through args, by filling its error map and its returned list.
        IBizDataTransSalaryExtPlugin extService = new BizDataTransSalaryExtPlugin();
        HRPluginProxy<IBizDataTransSalaryExtPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(extService, IBizDataTransSalaryExtPlugin.class,
                        "kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill.IBizDataTransSalaryExtPlugin", null);
        // callReplaceIfPresent returns a value, so the lambda returns null because
        // beforeAddTransSalary is void.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeAddTransSalary(args);
            return null;
        });
    }

    /**
     * 同步业务数据，按生效日期排序后异动薪酬档案
     *
     * @param successBizDatas
     * @return
     */
    @Override
    public Map<String, Object> synBizData(List<DynamicObject> successBizDatas, Map<Long, Boolean> matchPayRollGrpMap) {
        //按生效日期排序
        successBizDatas.sort((o1, o2) -> {
            // The sort works in place, so the caller's list ends up in effective-date order. A row
            // or date that is null sorts after those with dates.
            boolean noDate1 = o1 == null || o1.getDate("effectivedate") == null;
            boolean noDate2 = o2 == null || o2.getDate("effectivedate") == null;
            if (noDate1 || noDate2) {
                return Boolean.compare(noDate1, noDate2);
            }
            return o1.getDate("effectivedate").compareTo(o2.getDate("effectivedate"));
        });
        // 总结果集
        return tranSalaryNoRelationData(successBizDatas, matchPayRollGrpMap);

    }

    private void mergeResult(Map<String, Object> totalMap, Map<String, Object> subMap) {
        // 获取异动反馈总结果
        List<Map<String, Object>> totalList = (totalMap.get(RESULT) == null) ? new ArrayList<>(10) : (List<Map<String, Object>>) totalMap.get(RESULT);
        List<Map<String, Object>> subResultList = (subMap.get(RESULT) == null) ? new ArrayList<>(10) : (List<Map<String, Object>>) subMap.get(RESULT);
        if (subResultList != null) {
            totalList.addAll(subResultList);
        }
        totalMap.put(RESULT, totalList);
    }

    private void updateDataImmediately(Long bizDataId, Map<String, Object> objectMap, Table<String, String, String> statusTable) {
        DynamicObject nowData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("bizdatastatus,calperiod,errormsg,calsalarydate,payrollgrp,bizdatacode,applyno,submission", bizDataId);
        if (nowData != null) {
            nowData.set("bizdatastatus", "3");
            nowData.set("calperiod", objectMap.get(CALPERIODID));
            nowData.set("errormsg", null);
            nowData.set("calsalarydate", new Date());
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.updateOne(nowData);
            if ("1".equals(nowData.getString("submission"))) {
                statusTable.put(nowData.getString(BIZDATACODE), nowData.getString("applyno"), nowData.getString("bizdatastatus"));
            }
        }
    }

    /**
     * For every row from index to the end, this adds one failed feedback entry carrying errorCode
     * and objectMap's bizdatacode as the related code. For example, with 5 rows and index 2,
     * entries are added for rows 2, 3 and 4; an index at or past the size adds nothing.
     */
    public void setErrorDataAfterFail(List<Map<String, Object>> list, Map<String, Object> objectMap, List<DynamicObject> bizDataList, int index, int errorCode) {
        for (int i = index; i < bizDataList.size(); i++) {
            Map<String, Object> tmpMap = new HashMap<>(16);
            tmpMap.put(BIZDATACODE, bizDataList.get(i).getString(BIZDATACODE));
            tmpMap.put(STATUS, "0");
            tmpMap.put(ERRORCODE, errorCode);
            tmpMap.put(RELATION_BIZ_DATA_CODE, objectMap.get(BIZDATACODE));
            list.add(tmpMap);
        }
    }

    /**
     * 更新关联业务数据的bsled为新业务数据生效日期的前一天
     *
     * @param relationObj
     * @param obj
     * @return
     */
    public Map<String, Object> invokeUpdateBizData(DynamicObject relationObj, DynamicObject obj) {
        // The request carries exactly one data item, for relationObj, identified by its
        // bizdatacode and business item id.
        Map<String, Object> updateRequestMap = new HashMap<>(16);
        updateRequestMap.put("opsystem", "hpdi");
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> codeMap = new HashMap<>();
        codeMap.put(BIZDATACODE, relationObj.getString(BIZDATACODE));
        codeMap.put("bizitemid", relationObj.getLong("bizitem.id"));
        // 取新业务数据生效日期的前一天
        codeMap.put("bsled", SWCDateTimeUtils.addDay(obj.getDate("effectivedate"), -1L));
        dataList.add(codeMap);
        updateRequestMap.put("data", dataList);
        return HPDIServiceUtils.updateBlsed(updateRequestMap);
    }

    /**
     * 初始化请求数据
     *
     * @param bizDataDy
     * @return
     */
    private Map<String, Object> initFieldColumnRequestMap(DynamicObject bizDataDy, boolean isMatchGrp) {

        // The fixed keys are put first, and the field loop below never overwrites an existing key,
        // so these values win over any entity field of the same name.
        Map<String, Object> result = new HashMap<>(16);
        // 申请批次
        result.put("batchcode", bizDataDy.getString("applyno"));
        // 业务项分组id
        result.put("bizdataaccesstplid", bizDataDy.getLong("bizitemgroup.id"));
        result.put("datasources", "3");
        result.put("srcsystem", "hpdi");
        result.put("startdate", bizDataDy.getDate("effectivedate"));
        result.put("enddate", bizDataDy.getDate("expirydate"));
        result.put("calpayrollid", bizDataDy.getLong("payrollgrp.id"));
       result.put("isautomatchpayrollgrp", isMatchGrp);
        result.put("empposorgrelid",bizDataDy.getLong("empposorgrel.id"));

        // 获取业务实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataDy.getDataEntityType().getName());

        // 字段属性集合
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        // 循环业务实体字段，组装请求参数
        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            // 业务属性
            String propkey = field.getKey();
            String idkey = field.getKey();
            String getValkey = field.getKey();
            // 基础资料属性取其id值，键名加id后缀
            if (field.getValue() instanceof BasedataProp) {
                idkey = propkey + "id";
                getValkey = propkey + ".id";
            }
            if (!result.containsKey(idkey)) {
                result.put(idkey, bizDataDy.get(getValkey));
            }
        }

        return result;
    }

    /**
     * 异动薪酬档案（无关联业务数据）
     *
     * @param bizDataList
     * @return
     */
    private Map<String, Object> tranSalaryNoRelationData(List<DynamicObject> bizDataList, Map<Long, Boolean> matchPayRollGrpMap) {
        // An empty batch returns success with no RESULT key, so callers must allow for that key
        // being missing.
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(bizDataList)) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        // 总体异动反馈结果
        List<Map<String, Object>> customList = new ArrayList<>(bizDataList.size());
        boolean success = false;

        // 执行异动信息
        Map<String, Object> transResult = doTranSalaryNoRelationData(bizDataList, matchPayRollGrpMap);
        customList.addAll((List<Map<String, Object>>) transResult.get(RESULT));
        // Because success starts as false, the reported success is exactly the service's own flag.
        success = (Boolean) transResult.get("success") || success;

        LOGGER.info("**********transSalaryNoRelationData by customList size: {}", customList.size());
        result.put("success", success);
        result.put("message", transResult.get("message"));
        result.put(RESULT, customList);
        return result;
    }

    /**
     * 执行异动薪酬档案
     *
     * @param bizDataList
     * @return
     */
    private Map<String, Object> doTranSalaryNoRelationData(List<DynamicObject> bizDataList,
                                                           Map<Long, Boolean> matchPayRollGrpMap) {
        // Operate "1" marks the request as a change operation.
        Map<String, Object> requestMap = new HashMap<>(16);
        // operate 为 1：异动操作
        requestMap.put("operate", "1");
        requestMap.put("opsystem", "hpdi");
        // 业务数据记录id集合
        Set<Long> bizDataRecordIds = new HashSet<>(16);
        // 业务数据记录
        List<Map<String, Object>> recordParamList = new ArrayList<>(10);
        // 业务数据
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        for (DynamicObject bizDataDy : bizDataList) {
            // The business item group's flag is used first, with the entry under 0L as the
            // fallback. If neither is present, isMatchGrp stays null and unboxing it into the
            // boolean parameter throws NullPointerException.
            Boolean isMatchGrp = matchPayRollGrpMap.get(bizDataDy.getLong("bizitemgroup.id"));
            if (isMatchGrp == null) {
                isMatchGrp= matchPayRollGrpMap.get(0L);
            }
            Map<String, Object> paramMap = initFieldColumnRequestMap(bizDataDy, isMatchGrp);
            paramList.add(paramMap);
            // 业务数据记录
            Long bizDataRecordId = bizDataDy.getLong("bizdatarecord.id");
            // Each row names its linked record, so the service can pair it with the matching entry
            // in "data_record".
            paramMap.put("bizdatarecord", bizDataRecordId);
            bizDataRecordIds.add(bizDataRecordId);
        }
        // Record ids are gathered in a set, so a record shared by several rows is queried and sent
        // only once.
        if (!CollectionUtils.isEmpty(bizDataRecordIds)) {
            Map<Long, DynamicObject> bizDataRecordMap = new HashMap<>(bizDataRecordIds.size());
            QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.getEntityName());
            String allFields = String.join(",", SWCEntityServiceHelper.getFields(mainEntityType));
            // Every stored field of the record entity is selected, along with the group's
            // calendar-period type id, because initRecordFieldColumnRequestMap copies every entity
            // field into the request.
            String selectProperties = "id, bizitemgroup.calperiodtype.id, " + allFields;
            DynamicObject[] bizDataRecordArray = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(selectProperties, new QFilter[]{qFilter});
            for (DynamicObject bizDataRecord : bizDataRecordArray) {
                Boolean isMatchGrp = matchPayRollGrpMap.get(bizDataRecord.getLong("bizitemgroup.id"));
                if (isMatchGrp == null) {
                    isMatchGrp= matchPayRollGrpMap.get(0L);
                }
                recordParamList.add(initRecordFieldColumnRequestMap(bizDataRecord, isMatchGrp));
            }
        }
        requestMap.put("data", paramList);
        requestMap.put("data_record", recordParamList);
        // A single service call covers both lists, so the whole batch succeeds or fails together.
        Map<String, Object> result = HPDIServiceUtils.synBizData(requestMap);
        // 只要有一个失败都全部置为失败
        if ("false".equals(result.get("success").toString())) {
            List<Map<String, Object>> customList = new ArrayList<>(bizDataList.size());
            for (DynamicObject bizData : bizDataList) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                tempMap.put(BIZDATACODE, bizData.getString(BIZDATACODE));
                tempMap.put(STATUS, "0");
                tempMap.put(ERRORCODE, 0);
                customList.add(tempMap);
            }
            result.put(RESULT, customList);
        }
        return result;
    }

    @Override
    protected void initValidateFilter() {
        // The list is rebuilt on every call and holds only the BizDataTransSalaryCODFilter check.
        bizDataFilters = Lists.newArrayListWithCapacity(2);
        bizDataFilters.add(new BizDataTransSalaryCODFilter());
    }

    /**
     * 初始化请求数据
     *
     * @param bizDataRecord
     * @return
     */
    private Map<String, Object> initRecordFieldColumnRequestMap(DynamicObject bizDataRecord, boolean isMatchGrp) {

        // This builds the same shape as initFieldColumnRequestMap but for a record, and also
        // carries the record's own id and the employee id.
        Map<String, Object> result = new HashMap<>(16);
        result.put("datasources", "3");
        result.put("srcsystem", "hpdi");
        result.put("bizdatarecord", bizDataRecord.getLong("id"));
        result.put("batchcode", bizDataRecord.getString("applyno"));
        result.put("bizdataaccesstplid", bizDataRecord.getLong("bizitemgroup.id"));
        result.put("startdate", bizDataRecord.getDate("effectivedate"));
        result.put("enddate", bizDataRecord.getDate("expirydate"));
        // 人员ID
        Long employeeId = bizDataRecord.getLong("empposorgrel.employee.id");
        result.put("employeeid", employeeId);
        // 任职经历id
        Long empPosOrgRelId = bizDataRecord.getLong("empposorgrel.id");
        result.put("empposorgrelid", empPosOrgRelId);
        // 计薪组
        result.put("calpayrollid", bizDataRecord.getLong("payrollgrp.id"));
        // 是否自动匹配计薪组
        result.put("isautomatchpayrollgrp", isMatchGrp);
        // 获取业务实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataRecord.getDataEntityType().getName());

        // 字段属性集合
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        // 循环业务实体字段，组装请求参数
        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            // 业务属性
            String propkey = field.getKey();
            String idkey = field.getKey();
            String getValkey = field.getKey();
            // 基础资料属性取其id值，键名加id后缀
            if (field.getValue() instanceof BasedataProp) {
                idkey = propkey + "id";
                getValkey = propkey + ".id";
            }
            // As with the business data rows, a fixed key set above is never overwritten by an
            // entity field of the same name, and base-data fields are sent as ids.
            if (!result.containsKey(idkey)) {
                result.put(idkey, bizDataRecord.get(getValkey));
            }
        }
        return result;
    }
}

/*
 * Rolls back non-cycle business data. doRollBackForNoCircle runs the rows through a code filter
 * and a period-date filter, and sends rows that pass to the external delete API. For rows that API
 * reports deleted, it marks them withdrawn, writes operate logs, updates linked records and
 * transfer-to-salary status. Failures are collected as code-to-message pairs and as batched
 * application logs. The grouping and "later data" checks, the log builders and the two
 * delete-request builders are also exposed for other callers. All members are static and no state
 * is kept between calls.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.filter.BizDataCODFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.PeriodDateFilter;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description A helper class for rollback for non-circle-data
 */
public class BizDataRollBackHelper {
    private static final Log LOGGER = LogFactory.getLog(BizDataRollBackHelper.class);
    private static final String CURRENT_BIZDATACODE = "currentbizdatacode";
    /**
     * Operate-type codes for the two rollback operations, add and update; the set is immutable.
     */
    private static Set<String> rollbackOpTypes = ImmutableSet.of(BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode(),
        BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());

    /**
     * 按员工信息关系和信息项目分组
     */
    public static Map<String, List<DynamicObject>> getGroupRollBackMap(List<DynamicObject> rollBackDataList) {
        // Keys are "relationId_itemId", for example relation 100 and item 200 give "100_200". Rows
        // keep their input order inside each group.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);

        for (DynamicObject rollBackData : rollBackDataList) {
            StringBuilder keyStringBuilder = new StringBuilder();
            Long empPosOrgRelId = rollBackData.getLong("empposorgrel.id");
            Long itemId = rollBackData.getLong("bizitem.id");

            keyStringBuilder.append(empPosOrgRelId).append('_').append(itemId);
            String key = keyStringBuilder.toString();
            if (SWCListUtils.isEmpty(result.get(key))) {
                List<DynamicObject> tmpList = new ArrayList<>(10);
                tmpList.add(rollBackData);
                result.put(key, tmpList);
            } else {
                List<DynamicObject> tempList = result.get(key);
                tempList.add(rollBackData);
            }
        }

        return result;
    }

    /**
     * 判断是否包含该员工对该单个信息项目在该生效开始日期以后的记录的新增方式生成的记录
     */
    public static boolean isContainLasteAddTypeData(DynamicObject[] bizDataList) {
        // Returns true unless some status "3", billtype "1" row for the same relation and item,
        // with an effective date on or after a passed row's date, has an id outside the passed
        // group. In that case it returns false at once. Each passed billtype "1" row costs one
        // query.
        boolean result = true;

        Map<String, List<DynamicObject>> groupRollBackMap = getGroupRollBackMap(Arrays.asList(bizDataList));
        for (DynamicObject tmpData : bizDataList) {
            if ("1".equals(tmpData.getString("billtype"))) {
                Long empPosOrgRelId = tmpData.getLong("empposorgrel.id");
                Long itemId = tmpData.getLong("bizitem.id");
                Date effectiveDate = tmpData.getDate("effectivedate");
                DynamicObject[] lastObjs = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode",
                    new QFilter[] {new QFilter("bizitem", "=", itemId),
                        new QFilter("empposorgrel", "=", empPosOrgRelId),
                        new QFilter("bizdatastatus", "=", "3"),
                        new QFilter("effectivedate", ">=", effectiveDate),
                        new QFilter("billtype", "=", "1")},
                    "effectivedate desc");
                if (lastObjs != null && lastObjs.length > 0) {
                    List<DynamicObject> groupList = groupRollBackMap.get(empPosOrgRelId + "_" + itemId);
                    if (groupList != null) {
                        List<Long> groupIdList = new ArrayList<Long>(10);
                        groupList.stream().forEach(gl -> {
                            groupIdList.add(gl.getLong("id"));
                        });

                        for (DynamicObject lastObj : lastObjs) {
                            if (!groupIdList.contains(lastObj.getLong("id"))) {
                                result = false;
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a map from bizdatacode to failure message, empty when nothing failed. Rows rejected
     * by the filters are not sent to delete. isHorizontal decides the operate log model type and
     * how many logs a shared record gets.
     */
    public static Map<String, String> doRollBackForNoCircle(Map<String, Object> param, DynamicObject[] bizDataArray, boolean isHorizontal) {
        Map<String, String> errorMap = new HashMap<>(16);
        List<AppLogInfo> appLogInfos = new ArrayList<>(10);
        // filter request parameter generation
        Map<String, Object> queryMap = new HashMap<>(16);
        // Only billtype "1" rows are asked of the filters.
        queryMap.put("billtype", "1");
        PeriodDateFilter periodDateFilter = new PeriodDateFilter();
        List<DynamicObject> bizDataList = new ArrayList<>(bizDataArray.length);
        Collections.addAll(bizDataList, bizDataArray);

        // The period-date filter builds its part of the request from the full row list before the
        // chain runs, and the same filter instance is added to the chain afterwards.
        queryMap.putAll(periodDateFilter.getQueryMap(bizDataList));
        //由于仅请求参数生成时需要依赖bizDataList，为避免bizDataList被改变，将参数copy一下，同时在全组件filter时使用
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        copyBizDataList.addAll(bizDataList);
        // Filled by the chain with one response map per bizdatacode; a non-empty
        // "key_result_error_msg" marks a rejected row.
        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        // bizdatacode filter and period filter
        BizDataFilterChain filterChain = new BizDataFilterChain();
        filterChain.addFilter(new BizDataCODFilter());
        filterChain.addFilter(periodDateFilter);
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);

        List<DynamicObject> toBeDeleteBizDataList = new ArrayList<>(10);
        Set<String> recordedCodes = new HashSet<>(16);
        // When no filter response came back, every row goes to delete.
        if (!responses.isEmpty()) {
            for (DynamicObject bizData : bizDataList) {
                String originBizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = responses.get(originBizDataCode);
                if (MapUtils.isNotEmpty(responseMap)
                    && !SWCObjectUtils.isEmpty(responseMap.get("key_result_error_msg"))) {
                    // 记录错误日志，用于前台页面提示，这是过滤器未通过的记录，进入errormap和日志中心
                    if (!recordedCodes.contains(originBizDataCode)) {
                        // recordedCodes keeps one error and one failure log per code even when
                        // several rows share that code.
                        errorMap.put(bizData.getString("bizdatacode"),
                            (String)responseMap.get("key_result_error_msg"));
                        // add failure log
                        appLogInfos.add(assembleRollBackLog(param, originBizDataCode, Boolean.FALSE));
                    }
                    recordedCodes.add(originBizDataCode);
                } else {
                    // to be deleted
                    toBeDeleteBizDataList.add(bizData);
                }
            }
        } else {
            toBeDeleteBizDataList.addAll(bizDataList);
        }

        if (!SWCListUtils.isEmpty(toBeDeleteBizDataList)) {
            // 删除等导入的对应数据记录
            Map<String, Object> delResponse = invokeDeleteBizDataApi(toBeDeleteBizDataList);

            // 更新皆为成功的字段
            if (MapUtils.isNotEmpty(delResponse) && delResponse.get("success") != null
                && (boolean)delResponse.get("success")) {
                // Only reached when the delete response carries "success" true; otherwise nothing
                // is updated and each row sent gets an error below.
                List<Map<String, Object>> resultDelList = (List<Map<String, Object>>)delResponse.get("result");
                if (!CollectionUtils.isEmpty(resultDelList)) {
                    // Per-code delete results; if the API returns a code twice, the first entry
                    // wins. Every code sent is expected to be present, since its entry is read
                    // without a null check.
                    Map<String, Map<String, Object>> bizDataCodeResultMap = resultDelList.stream()
                        .collect(Collectors.toMap(map -> (String)map.get("bizdatacode"), map -> map, (k1, k2) -> k1));
                    Set<Long> bizDataRecordIds = new HashSet<>(16);
                    List<DynamicObject> waitSaveBizDatas = new ArrayList<>(10);
                    List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataList.size());
                    // Row key is bizdatacode, column key is applyno, value is the row; it gathers
                    // submitted rows whose transfer-to-salary status must change.
                    Table<String, String, DynamicObject> table = HashBasedTable.create();
                    for (DynamicObject bizData : toBeDeleteBizDataList) {
                        String bizDataCode = bizData.getString("bizdatacode");
                        String status = (String)bizDataCodeResultMap.get(bizDataCode).get("status");
                        // Delete status "1" is treated as deleted; any other status becomes a
                        // failure with the message looked up from "errorcode".
                        if (SWCStringUtils.equals(status, "1")) {
                            bizData.set("bizdatastatus", BizDataStatusEnum.WITHDRAWN.getCode());
                            waitSaveBizDatas.add(bizData);
                            Long bizDataRecordId = bizData.getLong("bizdatarecord.id");
                            // 新增方式生成的业务数据能走到这里、且是横向建模，表示该单个人员在单个可编辑分组下的所有新增方式生成的业务数据都被撤回了，此时只更新期间的第一条撤回操作记录
                            if (isHorizontal && bizDataRecordIds.contains(bizDataRecordId)) {

                            } else {
                                waitSaveOperateLogs.add(assembleOperateLogForStatus(bizData, isHorizontal,
                                    BizDataStatusEnum.PUSHED_SALARY.getDesc(),
                                    BizDataStatusEnum.WITHDRAWN.getDesc(),
                                    BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode()));
                            }
                            // Empty or zero record ids are never collected, so such rows always
                            // get their own log and no record update.
                            if (!SWCObjectUtils.isEmpty(bizDataRecordId) && 0 != bizDataRecordId) {
                                bizDataRecordIds.add(bizDataRecordId);
                            }
                            // Only rows with submission "1" have their transfer-to-salary status
                            // updated.
                            if ("1".equals(bizData.getString("submission"))) {
                                table.put(bizData.getString("bizdatacode"), bizData.getString("applyno"), bizData);
                            }
                        } else {
                            if (! recordedCodes.contains(bizDataCode)) {
                                // 记录失败日志
                                appLogInfos.add(assembleRollBackLog(param, bizDataCode, Boolean.FALSE));
                                // 失败业务数据code以及原因
                                String errorMsg = BizDataFailStatusEnum
                                    .getDesc((String)bizDataCodeResultMap.get(bizDataCode).get("errorcode"));
                                errorMap.put(bizData.getString("bizdatacode"), errorMsg);
                            }
                            recordedCodes.add(bizDataCode);
                        }
                    }
                    // Status changes and operate logs are written together, and only when at least
                    // one row was deleted.
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(waitSaveBizDatas)) {
                        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(waitSaveBizDatas.toArray(new DynamicObject[] {}));
                        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER
                            .save(waitSaveOperateLogs.toArray(new DynamicObject[] {}));
                    }

                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(bizDataRecordIds)) {
                        SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
                        QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
                        DynamicObject[] bizDataRecordArray =
                            bizDataRecordHelper.query("id, bizdatastatus", qFilter.toArray());
                        for (DynamicObject bizDataRecord : bizDataRecordArray) {
                            // Every linked record gets status "7", whatever its current status.
                            bizDataRecord.set("bizdatastatus", "7");
                        }
                        bizDataRecordHelper.update(bizDataRecordArray);
                    }

                    // update data transfer to salary status to revoked
                    BizDataBillEntryHelper.updateTransSalaryStatus(table);
                }
            } else {
                // A refused or empty answer fails every row sent to delete.
                for (DynamicObject bizData : toBeDeleteBizDataList) {
                    String bizDataCode = bizData.getString("bizdatacode");
                    if (recordedCodes.add(bizDataCode)) {
                        appLogInfos.add(assembleRollBackLog(param, bizDataCode, Boolean.FALSE));
                        errorMap.put(bizDataCode, HPDIResMgrBusiness.getMsgOfRollbackFailure1(bizDataCode));
                    }
                }
            }
        }

        // Only failure logs are built in this method, and they are written once as a batch at the
        // end.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(appLogInfos)) {
            LogServiceHelper.addBatchLog(appLogInfos);
        }
        return errorMap;
    }

    // 构造撤回日志
    public static AppLogInfo assembleRollBackLog(Map<String, Object> param, String code, Boolean isSuccess) {
        // Builds one application log entry for a rollback of the given code. The description is
        // the resource success or failure text filled with the code; the failure reason itself is
        // not included.
        String rollBack = HPDIResMgrBusiness.getMsgOfRollback();
        // 单据标识，此处可以取参数记录
        AppLogInfo appLogInfo = new AppLogInfo();
        // Stays a single space when appNumber is empty or the app metadata cache has no entry for
        // it.
        String appId = " ";
        String appNumber = (String)param.get("appNumber");
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        appLogInfo.setBizAppID(appId);
        // param is read for "appNumber" and "billFormId"; missing keys leave those fields null or
        // the app id a space.
        appLogInfo.setBizObjID((String)param.get("billFormId"));
        // 操作，固定
        appLogInfo.setOpName(rollBack);
        // 操作描述，不同结果的记录提示不同
        if (isSuccess) {
            // 撤回了xxxxx（业务数据编码）
            String successMsg = HPDIResMgrBusiness.getMsgOfRollbackSuccessAssign(code);
            appLogInfo.setOpDescription(successMsg);
        } else {
            // 业务数据xxxxxxx（业务编码）撤回失败，xxxxx（失败原因）
            String errorMsg = HPDIResMgrBusiness.getMsgOfRollbackFailureAssign(code);
            appLogInfo.setOpDescription(errorMsg);
        }

        return appLogInfo;
    }

    /**
     * delete bizdata api
     */
    public static Map<String, Object> invokeDeleteBizDataApi(List<DynamicObject> bizDataList) {
        // Request sent as operate "LD" from system "hpdi". Each data element holds only the
        // bizdatacode and the item id, for example {bizdatacode: "A1", bizitemid: 200}.
        Map<String, Object> deleteParam = new HashMap<>(16);
        deleteParam.put("opsystem", "hpdi");
        deleteParam.put("operate", "LD");
        List<Map<String, Object>> subList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> subMap = new HashMap<>(4);
            subMap.put("bizdatacode", bizData.getString("bizdatacode"));
            subMap.put("bizitemid", bizData.getLong("bizitem.id"));
            subList.add(subMap);
        }
        deleteParam.put("data", subList);
        return HPDIServiceUtils.deleteBizData(deleteParam);
    }

    /**
     * delete bizdata api for circle-bizdata
     */
    public static Map<String, Object> invokeDeleteBizDataApiForCircle(List<DynamicObject> bizDataList) {
        // Builds the same request as invokeDeleteBizDataApi; only the service called differs.
        Map<String, Object> deleteParam = new HashMap<>(16);
        deleteParam.put("opsystem", "hpdi");
        deleteParam.put("operate", "LD");
        List<Map<String, Object>> subList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> subMap = new HashMap<>(4);
            subMap.put("bizdatacode", bizData.getString("bizdatacode"));
            subMap.put("bizitemid", bizData.getLong("bizitem.id"));
            subList.add(subMap);
        }
        deleteParam.put("data", subList);
        return HPDIServiceUtils.deleteBizDataForCircle(deleteParam);
    }

    /**
     * Runs the same filter chain as doRollBackForNoCircle, but removes rejected rows from the
     * caller's bizDataList in place. It adds each rejected row to errorMap and appLogInfos, with
     * no per-code de-duplication. An empty or null list returns at once.
     */
    private static void doFilterChangeForAddType(Map<String, Object> param,
                                                List<DynamicObject> bizDataList,
                                                Map<String, String> errorMap,
                                                List<AppLogInfo> appLogInfos) {
        if (org.apache.commons.collections.CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // filter 请求参数生成
        Map<String, Object> queryMap = new HashMap<>(4);
        queryMap.put("billtype", "1");
        PeriodDateFilter periodDateFilter = new PeriodDateFilter();
        queryMap.putAll(periodDateFilter.getQueryMap(bizDataList));
        //由于仅请求参数生成时需要依赖bizDataList，为避免bizDataList被改变，将参数copy一下，同时在全组件filter时使用
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        copyBizDataList.addAll(bizDataList);
        Map<String, Map<String, Object>> responses = new HashMap<>(4);
        // 调用 filter
        BizDataFilterChain filterChain = new BizDataFilterChain();
        filterChain.addFilter(new BizDataCODFilter());
        filterChain.addFilter(periodDateFilter);
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);
        if (MapUtils.isNotEmpty(responses)) {
            // 找到需要删除的业务数据code
            for (Iterator<DynamicObject> it = bizDataList.iterator(); it.hasNext();) {
                DynamicObject bizData = it.next();
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = responses.get(bizDataCode);
                if (!SWCObjectUtils.isEmpty(responseMap.get("key_result_error_msg"))) {
                    // 记录错误日志
                    // add failure log
                    appLogInfos.add(assembleRollBackLog(param, bizDataCode, Boolean.FALSE));
                    errorMap.put(bizDataCode, String.valueOf(responseMap.get("key_result_error_msg")));
                    // remove from the list
                    it.remove();
                }
            }
        }
    }

    /**
     * Builds an unsaved operate log recording a bizdatastatus change from beforeUpdate to
     * afterUpdate for one row. Model type is "2" for horizontal and "1" otherwise. The single item
     * is set only in vertical mode, because a horizontal log refers to the item group.
     */
    public static DynamicObject assembleOperateLogForStatus(DynamicObject bizData, boolean isHorizontal, String beforeUpdate,
                                                            String afterUpdate, String operateType) {
        DynamicObject operateLog = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        String modelType = isHorizontal ? "2" : "1";
        operateLog.set("modeltype", modelType);
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        operateLog.set("payrollgrp", bizData.getLong("payrollgrp.id"));
        if (!isHorizontal) {
            operateLog.set("bizitem", bizData.getDynamicObject("bizitem"));
        }
        operateLog.set("operatetype", operateType);
        operateLog.set("updatefield", BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode());
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);
        return operateLog;
    }

    /**
     * Orders dates newest first: date2.compareTo(date1) gives -1 for 2020 against 2021. A null
     * date1 gives -1 and a null date2 gives 1; two nulls give 0.
     */
    private static int compareDate(Date date1, Date date2) {
        int ret;
        if (null == date1 && null != date2) {
            ret = -1;
        } else if (null != date1 && null == date2) {
            ret = 1;
        } else if (null == date1 && null == date2) {
            ret = 0;
        } else {
            ret = date2.compareTo(date1);
        }
        return ret;
    }
}

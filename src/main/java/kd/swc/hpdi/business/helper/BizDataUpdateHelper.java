/*
 * Applies caller-supplied status, description and expiry-date changes to loaded business data
 * rows, and also updates usage counts, validates form date fields and manages data-mutex locks.
 * For a status update, updateBizData checks the batch size, execute drops entries that lack
 * required keys and cuts the rest into chunks of 500, and dealBizDataList processes each chunk.
 * For each chunk, dealBizDataList loads the matching rows and lets dealBizData route every entry
 * to the horizontal or vertical handler. Those handlers change the loaded objects in place and
 * fill a shared log list and an approval table. One new transaction then saves the rows and logs,
 * writes back bill status and sends reject or discard notices. Each entry's outcome is written
 * into the caller's own map as "success"/"message". requireMutex, releaseMutex and checkMutex wrap
 * DataMutex, and requireMutex acquires locks on an all-or-nothing basis.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hpdi.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 批量更新业务数据
 */
public class BizDataUpdateHelper {
    private static final Log LOGGER = LogFactory.getLog(BizDataUpdateHelper.class);
    /*接口支持的批量处理的最大数量*/
    private static final int BATCH_SIZE_MAX = 10000;
    /*接口支持的批量更新业务数据的最大数量*/
    private static final int UPDATE_BATCH_SIZE_MAX = 5000;
    /*01-预留字段定义，包含统一返回结果参数预留字段列表*/
    private static final Set<String> RESERVED_FIELD = ImmutableSet.of("success", "errorcode", "message", "bizdatacode");

    /*02-业务字段属性数据类型映射*/
    public static final Map<String, String> DATA_TYPE_MAP = ImmutableMap.of(
            "TEXT", "1030_S",
            "DATETIME", "1050_S",
            "NUMBER", "1010_S",
            "AMOUNT", "1020_S",
            "COMBO", "COMBO",
            "BASEDATA", "BASEDATA",
            "BOOLEAN", "BOOLEAN"
    );

    /**
     * 更新业务数据入口
     * @param params 更新的业务数据
     * @return 更新结果
     */
    public Map<String, Object> updateBizData(List<Map<String, Object>> params) {
        // The result starts as a failure and holds the caller's own list under "data". Per-entry
        // "success"/"message" keys written during processing therefore show up in the returned map
        // without copying.
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("data", params);

        // A null or empty list returns a failure at once, and nothing is queried or saved.
        if (CollectionUtils.isEmpty(params)) {
            LOGGER.info("Processing data is empty!");
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            return result;
        }
        // The whole request is refused rather than truncated. For example, 5001 entries get a
        // failure message and none of them is processed.
        if (params.size() > UPDATE_BATCH_SIZE_MAX) {
            LOGGER.info("Processing data max size is: {}", UPDATE_BATCH_SIZE_MAX);
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            return result;
        }
        try {
            execute(params);
            // TRUE means only that no exception escaped execute. dealBizDataList catches its own
            // save errors, so individual entries can still carry "success" false inside "data".
            result.put("success", Boolean.TRUE);
        } catch (Exception exc) {
            // Reached when an exception escapes execute, such as a non-Date "bsled" value failing
            // its cast in the vertical handler. The whole request is then reported as failed.
            LOGGER.error("... BizDataHelper.updateBizData execute exception ...", exc);
            result.put("success", Boolean.FALSE);
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
        }

        return result;
    }

    /**
     * 更新业务数据具体执行入口
     * @param params 更新的业务数据
     */
    private void execute(List<Map<String, Object>> params) {
        // 入参校验
        List<Map<String, Object>> successList = getVerifyPassData(params);
        // 数据按500条进行分批
        List<List<Map<String, Object>>> partionList = Lists.partition(successList, 500);
        // Each chunk runs in its own transaction, so chunks are saved independently. For example,
        // 1200 valid entries give chunks of 500, 500 and 200, and a failed save in the second
        // chunk leaves the first one committed.
        for (List<Map<String, Object>> subList : partionList) {
            dealBizDataList(subList);
        }
    }

    /**
     * 分批处理业务数据
     * @param params 更新的业务数据
     */
    private void dealBizDataList(List<Map<String, Object>> params) {
        // Both the entry's own code and its operate code are collected, because the vertical
        // handler looks up both in the vertical map. A missing operate code adds a null to the
        // list.
        List<String> bizDataCodes = new ArrayList<>(params.size());
        // Record codes are collected only for model type "2" entries, since only the horizontal
        // handler reads the record map.
        List<String> hBizDataCodes = new ArrayList<>(10);
        params.forEach(param -> {
            bizDataCodes.add(MapUtils.getString(param, "bizdatacode"));
            bizDataCodes.add(MapUtils.getString(param, "operatebizdatacode"));
            if ("2".equals(MapUtils.getString(param, "modeltype"))) {
                hBizDataCodes.add(MapUtils.getString(param, "bizdatacode"));
                hBizDataCodes.add(MapUtils.getString(param, "operatebizdatacode"));
            }
        });

        // 纵向业务数据(更新失效日期)&横向业务数据(更新状态)
        QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
        // Only rows currently in the PUSHED_SALARY status are loaded. An entry whose row has any
        // other status is handled as if the row did not exist.
        filter.and("bizdatastatus", "=", BizDataStatusEnum.PUSHED_SALARY.getCode());
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                "id, bizdatacode, errormsg,  bizdatastatus, expirydate, empposorgrel, empposorgrel.adminorg, bizitemgroup, billtype, applyno, submission, payrollgrp, bizitem.cycle, modifytime, modifier",
                new QFilter[]{filter});

        // With no vertical rows loaded, the chunk ends before any save. Its entries passed
        // validation, so they keep no "success" or "message" key at all.
        if (SWCArrayUtils.isEmpty(bizDataArr)) {
            return;
        }

        // Grouping collects every row that shares a code into one list, because a code can match
        // several rows.
        Map<String, List<DynamicObject>> vMap = Arrays.stream(bizDataArr).collect(Collectors.groupingBy(dy -> dy.getString("bizdatacode")));
        //横向业务数据(更新状态)
        QFilter hFilter = new QFilter("bizdatacode", "in", hBizDataCodes);
        // Unlike the vertical query, this record query has no status filter.
        DynamicObject[] bizDataRecordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
                "id, errormsg,  bizdatacode, bizdatastatus, expirydate, empposorgrel, empposorgrel.adminorg, bizitemgroup, applyno, submission, payrollgrp, modifytime, modifier",
                new QFilter[]{hFilter});
        // If two records share a code, the merge function keeps the first one loaded.
        Map<String, DynamicObject> hMap = Arrays.stream(bizDataRecordArr)
                .collect(Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy, (k1, k2) -> k1));

        // The per-entry handlers append logs here and add approval-submitted rows to statusTable.
        // Both are consumed only after every entry in the chunk has been handled.
        List<DynamicObject> operateLogs = new ArrayList<>(params.size());
        // 需回写状态及推送消息的审批单数据
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        for (Map<String, Object> param : params) {
            dealBizData(param, vMap, hMap, operateLogs, statusTable);
        }
        LOGGER.info(MessageFormat.format("... operateLogs size: {0}", operateLogs.size()));
        // requiresNew starts a transaction independent of any caller's transaction, so the row
        // updates, logs, status write-back and notice commit or roll back together for this chunk
        // only.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 处理推送流程的业务数据
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataArr);
            HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.update(bizDataRecordArr);
            //批量保存操作日志信息
            HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(operateLogs.toArray(new DynamicObject[operateLogs.size()]));
            //回写发放状态，传递BillNo
            BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
            // 添加消息提醒
            sendNotificationMessage(MapUtils.getString(params.get(0), "modeltype"), statusTable, bizDataArr[0].getBoolean("bizitem.cycle"));
            txHandle.commit();
        } catch (Exception ex) {
            LOGGER.error("... BizDataUpdateHelper.dealBizDataList error ...", ex);
            // Every entry in the chunk is marked failed, including ones the vertical handler had
            // already marked successful. The exception is not rethrown, so updateBizData still
            // reports overall success.
            txHandle.markRollback();
            for (Map<String, Object> param : params) {
                param.put("success", Boolean.FALSE);
                param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            }
            return;
        } finally {
            // Closing in finally ends the transaction on both the commit and the rollback path.
            txHandle.close();
        }
    }

    /**
     * 父流程组装业务数据
     * @param param 参数
     * @param vMap 纵向数据
     * @param hMap 横向数据
     * @param operateLogs 操作日志
     * @param statusTable 审批流状态数据
     */
    private void dealBizData(Map<String, Object> param, Map<String, List<DynamicObject>> vMap, Map<String,
            DynamicObject> hMap, List<DynamicObject> operateLogs, Table<String,
            String, DynamicObject> statusTable) {
        String modelType = MapUtils.getString(param, "modeltype");
        String bizDataCode = MapUtils.getString(param, "bizdatacode");
        String operateBizDataCode = MapUtils.getString(param, "operatebizdatacode");
        // An empty operate code falls back to the entry's own code. For example, {bizdatacode:"A"}
        // with no operate code changes the rows of A itself.
        operateBizDataCode = SWCStringUtils.isEmpty(operateBizDataCode) ? bizDataCode : operateBizDataCode;
        String bizDataStatus = MapUtils.getString(param, "status");
        // Validation guarantees modeltype is non-empty. "2" takes the horizontal path, and every
        // other value, not only "1", takes the vertical path.
        if ("2".equals(modelType)) {
            dealBizDataForHorizontal(param, vMap, hMap, operateLogs, statusTable, operateBizDataCode, bizDataStatus);
        } else {
            // 更新纵向模型失效日期
            dealBizDataForVertical(param, vMap, operateLogs, statusTable, bizDataCode, operateBizDataCode,
                    bizDataStatus);
        }
    }

    /**
     * 水平处理
     * @param param 参数
     * @param vMap 纵向数据
     * @param hMap 横向数据
     * @param operateLogs 操作日志
     * @param statusTable 审批流状态数据
     * @param operateBizDataCode 操作业务数据code
     * @param bizDataStatus 业务状态
     */
    private void dealBizDataForHorizontal(Map<String, Object> param, Map<String, List<DynamicObject>> vMap, Map<String,
            DynamicObject> hMap, List<DynamicObject> operateLogs, Table<String,
            String, DynamicObject> statusTable, String operateBizDataCode, String bizDataStatus) {
        // 更新横向模型状态
        DynamicObject bizDataRecord = hMap.get(operateBizDataCode);
        // When no record exists for the operate code, the entry is marked failed and nothing else
        // is touched.
        if (SWCObjectUtils.isEmpty(bizDataRecord)) {
            param.put("success", Boolean.FALSE);
            param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0} is not exists!", MapUtils.getString(param, "bizdatacode")));
        } else {
            // Nothing happens, and no log is written, when no status is given or the record
            // already has that status.
            if (SWCStringUtils.isNotEmpty(bizDataStatus) && !bizDataRecord.getString("bizdatastatus").equals(bizDataStatus)) {
                // 记录业务数据操作日志
                operateLogs.add(initBizDataOperateLog(param, bizDataRecord,
                        BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode()));
                bizDataRecord.set("bizdatastatus", bizDataStatus);
                String description = MapUtils.getString(param, "description");
                // The description replaces errormsg even when it is absent, which sets the field
                // to null.
                bizDataRecord.set("errormsg", description);

                // Only vertical rows loaded in the pushed status are found here, so rows of this
                // code in other statuses keep their status.
                List<DynamicObject> bizDatas = vMap.get(operateBizDataCode);
                // 同步更新对应纵向业务数据的状态
                if (!CollectionUtils.isEmpty(bizDatas)) {
                    bizDatas.forEach(dy -> dy.set("bizdatastatus", bizDataStatus));
                }
                // 审批提交的数据，记录下来用于回写状态
                if ("1".equals(bizDataRecord.getString("submission"))) {
                    // Only rows whose submission is "1" go into the table, which drives both the
                    // bill status write-back and the notices.
                    statusTable.put(bizDataRecord.getString("bizdatacode"), bizDataRecord.getString("applyno"), bizDataRecord);
                }
            }
        }
    }

    /**
     * 垂直处理
     * @param param 参数
     * @param vMap 纵向数据
     * @param operateLogs 操作日志
     * @param statusTable 审批流状态数据
     * @param bizDataCode 业务数据code
     * @param operateBizDataCode 操作业务数据code
     * @param bizDataStatus 业务状态
     */
    private void dealBizDataForVertical(Map<String, Object> param, Map<String, List<DynamicObject>> vMap,
            List<DynamicObject> operateLogs, Table<String,
            String, DynamicObject> statusTable, String bizDataCode, String operateBizDataCode, String bizDataStatus) {
        // Existence is checked against the entry's own code, while status changes below apply to
        // the rows of the operate code.
        List<DynamicObject> bizDatas = vMap.get(bizDataCode);
        if (CollectionUtils.isEmpty(bizDatas)) {
            param.put("success", Boolean.FALSE);
            param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0} is not exists!", MapUtils.getString(param, "bizdatacode")));
        } else {
            // Success is set before any change, so it stays TRUE even if no status or expiry date
            // actually changes. A later failed save overwrites it.
            param.put("success", Boolean.TRUE);
            // 处理关联的业务数据
            List<DynamicObject> operateBizDatas = vMap.get(operateBizDataCode);
            if (!CollectionUtils.isEmpty(operateBizDatas)) {
                for (DynamicObject bizData : operateBizDatas) {
                    if (SWCStringUtils.isNotEmpty(bizDataStatus) && !bizData.getString("bizdatastatus").equals(bizDataStatus)) {
                        // 手工业务数据，入业务数据操作日志
                        if ("1".equals(bizData.getString("billtype"))) {
                            operateLogs.add(initBizDataOperateLog(param, bizData,
                                    BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode()));
                        }

                        // The status is set after the log was built, so the log keeps the old
                        // status as its "before" value.
                        bizData.set("bizdatastatus", bizDataStatus);
                        String description = MapUtils.getString(param, "description");
                        bizData.set("errormsg", description);
                        // 审批提交的数据，记录下来用于回写状态
                        if ("1".equals(bizData.getString("submission"))) {
                            statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"), bizData);
                        }
                    }
                }
            }
            // 手工新增的业务数据需同步更新失效日期
            DynamicObject bizDataAdd = null;
            // Only the first row of the entry's own code with billtype "1" gets its expiry date
            // synchronised. Any further matching rows keep theirs.
            for (DynamicObject bizData : bizDatas) {
                if ("1".equals(bizData.getString("billtype"))) {
                    bizDataAdd = bizData;
                    break;
                }
            }
            // The expiry date changes only when the key "bsled" is present. Its value must be a
            // Date, or the cast below throws out of the whole batch.
            if (null != bizDataAdd && !SWCObjectUtils.isEmpty(bizDataAdd) && param.containsKey("bsled")) {
                // 记录业务数据操作日志
                Date oldExpireDate = bizDataAdd.getDate("expirydate");
                Date newExpireDate = (Date) param.get("bsled");
                // The comparison ignores the time of day. For example, 10:00 and 18:00 on the same
                // day count as equal, so no log is written and no change is made.
                if (!SWCDateTimeUtils.dayEqualsWithoutTime(oldExpireDate, newExpireDate)) {
                    operateLogs.add(initBizDataOperateLog(param, bizDataAdd,
                            BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode()));
                    // The new date is set after the log was built so that the log records the old
                    // expiry date.
                    bizDataAdd.set("expirydate", newExpireDate);
                }
            }
        }
    }

    /**
     * 入参校验
     * @param params 参数
     * @return 校验通过的数据
     */
    private List<Map<String, Object>> getVerifyPassData(List<Map<String, Object>> params) {
        //满足条件的数据集合
        List<Map<String, Object>> successList = new ArrayList<>(params.size());
        // Entries that fail the check are left out of every later step, so they are never updated.
        // Their maps already carry the failure flags.
        for (Map<String, Object> param : params) {
            // 1.必录参数(业务数据编码、业务项系统编码、操作标志)
            if (!checkMustInput(param)) {
                continue;
            }
            successList.add(param);
        }

        return successList;
    }

    /**
     * 必录参数校验
     * @param param 参数
     * @return 校验结果
     */
    private boolean checkMustInput(Map<String, Object> param) {
        // All checks run instead of stopping at the first failure, so one entry can collect
        // several messages. For example, a missing bizdatacode and a missing operate give two
        // joined messages.
        boolean success = true;
        List<String> messages = new ArrayList<>(10);
        if (SWCStringUtils.isEmpty(MapUtils.getString(param, "bizdatacode"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_4007.getDesc());
            LOGGER.error("parameter bizdatacode is null");
        }
        String modelType = MapUtils.getString(param, "modeltype");
        if (SWCStringUtils.isEmpty(modelType)) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter modeltype is null",
                    MapUtils.getString(param, "bizdatacode")));
        }
        // bizitem is required only for model type "1". A model type such as "2" or "3" passes
        // without it.
        if ("1".equals(modelType) && SWCObjectUtils.isEmpty(param.get("bizitem"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_4004.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter bizitem is null",
                    MapUtils.getString(param, "bizdatacode")));
        }
        if (SWCStringUtils.isEmpty(MapUtils.getString(param, "operate"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter operate is null",
                    MapUtils.getString(param, "bizdatacode")));
        }

        if (!success) {
            param.put("success", Boolean.FALSE);
            // Messages are joined with a full-width semicolon. Passing entries get no keys here.
            param.put("message", messages.stream().collect(Collectors.joining("；")));
        }
        return success;
    }

    /**
     * 初始化业务数据操作日志
     * @param param 参数
     * @param bizData 业务数据
     * @param updateField 更新字段
     * @return 操作日志动态对象
     */
    private DynamicObject initBizDataOperateLog(Map<String, Object> param, DynamicObject bizData, String updateField) {
        String modelType = MapUtils.getString(param, "modeltype");
        // Builds an unsaved log object, and dealBizDataList saves the collected logs in its
        // transaction.
        DynamicObject operateLog = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        operateLog.set("modeltype", modelType);
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        if ("1".equals(modelType)) {
            // The business item id comes from the request, not from the row, and is set only for
            // model type "1".
            operateLog.set("bizitem", MapUtils.getLong(param, "bizitem"));
        }
        operateLog.set("operatetype", MapUtils.getString(param, "operate"));
        operateLog.set("description", MapUtils.getString(param, "description"));
        operateLog.set("updatefield", updateField);
        operateLog.set("payrollgrp", bizData.getLong("payrollgrp.id"));
        String beforeUpdate = null;
        String afterUpdate = null;
        // For a status change, the "before" value is the description of the row's current status,
        // so this method must run before the row is updated. The row's own code is logged.
        if (BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode().equals(updateField)) {
            beforeUpdate = BizDataStatusEnum.getDesc(bizData.getString("bizdatastatus"));
            afterUpdate = BizDataStatusEnum.getDesc(MapUtils.getString(param, "status"));
            operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        } else if (BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode().equals(updateField)) {
            // Dates are formatted for display, and a missing date stays null rather than failing.
            // Both codes here come from the request.
            beforeUpdate = null == bizData.getDate("expirydate") ? null : SWCDateTimeUtils.formatDate(bizData.getDate("expirydate"));
            afterUpdate = null == param.get("bsled") ? null : SWCDateTimeUtils.formatDate((Date) param.get("bsled"));
            operateLog.set("bizdatacode", MapUtils.getString(param, "bizdatacode"));
            operateLog.set("operatebizdatacode", MapUtils.getString(param, "operatebizdatacode"));
        }
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);

        // getOrDefault falls back to the current user only when the key is absent. A "modifier"
        // key mapped to null logs null.
        Object modifier = param.getOrDefault("modifier", RequestContext.get().getCurrUserId());
        //根据来源不一样，操作修改人可以进行传递
        operateLog.set("modifier", modifier);
        return operateLog;
    }

    /**
     * 直接拒绝/作废时，进行消息推送
     * @param modelType 模型类型
     * @param statusTable 审批流状态数据
     * @param isCycle 业务项是否周期型
     */
    private void sendNotificationMessage(String modelType, Table<String, String, DynamicObject> statusTable,
            boolean isCycle) {
        // With no approval-submitted changes there is no one to notify.
        if (statusTable.isEmpty()) {
            return;
        }
        Collection<String> statusList = statusTable.values().stream().map(dy -> dy.getString("bizdatastatus")).collect(Collectors.toList());
        // The table holds the rows after the update, so this is the new status. Only the first
        // value decides for the whole table, and only the reject and disabled statuses continue.
        String status = statusList.stream().findFirst().orElse("");
        if (!(BizDataStatusEnum.SALARY_REJECT.getCode().equals(status)
                || BizDataStatusEnum.HSAS_DISABLED.getCode().equals(status))) {
            return;
        }
        String type;
        if ("2".equals(modelType)) {
            type = "horizontal";
        } else {
            // Outside model type "2", the cycle flag picks the page type, for example true gives
            // "circlepage".
            type = isCycle ? "circlepage" : "notcirclepage";
        }
        // 查询创建人信息
        Set<String> billNoSet = statusTable.columnKeySet();
        QFilter filter = new QFilter("billno", "in", billNoSet);
        DynamicObject[] bizDataBillArr = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "bizitemgroup, creator", new QFilter[]{filter});
        if (SWCArrayUtils.isEmpty(bizDataBillArr)) {
            return;
        }

        // Creator id maps to the set of business item group names on that creator's bills, so one
        // creator gets one entry however many bills they own.
        Map<Long, Set<String>> infoMap = new HashMap<>(16);
        for (DynamicObject dy : bizDataBillArr) {
            Set<String> bizItemGroupNames = infoMap.get(dy.getLong("creator.id"));
            if (null == bizItemGroupNames) {
                bizItemGroupNames = new HashSet<>(16);
                infoMap.put(dy.getLong("creator.id"), bizItemGroupNames);
            }
            bizItemGroupNames.add(dy.getString("bizitemgroup.name"));
        }
        // The group id of the first bill returned is passed for every recipient.
        Long bizItemGroupId = bizDataBillArr[0].getLong("bizitemgroup.id");

        BizDataMessageHelper.sendMessageOfRejectOrDiscard(status, type, infoMap, bizItemGroupId);

    }

    /**
     * <pre>
     * 更新业务数据计算应发次数及使用次数。
     * </pre>
     *
     * @param params - 业务数据信息列表
     * @return 更新结果： success true 更新成功，false 更新失败；message 错误信息
     */
    public Map<String, Object> updateBizDataCount(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>();
        // This method starts optimistic: an empty list returns success without touching the
        // database, and only a failed save flips the flag.
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("data", params);

        if (kd.bos.util.CollectionUtils.isEmpty(params)) {
            return result;
        }
        // 横向数据缓存
        Map<String, Map<String, Object>> hBizData = new HashMap<>(16);
        // 横向业务数据编码
        List<String> hCodeList = new ArrayList<>(10);
        // 纵向数据缓存
        Map<String, Map<String, Object>> vBizData = new HashMap<>(16);
        List<String> vCodeList = new ArrayList<>(10);
        List<Long> vBizItemList = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            // 获取修改方式
            Integer modelType = MapUtils.getInteger(param, "modeltype");
            String bizDataCode = MapUtils.getString(param, "bizdatacode");
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            // modeltype is unboxed here, so an entry without it throws out of this method. The
            // values 1 and 2 are cached, and any other value is ignored.
            if (modelType.intValue() == 1) {
                // 纵向缓存处理
                vBizData.put(bizDataCode + "#" + bizItemId, param);
                vCodeList.add(bizDataCode);
                vBizItemList.add(bizItemId);
            }
            if (modelType.intValue() == 2) {
                // Horizontal entries are keyed by code alone, with the last entry winning.
                hBizData.put(bizDataCode, param);
                hCodeList.add(bizDataCode);
            }
        }
        // 横向业务数据处理
        SWCDataServiceHelper hHelper = new SWCDataServiceHelper("hpdi_bizdatarecord");
        DynamicObject[] hDataObjects = hHelper.query("id,usagecount,nocounttimes,bizdatacode",
                new QFilter[]{new QFilter("bizdatacode", "in", hCodeList)});
        // 横向保存部分
        List<DynamicObject> hResultSaveData = new ArrayList<>(10);
        if (hDataObjects != null && hDataObjects.length > 0) {
            for (DynamicObject hDataObject : hDataObjects) {
                String tempCode = hDataObject.getString("bizdatacode");
                if (SWCStringUtils.isEmpty(tempCode)) {
                    // 业务数据编码为空、跳过
                    continue;
                }
                // 缓存中获取数据
                Map<String, Object> countData = hBizData.get(tempCode);
                if (CollectionUtils.isEmpty(countData)) {
                    // 缓存中数据为空、跳过
                    continue;
                }
                // 设值使用次数
                hDataObject.set("usagecount", MapUtils.getIntValue(countData, "usagecount", 0));
                // 设值不计数次数
                hDataObject.set("nocounttimes", MapUtils.getIntValue(countData, "nocounttimes", 0));
                // 将需要修改的数据，放入到缓存区中
                hResultSaveData.add(hDataObject);
            }
        }
        // 纵向业务数据处理
        SWCDataServiceHelper vHelper = new SWCDataServiceHelper("hpdi_bizdata");
        // The two IN filters combine independently, so they can load code/item pairs that were
        // never requested. The composite-key lookup below skips those pairs.
        DynamicObject[] vDataObjects = vHelper.query("id,usagecount,nocounttimes,bizdatacode,bizitem",
                new QFilter[]{new QFilter("bizdatacode", "in", vCodeList), new QFilter("bizitem", "in", vBizItemList)});
        List<DynamicObject> vResultSaveData = new ArrayList<>(10);
        if (vDataObjects != null && vDataObjects.length > 0) {
            for (DynamicObject vDataObject : vDataObjects) {
                String tempCode = vDataObject.getString("bizdatacode");
                long bizItemId = vDataObject.getLong("bizitem.id");
                // Rows without a code or with business item id 0 cannot form a cache key and are
                // skipped.
                if (SWCStringUtils.isEmpty(tempCode) || bizItemId == 0) {
                    // 业务数据编码或业务项为空、跳过
                    continue;
                }
                // 缓存中获取数据
                Map<String, Object> countData = vBizData.get(tempCode + "#" + bizItemId);
                if (CollectionUtils.isEmpty(countData)) {
                    // 缓存中数据为空、跳过
                    continue;
                }
                // 设值使用次数
                vDataObject.set("usagecount", MapUtils.getIntValue(countData, "usagecount", 0));
                // 设值不计数次数
                vDataObject.set("nocounttimes", MapUtils.getIntValue(countData, "nocounttimes", 0));
                // 将需要修改的数据，放入到缓存区中
                vResultSaveData.add(vDataObject);
            }
        }
        // 分库事物处理
        TXHandle txHandle = TX.requiresNew();
        try {
            //业务数据表直接保存
            vHelper.update(vResultSaveData.toArray(new DynamicObject[0]));
            hHelper.update(hResultSaveData.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.info("save bizdata count error.", ex);
            result.put("message", ex.getMessage());
            result.put("success", Boolean.FALSE);
        } finally {
            txHandle.close();
        }

        return result;
    }

    /**
     * 校验生效日期
     */
    public boolean checkEffectiveDate(IFormView formView, ChangeData changeDataRow, DynamicObject bizItem, String bizDataType) {

        DynamicObject calPeriodObj = changeDataRow.getDataEntity().getDynamicObject("calperiod");
        // A row with no salary period cannot be range-checked, so the date is rejected.
        if (calPeriodObj == null) {
            formView.showErrorNotification(
                    ResManager.loadKDString("生效日期不在期间起止日期范围内。", "BizDataBillEntryCheckingHelper_27", "swc-hpdi-business"));
            return false;
        }
        Date startDate = calPeriodObj.getDate("startdate");
        Date endDate = calPeriodObj.getDate("enddate");
        boolean isHorizontal = "HORIZONTAL".equalsIgnoreCase(bizDataType);
        //业务项是否周期型字段
        boolean cycle = bizItem.getBoolean("cycle");
        Date effectiveDate = (Date) changeDataRow.getNewValue();
        // && binds tighter than ||, so the start-of-period bound applies only to non-cycle items,
        // while the end bound always applies. For example, a cycle item dated before the period
        // start passes this check. A cleared date is not in the period and is rejected the same way.
        if (effectiveDate == null || !cycle && startDate.compareTo(effectiveDate) > 0 || effectiveDate.compareTo(endDate) > 0) {
            String errorMsg = ResManager.loadKDString("“生效日期”需在薪资期间内“[{0}~{1}]”。", "BizDataBillEntryCheckingHelper_6", "swc-hpdi-business");
            // The cycle message uses only {1}, the end date, although both dates are still
            // formatted.
            if (cycle) {
                errorMsg = ResManager.loadKDString("“生效日期”需小于等于“薪资期间结束日期：{1}”。",
                        "BizDataBillEntryCheckingHelper_21", "swc-hpdi-business");
            }
            formView.showErrorNotification(MessageFormat.format(errorMsg,
                    SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "startdate", startDate),
                    SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "enddate", endDate)));
            return false;
        }
        // 生效日期需小于等于失效日期。
        int rowIndex = changeDataRow.getRowIndex();
        // The change event gives an absolute row index, while the loaded entry collection holds
        // only the current page. For example, row 25 on a page starting at 20 is element 5.
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(dataIndex);
        Date expiryDate = row.getDate("expirydate");
        // With no expiry date set there is nothing to compare, so the date is accepted.
        if (expiryDate == null) {
            return true;
        }
        // An expiry date equal to the effective date is allowed, and only an earlier one is
        // rejected.
        if (expiryDate.compareTo(effectiveDate) < 0) {
            // 提示： 生效日期需小于等于失效日期”
            formView.showErrorNotification(ResManager.loadKDString("“生效日期”需小于等于“失效日期”。",
                    "BizDataBillEntryCheckingHelper_7", "swc-hpdi-business"));
            return false;
        }

        if (isHorizontal) {
            return true;
        }
        return true;
    }

    /**
     * 校验失效日期
     */
    public boolean checkExpiryDate(IFormView formView, ChangeData expiryDateChangeData) {
        // The new value from the change event is cast to Date and passed to the shared checker
        // along with the event.
        Date expiryDate = (Date) expiryDateChangeData.getNewValue();
        // 校验失效日期的有效性
        return BizDataBillEntryCheckingHelper.checkExpiryDate(formView, expiryDateChangeData, expiryDate);
    }

    /**
     * 校验值
     */
    public boolean checkValue(IFormView formView, ChangeData valueData, String value, String fieldKey) {
        return BizDataBillEntryCheckingHelper.checkValue(formView, valueData, value, fieldKey);
    }


    public boolean requireMutex(String entityId, List<Long> ids, String opKey) {
        // An empty list counts as success without contacting the mutex service.
        if (CollectionUtils.isEmpty(ids)) {
            return true;
        }
        // Ids of 0 are dropped. Each remaining id becomes a strict request in the
        // "default_netctrl" group for the given entity and operation.
        List<Map<String, Object>> requireParams = ids.stream().filter(item -> item != 0).map(item -> {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", String.valueOf(item));
            requireParam.put("groupId", "default_netctrl");
            requireParam.put("entityKey", entityId);
            requireParam.put("operationKey", opKey);
            requireParam.put("isStrict", true);
            requireParam.put("callSource", "BizDataUpdateHelper");
            return requireParam;
        }).collect(Collectors.toList());
        // The result is keyed by the data id as a string, with true for each lock acquired.
        Map<String, Boolean> requireResult;
        try (DataMutex dataMutex = DataMutex.create()) {
            requireResult = dataMutex.batchrequire(requireParams);
        }
        boolean isAllSuccess = requireResult.values().stream().allMatch(item -> item);
        // Acquisition is all-or-nothing. For example, requesting 1, 2 and 3 while 2 is held by
        // someone else releases 1 and 3 again and returns false.
        if (!isAllSuccess) {
            releaseMutex(entityId, requireResult.entrySet().stream().filter(Map.Entry::getValue).map(item -> Long.valueOf(item.getKey())).collect(Collectors.toList()), opKey);
        }
        return isAllSuccess;
    }

    public boolean releaseMutex(String entityId, List<Long> ids, String opKey) {
        if (CollectionUtils.isEmpty(ids)) {
            return true;
        }
        List<Map<String, Object>> releaseParams = ids.stream().filter(item -> item != 0).map(item -> {
            Map<String, Object> releaseParam = new HashMap<>();
            releaseParam.put("dataObjId", String.valueOf(item));
            releaseParam.put("groupId", "default_netctrl");
            releaseParam.put("entityKey", entityId);
            releaseParam.put("operationKey", opKey);
            releaseParam.put("isStrict", true);
            releaseParam.put("callSource", "BizDataUpdateHelper");
            return releaseParam;
        }).collect(Collectors.toList());
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> releaseResult = dataMutex.batchRelease(releaseParams);
            // The release counts as failed if any single id reports false.
            boolean isFailed = releaseResult.values().stream().anyMatch(item -> !item);
            if (isFailed) {
                //如果有未释放成功的则通过强制释放进行处理
                releaseResult.entrySet().stream().filter(item -> !item.getValue()).forEach(item -> {
                    dataMutex.forcerelease(item.getKey(), entityId, opKey);
                });
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.info("BizDataUpdateHelper releaseMutex error.", ex);
            return false;
        }
    }

    public List<String> checkMutex(String billFormId, List<Long> selectIds) {
        if (CollectionUtils.isEmpty(selectIds)) {
            return Collections.emptyList();
        }
        // Every selected id is queried in the "default_netctrl" group, with no filtering of zero
        // ids here.
        List<MutexBaseInfo> mutexInfos = selectIds.stream().map(item -> new MutexBaseInfo(String.valueOf(item), billFormId, "default_netctrl")).collect(Collectors.toList());

        List<MutexLockDataInfo> lockInfo;

        // A lookup error is logged and treated as "nothing locked", so the caller proceeds as if
        // no one held a lock.
        try (DataMutex dataMutex = DataMutex.create()) {
            lockInfo = dataMutex.getLockInfo(mutexInfos);
            if (CollectionUtils.isEmpty(lockInfo)) {
                return Collections.emptyList();
            }
        } catch (Exception ex) {
            LOGGER.info("BizDataUpdateHelper releaseMutex error.", ex);
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(lockInfo)) {
            return Collections.emptyList();
        }

        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        for (MutexLockDataInfo info : lockInfo) {
            Long userId = Long.valueOf(info.getUserId());
            // Locked ids are grouped by the user holding them, so each user gets one message.
            resultMap.computeIfAbsent(userId, item -> new ArrayList<>(10)).add(Long.valueOf(info.getDataObjId()));
        }

        if (CollectionUtils.isEmpty(resultMap)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> userData = UserServiceHelper.get(new ArrayList<>(resultMap.keySet()));

        // Only user id and username are kept, and the first entry wins if an id repeats.
        Map<Long, String> userDataMap = userData.stream().collect(Collectors.toMap(item -> MapUtils.getLong(item, "id"), item -> MapUtils.getString(item, "username"), (first, second) -> first));

        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        List<Long> dataIdList = resultMap.values().stream().flatMap(item -> item.stream()).collect(Collectors.toList());
        // The locked rows are loaded to show their business data codes instead of raw ids.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,bizdatacode", new QFilter[]{new QFilter("id", "in", dataIdList)});
        Map<Long, String> bizDataCodeMap = Arrays.stream(dynamicObjects).
                collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("bizdatacode"), (first, second) -> second));
        List<String> resultMsg = new ArrayList<>(10);
        // Builds one localised message per lock holder, listing that user's codes joined with "、".
        // For example, a user holding two records gets "… business data: A、B."
        resultMap.forEach((userId, dataIds) -> {
            resultMsg.add(ResManager.loadKDString("{0}正在PC端编辑该记录，请稍后再试。业务数据：{1}。", "BizDataUpdateHelper_0", "swc-hpdi-business",
                    MapUtils.getString(userDataMap, userId), dataIds.stream().map(item -> MapUtils.getString(bizDataCodeMap, item)).collect(Collectors.joining("、"))));
        });

        return resultMsg;
    }
}

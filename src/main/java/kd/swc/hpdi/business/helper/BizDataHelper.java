/*
 * Turns the entries of a payroll biz data bill into biz data rows and record rows, and passes them
 * on to the salary-transfer stage through message queues. submissionDoForTask works through a
 * bill's pending entries in batches, each in its own transaction. After each batch it stores a
 * running total in the "hpdi" app cache under "<billno>_bizdata_total_count" and publishes the new
 * ids. intervalTransSalary takes such ids, transfers them in groups that keep each record's rows
 * together, and adds to a consumer counter; when that counter reaches 80% of the total it starts
 * the bill-status refresh job. The remaining static methods are query helpers for input-count
 * limits, calculation periods, rule versions, org permissions and error logs.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin;
import kd.sdk.swc.hpdi.common.events.AfterAddFieldContainerEventArgs;
import kd.swc.hpdi.business.bizdata.enums.BizDataStatusEnum;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.ITransSalaryService;
import kd.swc.hpdi.business.service.impl.HorizontalBizDataUpdateServiceImpl;
import kd.swc.hpdi.business.service.impl.VerticalBizDataUpdateServiceImpl;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

@SuppressWarnings("unchecked")
public class BizDataHelper {

    /**
     * LOGGER and logger both log under this class; different methods use one or the other.
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataHelper.class);
    private static final String KEY_CALPERIOD_TYPE = "calperiodtype";
    private static final String IMPORTSTARTPLUGIN_0 = ResManager.loadKDString("\u6570\u636e\u6a21\u677f\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u4e0a\u4f20\u6b63\u786e\u683c\u5f0f\u7684\u6570\u636e\u6a21\u677f\u3002 \u8bf7\u68c0\u67e5\u6570\u636e\u6a21\u677f\uff1a1\u3001\u6570\u636e\u6a21\u677f\u4e0e\u5355\u636e\u5b9e\u4f53\u662f\u5426\u5339\u914d\uff1b2\u3001\u6570\u636e\u6a21\u677f\u662f\u5426\u5728\u7b2c\u4e00\u4e2a\u5de5\u4f5c\u8868\u3002",
            "ImportStartPlugin_0", "bos-import", new Object[0]);
    /**
     * Maps each PresentErrorEnum submit error code to the error-log counter field that
     * recordErrorCaseSubmission increments. A code missing from this map is counted in no field,
     * so it is also left out of totalnum.
     */
    protected static final Map<String, String> RELATION_MAP = ImmutableMap.of(PresentErrorEnum.OUT_INPUT_TIME.getCode(),
            "overinputnum", PresentErrorEnum.NOT_IN_PERIOD.getCode(), "notintimewindownum",
            PresentErrorEnum.NOT_PASS.getCode(), "notpassauditnum", PresentErrorEnum.MATCH_GRP_FAIL.getCode(),
            "matchfailnum", PresentErrorEnum.OTHER.getCode(), "othernum");
    private static Log logger = LogFactory.getLog(BizDataHelper.class);
    /**
     * Holds one shared instance per service class name, so a transfer service must not keep
     * per-call state. getTransSalaryService returns null for any class other than
     * AddTransSalaryService.
     */
    private static final Map<String, ITransSalaryService> INSTANCE_MAP = ImmutableMap.of(AddTransSalaryService.class
            .getName(), new AddTransSalaryService());
    /**
     * Fixed leading columns for the bill-entry query: the admin org of the person's position
     * relation and the detail row id. packageBizData reads empposorgrel.adminorg.id from each
     * entry.
     */
    private static final String SELECT_BILLENT_PROPS_FIX = "empposorgrel.adminorg.id, entryentity.id, ";
    private static final String HPDI_BIZDATABILL_NEWENTRY = "hpdi_bizdatabillnewentry";
    /**
     * Page-cache key under which the open bill form keeps the comma-separated ids of entry rows
     * that were deleted but not yet saved; getUnSubmittedDataMap reads it.
     */
    private static final String KEY_DELETEENTRYIDS = "deleteentryids";

    /**
     * Builds the select list for hpdi_bizdatabillent from current metadata on every call: the
     * fixed prefix, every header field, then every field of the entryentity detail with the
     * "entryentity." prefix. The prefix makes those fields load as detail properties, which
     * packageBizData and getMoneyPeriodFormBizItemGroup iterate per entry.
     */
    public static String getSelectBillEntProperties() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hpdi_bizdatabillent");
        List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
        List<String> entryentityFields = SWCEntityServiceHelper.getEntityFields(mainEntityType,
                "entryentity");
        for (String field : entryentityFields) {
            allFields.add("entryentity." + field);
        }
        return SELECT_BILLENT_PROPS_FIX + String.join(",", allFields);
    }

    /**
     * First step of the abandon flow. It asks for confirmation with callback id "abandon_confirm".
     * The form plugin must pass the matching close event to abandonCheckClose, which runs the
     * operation; afterDoAbandon then reports the outcome.
     */
    public static void abandonBeforeDo(IFormView view) {
        view.showConfirm(ResManager.loadKDString("\u6570\u636e\u5e9f\u5f03\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f",
                "BizDataHelper_0", "swc-hpdi-business", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("abandon_confirm"));
    }

    /**
     * Runs the "doabandon" operation only when the result is Yes; Cancel or closing the box does
     * nothing.
     */
    public static void abandonCheckClose(IFormView view, MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption op = OperateOption.create();
            view.invokeOperation("doabandon", op);
        }
    }

    /**
     * Shows the success notification only when the operation result has no errors or validation
     * messages; otherwise this method shows nothing.
     */
    public static void afterDoAbandon(IFormView view, AfterDoOperationEventArgs args) {
        List<IOperateInfo> allErrorList = args.getOperationResult().getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorList)) {
            view.showSuccessNotification(ResManager.loadKDString("\u5e9f\u5f03\u6210\u529f\u3002",
                    "BizDataHelper_1", "swc-hpdi-business", new Object[0]));
        }
    }

    /**
     * Returns the indexes of the rows currently selected in the grid with the given key. That
     * control must be an EntryGrid, or the implicit cast throws.
     */
    public static int[] getEntryIndexArrByEntryName(IFormView view, String entryName) {
        EntryGrid entryGrid = view.getControl(entryName);
        return entryGrid.getSelectRows();
    }

    /**
     * Keeps the old two-argument call and passes false, so it always takes the automatic transfer
     * filter.
     */
    @Deprecated
    public static void intervalTransSalary(String applyno, List<Object> bizDataIds) {
        intervalTransSalary(applyno, bizDataIds, false);
    }

    /**
     * Transfers the biz data of one bill number (applyno) to salary in passes of at most 2000
     * rows, ordered by empposorgrel. Each pass queries only ids not yet handed over and splits the
     * result with splitBizData. Each part is transferred in its own transaction, so an exception
     * leaves earlier parts committed and propagates out of this method. An empty query result or
     * the pass limit ends the loop, after which the shared consumer counter is updated.
     */
    public static void intervalTransSalary(String applyno, List<Object> bizDataIds, Boolean isHandCalSalary) {

        if (SWCListUtils.isEmpty(bizDataIds)) {
            return;
        }

        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // The manual path accepts rows in status "2", "1", "4" or "7". The automatic path below
        // replaces this filter with status "1" plus transalarymode "0".
        QFilter bizDataFilter = new QFilter("bizdatastatus", "in",
                new String[]{"2", "1", "4", "7"});
        // A null flag is treated like false, so only the automatic filter applies.
        if (isHandCalSalary == null || !isHandCalSalary) {
            bizDataFilter = new QFilter("bizdatastatus", "=", "1");
            bizDataFilter.and(new QFilter("bizitemgroup.transalarymode", "=", "0"));
        }
        bizDataFilter.and(new QFilter("applyno", "=", applyno));

        // 2000 is both the page size of each query and the size that tells a pass it may have cut
        // one person's data in two.
        int batchSize = 2000;
        DynamicObject[] bizDataArr = null;
        // ids already handed over, so later batches only query the rest
        Set<Long> processedBizDataIds = new HashSet<>(16);
        // upper bound on loop passes to avoid looping forever
        int maxIterations = Math.max(bizDataIds.size() / batchSize + 1, 5) * 2;
        // Counts passes against maxIterations. Example: 7000 ids give max(7000 / 2000 + 1, 5) * 2
        // = max(4, 5) * 2 = 10 passes; 30000 ids give (15 + 1) * 2 = 32. The floor of 5 leaves
        // room for passes that only hold back a trailing person.
        int iterationCount = 0;
        do {
            List<Object> remainingIds;
            // The first pass uses the caller's list as it is; later passes rebuild it without the
            // ids already processed.
            if (processedBizDataIds.isEmpty()) {
                remainingIds = bizDataIds;
            } else {
                remainingIds = new ArrayList<>(bizDataIds.size());
                for (Object id : bizDataIds) {
                    // Each id must be a boxed Long because the cast unboxes it; any other numeric
                    // wrapper throws ClassCastException.
                    long longId = (long) id;
                    if (!processedBizDataIds.contains(longId)) {
                        remainingIds.add(id);
                    }
                }
                // Every id has been handed over, so the loop stops before it would query with an
                // empty "in" list.
                if (remainingIds.isEmpty()) {
                    LOGGER.info("BizDataHelper.intervalTransSalary \u6240\u6709\u4e1a\u52a1\u6570\u636e\u5df2\u5904\u7406\u5b8c\u6bd5\uff0c\u9000\u51fa\u5faa\u73af\u3002applyno={}", applyno);
                    break;
                }
            }

            // Ids whose status no longer matches the status filter drop out of the result.
            // Ordering by empposorgrel keeps one person's rows next to each other, which the
            // trailing-person check below relies on.
            QFilter currentIdFilter = new QFilter("id", "in", remainingIds);
            bizDataArr = bizDataHelper.query(
                    "id, bizdatastatus, batchnum, empposorgrel, salaryfile, payrollgrp, bizitemgroup, bizitemgroup.calperiodtype.id,"
                            + " bizitem, currency, effectivedate, expirydate, bizdatacode,"
                            + " description, value, transsalaryerror, submitdate, errormsg,"
                            + " billtype, bizdatarecord, depemp",
                    new QFilter[]{bizDataFilter, currentIdFilter}, "empposorgrel", batchSize);

            if (null != bizDataArr && bizDataArr.length > 0) {
                LOGGER.info("BizDataHelper.intervalTransSalary applyno={}, bizDataArr.length={}, iteration={}",
                        applyno, bizDataArr.length, iterationCount);

                DynamicObject lastBizData = bizDataArr[bizDataArr.length - 1];
                if (batchSize == bizDataArr.length && lastBizData.getLong("bizdatarecord.id") != 0) {
                    // a full batch may cut a record's data in two; leave the last person for the next pass
                    Long lastEmpposorgrelId = lastBizData.getLong("empposorgrel.id");
                    bizDataArr = Arrays.stream(bizDataArr).filter(
                            bizData -> bizData.getLong("empposorgrel.id") != lastEmpposorgrelId.longValue()).toArray(
                            DynamicObject[]::new);
                }

                // Only rows that survive the trailing-person filter are marked as processed. The
                // rows held back are therefore fetched again in the next pass, together with the
                // rest of that person's data.
                for (DynamicObject bizData : bizDataArr) {
                    processedBizDataIds.add(bizData.getLong("id"));
                }

                // splitBizData keeps each record's rows together and caps plain rows at 500 per
                // part; each part becomes one transaction in transSalaryOneBatch.
                List<List<DynamicObject>> bizDatasSplit = BizDataHelper.splitBizData(Arrays.asList(bizDataArr));
                for (List<DynamicObject> bizDatas : bizDatasSplit) {
                    BizDataHelper.transSalaryOneBatch(bizDatas, isHandCalSalary);
                }
            }

            iterationCount++;
            LOGGER.info("BizDataHelper.intervalTransSalary bizDataArr.length={}, iteration={}/{}",
                    bizDataArr == null ? 0 : bizDataArr.length, iterationCount, maxIterations);

            // Reaching the limit ends the loop even if rows remain. Those rows keep their current
            // status and this call does not transfer them.
            if (iterationCount >= maxIterations) {
                LOGGER.error("BizDataHelper.intervalTransSalary \u8d85\u8fc7\u6700\u5927\u8fed\u4ee3\u6b21\u6570{}\uff0c\u5f3a\u5236\u9000\u51fa\u5faa\u73af\u3002applyno={}, processedIds.size={}",
                        maxIterations, applyno, processedBizDataIds.size());
                break;
            }
        } while (!SWCArrayUtils.isEmpty(bizDataArr));

        // This cache is shared with submissionDoForTask. That method writes the total under the
        // same "<applyno>_bizdata_total_count" key because it publishes the bill number as
        // applyno.
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String cacheKey = applyno + "_bizdata_total_count";
        String cacheKeyConsumer = applyno + "_bizdata_total_count_consumer";
        Integer bizdataTotalCount = appCache.get(cacheKey, Integer.class);
        Integer bizdataTotalCountConsumer = appCache.get(cacheKeyConsumer, Integer.class);
        if (bizdataTotalCountConsumer == null) {
            bizdataTotalCountConsumer = 0;
        }
        // The consumer counter grows by the number of ids in the call, not by the rows actually
        // transferred. Ids skipped by the filters or by the pass limit still count toward the
        // threshold.
        bizdataTotalCountConsumer += bizDataIds.size();
        appCache.put(cacheKeyConsumer, bizdataTotalCountConsumer);
        // refresh the bill status once 80% of the data has been consumed
        if (bizdataTotalCount != null && bizdataTotalCountConsumer >= bizdataTotalCount * 0.8) {
            // Example: with a stored total of 1000, every call from a consumer count of 800 onward
            // triggers the job. With no total in the cache, this method never triggers it.
            BizDataHelper.triggerRefreshBizDataBillTransStatus();
        }
    }

    /**
     * Dispatches the scheduled job numbered hpdi_BizDataBillRollbackTask_SKDJ_S right away.
     * Nothing happens when the job is missing or disabled, or when one of its tasks is already
     * SCHEDULED; that last check keeps repeated calls from queueing duplicate runs.
     */
    public static void triggerBizDataBillRollbackTask() {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("sch_job");
        DynamicObject dynamicJob = serviceHelper.queryOne("id",
                new QFilter[]{new QFilter("number", "=", "hpdi_BizDataBillRollbackTask_SKDJ_S")});
        if (dynamicJob == null) {
            return;
        }

        JobInfo jobInfo = ScheduleService.getInstance()
                .getObjectFactory()
                .getJobDao()
                .get(String.valueOf(dynamicJob.getPkValue()));
        if (!jobInfo.isEnable()) {
            return;
        }

        serviceHelper = new SWCDataServiceHelper("sch_task");
        DynamicObject task = serviceHelper.queryOriginalOne("id", new QFilter[]{
                new QFilter("job.id", "=", dynamicJob.getPkValue()),
                new QFilter("status", "=", "SCHEDULED")});
        if (task != null) {
            return;
        }

        String appId = jobInfo.getAppId();
        // A job whose app id is "bos" or a BOS app runs as REALTIME, any other as BIZ. The type is
        // set on the loaded JobInfo just before dispatch.
        if (StringUtils.equalsIgnoreCase("bos", appId)
                || BOSRuntime.isBOSApp(appId)) {
            jobInfo.setJobType(JobType.REALTIME);
        } else {
            jobInfo.setJobType(JobType.BIZ);
        }

        JobClient.dispatch(jobInfo);
    }

    /**
     * Applies the same dispatch rules as triggerBizDataBillRollbackTask to the job
     * hpdi_BizDataBillTransStatusTask_SKDJ_S. intervalTransSalary calls it once the consumer
     * counter reaches 80% of the bill total.
     */
    private static void triggerRefreshBizDataBillTransStatus() {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("sch_job");
        DynamicObject dynamicJob = serviceHelper.queryOne("id",
                new QFilter[]{new QFilter("number", "=", "hpdi_BizDataBillTransStatusTask_SKDJ_S")});
        if (dynamicJob == null) {
            return;
        }

        JobInfo jobInfo = ScheduleService.getInstance()
                .getObjectFactory()
                .getJobDao()
                .get(String.valueOf(dynamicJob.getPkValue()));
        if (!jobInfo.isEnable()) {
            return;
        }

        serviceHelper = new SWCDataServiceHelper("sch_task");
        DynamicObject task = serviceHelper.queryOriginalOne("id", new QFilter[]{
                new QFilter("job.id", "=", dynamicJob.getPkValue()),
                new QFilter("status", "=", "SCHEDULED")});
        if (task != null) {
            return;
        }

        String appId = jobInfo.getAppId();
        if (StringUtils.equalsIgnoreCase("bos", appId)
                || BOSRuntime.isBOSApp(appId)) {
            jobInfo.setJobType(JobType.REALTIME);
        } else {
            jobInfo.setJobType(JobType.BIZ);
        }

        JobClient.dispatch(jobInfo);
    }

    /**
     * Splits biz data into batches of about 500; data of one record stays in one batch.
     */
    public static List<List<DynamicObject>> splitBizData(List<DynamicObject> bizDataList) {
        List<List<DynamicObject>> bizDatasSplit = new ArrayList<>(10);
        List<DynamicObject> normalBizDataList = new ArrayList<>(10);
        Map<Long, List<DynamicObject>> bizDataMap = new HashMap<>(10);
        // Rows with a null or zero bizdatarecord id are plain rows and may be cut anywhere. Rows
        // with a record id are first grouped by that record.
        for (DynamicObject bizData : bizDataList) {
            Long recordId = bizData.getLong("bizdatarecord.id");
            if (recordId == null || recordId == 0) {
                normalBizDataList.add(bizData);
            } else {
                List<DynamicObject> bizDatasTmp = bizDataMap.get(recordId);
                if (bizDatasTmp == null) {
                    bizDatasTmp = new ArrayList<>(10);
                    bizDataMap.put(recordId, bizDatasTmp);
                }
                bizDatasTmp.add(bizData);
            }
        }

        // Plain rows come first, in slices of 500: 1200 rows give 500, 500 and 200.
        // Lists.partition returns views of normalBizDataList, which is not changed afterwards.
        List<List<DynamicObject>> normalBizDatasSplit = Lists.partition(normalBizDataList, 500);
        bizDatasSplit.addAll(normalBizDatasSplit);
        List<DynamicObject> tmpBizDataList = new ArrayList<>(10);
        int recordIdTotalNum = bizDataMap.size();
        int recordIdCurrNum = 0;
        // Record groups are packed greedily: groups of 300, 250 and 100 give [300] and then [250 +
        // 100]. A group over 500 is never cut; it forms its own part because a part is flushed
        // only when it already holds rows. The last group always flushes the open part, and with
        // no record groups nothing is added here.
        for (List<DynamicObject> bizDatas : bizDataMap.values()) {
            recordIdCurrNum++;
            if (tmpBizDataList.size() != 0 && tmpBizDataList.size() + bizDatas.size() > 500) {
                bizDatasSplit.add(tmpBizDataList);
                tmpBizDataList = new ArrayList<>(10);
            }
            tmpBizDataList.addAll(bizDatas);
            if (recordIdCurrNum == recordIdTotalNum) {
                bizDatasSplit.add(tmpBizDataList);
            }
        }

        return bizDatasSplit;
    }

    /**
     * Transfers one part in a new transaction. Only rows with billtype "1" go to the transfer
     * service, with the manual or automatic step code; rows of other bill types are ignored here.
     * Any exception rolls this transaction back and is rethrown as a KDBizException with the
     * original message, which stops the caller's loop.
     */
    private static void transSalaryOneBatch(List<DynamicObject> bizDatas, Boolean isHandCalSalary) {
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, List<DynamicObject>> bizDatasByBillType = bizDatas.stream()
                    .collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));
            if (!CollectionUtils.isEmpty(bizDatasByBillType.get("1"))) {
                if (isHandCalSalary != null && isHandCalSalary) {
                    BizDataHelper.getTransSalaryService(AddTransSalaryService.class).transSalary(
                            bizDatasByBillType.get("1"),
                            OperateStep.HAND_TRANS_SALARYA.getCode());
                } else {
                    BizDataHelper.getTransSalaryService(AddTransSalaryService.class).transSalary(
                            bizDatasByBillType.get("1"), OperateStep.AUTO_TRANS_SALARY.getCode());
                }
            }
            txHandle.commit();
        } catch (Exception exception) {
            txHandle.markRollback();
            LOGGER.error("transSalaryOneBatch error:", exception);
            throw new KDBizException(new ErrorCode("", exception.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Looks the service up by class name in INSTANCE_MAP, so all callers share one instance.
     */
    public static ITransSalaryService getTransSalaryService(Class<? extends ITransSalaryService> clz) {
        logger.info(MessageFormat.format("BizDataHelper.getTransSalaryService ClassName is {0}", clz.getName()));
        return INSTANCE_MAP.get(clz.getName());
    }

    /**
     * Submits one bill as a background task. It first sets the bill's datastatus to "5" in its own
     * transaction; a failure there is only logged. It then loads batches of entries whose
     * bizdatastatus is blank and turns them into biz data through submissionDoCore, committing and
     * publishing each batch separately. Finally it sets the bill status from the summed totals and
     * failure counts.
     */
    public static void submissionDoForTask(DynamicObject bizDataBill) {
        if (!"5".equals(bizDataBill.getString("datastatus"))) {
            TXHandle txHandleBillSubmit = TX.requiresNew();
            try {
                bizDataBill.set("datastatus", "5");
                HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.saveOne(bizDataBill);
                txHandleBillSubmit.commit();
            } catch (Exception exception) {
                LOGGER.error("submissionDoForTask.submissionDoCore fail:", exception);
                txHandleBillSubmit.markRollback();
            } finally {
                txHandleBillSubmit.close();
            }
        }

        String modelType = bizDataBill.getString("bizitemgroup.modeltype");
        DynamicObjectCollection mulbizItem = bizDataBill.getDynamicObjectCollection("mulbizitem");
        // A missing mulbizitem collection counts as one item.
        int itemSize = mulbizItem == null ? 1 : mulbizItem.size();
        int batchQueryIdSize = 10000;
        // Example: model type "2" with 8 items shrinks the batch to 10000 / 8 = 1250 entries.
        if ("2".equals(modelType)) {
            // horizontal bills hold one row per item, so shrink the batch accordingly
            batchQueryIdSize = batchQueryIdSize / itemSize;
        }
        // The sharding hint routes queries on t_hpdi_bizdatabillent to this bill's fid for the
        // whole loop and the final save. It is released when the try block ends.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_hpdi_bizdatabillent",
                new HintCondition[]{new HintCondition("fid", FilterType.eq, bizDataBill.getLong("id"))})) {

            SWCDataServiceHelper bizDataEntHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;

            QFilter bizDataBillIdFilter = new QFilter("bizdatabillid", "=",
                    bizDataBill.getLong("id"));
            // Only entries with a blank status are pending. submissionDoCore and the exception
            // handler below set failed entries to "2" so they leave this filter. The loop ends
            // when a query returns no entries or fails.
            bizDataBillIdFilter.and(new QFilter("bizdatastatus", "=", " "));

            DynamicObject[] bizDataArr = null;

            Integer totalCount = 0;
            Integer failCount = 0;
            Integer bizdataTotalCount = 0;
            ISWCAppCache appCache = SWCAppCache.get("hpdi");
            // This is the same key intervalTransSalary reads as the bill total.
            String cacheKey = bizDataBill.getString("billno") + "_bizdata_total_count";

            do {
                // Each batch has its own transaction, so a failing batch does not undo the batches
                // before it.
                TXHandle txHandle = TX.requiresNew();
                boolean committed = false;
                try {
                    // Cleared first, so the handler below sees a failed query as null and not as
                    // the previous batch.
                    bizDataArr = null;
                    bizDataArr = bizDataEntHelper.query(getSelectBillEntProperties(),
                            new QFilter[]{bizDataBillIdFilter}, null, batchQueryIdSize);

                    Map<String, Object> result = submissionDoCore(bizDataBill, bizDataArr);
                    totalCount += (Integer) result.get("totalCount");
                    failCount += (Integer) result.get("failCount");
                    // The commit comes before the cache update and the publish, so the published
                    // ids are already stored when the transfer side queries them.
                    txHandle.commit();
                    committed = true;

                    if (!SWCArrayUtils.isEmpty(bizDataArr)) {
                        // The stored total accumulates across batches: batches producing 1250 and
                        // 900 biz data rows leave 2150.
                        bizdataTotalCount += ((List<Object>) result.get("bizDataIds")).size();
                        appCache.put(cacheKey, bizdataTotalCount);
                        Map<String, Object> messageData = new HashMap<>(16);
                        messageData.put("applyno", bizDataBill.getString("billno"));
                        messageData.put("bizDataIds", result.get("bizDataIds"));

                        // Each batch sends one message on the transfer queue that
                        // publishCalSalaryMsg also uses. It carries the bill number as applyno and
                        // that batch's new biz data ids, but no isHandCalSalary flag.
                        publishSyncMsg(messageData, "kd.swc.hpdi.bizdatatranssalary_queue");
                    }
                } catch (Exception exception) {
                    // On failure before the commit the batch is rolled back and its transaction
                    // closed. Its entries are then set to "2" with a generic error message and
                    // saved, so the next query does not return them again. A batch already
                    // committed keeps its results, and a failed query ends the loop.
                    LOGGER.error("submissionDoForTask.submissionDoCore fail:", exception);
                    if (committed || bizDataArr == null) {
                        continue;
                    }
                    txHandle.markRollback();
                    txHandle.close();
                    String errorMsg = ResManager.loadKDString("\u7a0b\u5e8f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002",
                            "BizDataHelper_6", "swc-hpdi-business", new Object[0]);
                    for (DynamicObject entry : bizDataArr) {
                        entry.set("bizdatastatus", "2");
                        entry.set("errormsg", errorMsg);
                    }
                    totalCount += bizDataArr.length;
                    failCount += bizDataArr.length;
                    HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(bizDataArr);
                } finally {
                    txHandle.close();
                }
            } while (!SWCArrayUtils.isEmpty(bizDataArr));

            TXHandle txHandleBill = TX.requiresNew();
            try {
                // Status rules: no failures gives ALL_PRESENT, which also covers a bill with
                // nothing pending. All entries failing gives ALL_FAILED_PRESENT; some failing
                // gives PART_PRESENT. Example: 100 entries with 5 failures give PART_PRESENT.
                if (failCount == 0) {
                    bizDataBill.set("datastatus", BizDataStatusEnum.ALL_PRESENT.getCode());
                } else if (totalCount.equals(failCount)) {
                    bizDataBill.set("datastatus", BizDataStatusEnum.ALL_FAILED_PRESENT.getCode());
                } else if (totalCount > failCount) {
                    bizDataBill.set("datastatus", BizDataStatusEnum.PART_PRESENT.getCode());
                }
                // The stored failure count is summed over all batches. A batch that threw before
                // its commit counts all its entries as failed.
                bizDataBill.set("bizdatafailcount", failCount);
                HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.saveOne(bizDataBill);
                LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...bizDataBill.save");
                txHandleBill.commit();
            } catch (Exception exception) {
                LOGGER.error("submissionDoForTask.submissionDoCore fail:", exception);
                txHandleBill.markRollback();
            } finally {
                txHandleBill.close();
            }
        }
    }

    /**
     * Only puts the bill id on the sync queue; this method does no submission work itself. Any
     * exception from publishing propagates.
     */
    public static void submissionDo(DynamicObject bizDataBill) throws Exception {
        Map<String, Object> messageData = new HashMap<>(16);
        messageData.put("bizdatabillid", bizDataBill.getLong("id"));

        publishSyncMsg(messageData, "kd.swc.hpdi.syncbizdata_queue");
    }

    /**
     * Shared by submissionDo and submissionDoForTask; any exception from
     * HRProducerServiceHelper.publish propagates to the caller.
     */
    private static void publishSyncMsg(Map<String, Object> messageData, String queueName) throws Exception {
        HRProducerServiceHelper.publish("swc", queueName, messageData);
    }

    /**
     * Defaults the flag to true, which selects the manual transfer path.
     */
    public static void publishCalSalaryMsg(List<DynamicObject> bizDataList) throws Exception {
        publishCalSalaryMsg(bizDataList, true);
    }

    /**
     * Publishes one salary-calculation message per applyno.
     */
    public static void publishCalSalaryMsg(List<DynamicObject> bizDataList, Boolean isHandCalSalary) throws Exception {
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        // A null applyno is mapped to "" because Collectors.groupingBy rejects null keys; those
        // rows are sent with an empty applyno.
        Map<String, List<DynamicObject>> groupedByApplyno = bizDataList.stream()
                .collect(Collectors.groupingBy(bizData -> {
                    String applyno = bizData.getString("applyno");
                    return applyno != null ? applyno : "";
                }));

        for (Map.Entry<String, List<DynamicObject>> entry : groupedByApplyno.entrySet()) {
            String applyno = entry.getKey();
            List<DynamicObject> dataList = entry.getValue();

            List<Long> bizDataIds = dataList.stream()
                    .map(bizData -> bizData.getLong("id"))
                    .collect(Collectors.toList());

            Map<String, Object> messageData = new HashMap<>(16);
            messageData.put("applyno", applyno);
            messageData.put("bizDataIds", bizDataIds);
            messageData.put("isHandCalSalary", isHandCalSalary);

            HRProducerServiceHelper.publish(
                    "swc",
                    "kd.swc.hpdi.bizdatatranssalary_queue",
                    messageData);

            LOGGER.info("publishCalSalaryMsg sent message, applyno={}, bizDataIds.size={}, isHandCalSalary={}",
                    applyno, bizDataIds.size(), isHandCalSalary);
        }
    }

    /**
     * Processes one batch of bill entries. An entry fails if it already has an error message or
     * its approval status is "1"; the others are packaged into biz data and record rows.
     * Everything is saved within the caller's transaction: biz data, records (only if there are
     * any), the entries with their new statuses, and an error log. Returns totalCount, failCount
     * and the ids of the new biz data.
     */
    private static Map<String, Object> submissionDoCore(DynamicObject bizDataBill, DynamicObject[] entryEntityArr) {
        Object bizDataBillId = bizDataBill.getPkValue();
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entry.length={}", bizDataBillId,
                entryEntityArr.length);
        DynamicObjectCollection entryEntitys = new DynamicObjectCollection();
        entryEntitys.addAll(Arrays.asList(entryEntityArr));
        Integer totalCount = entryEntitys.size();
        Integer failCount = 0;

        List<DynamicObject> waitEntitys = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entry = entryEntitys.get(i);
            // errormsg is read before the approval check overwrites it with approvedesc, so an
            // approval failure is recognised by its status, not by the copied text.
            boolean errorMsgEmpty = SWCStringUtils.isEmpty(entry.getString("errormsg"));
            boolean dataApproveStatusNotPass = "1".equals(entry.getString("dataapprovestatus"));
            // Approval failures get a submiterror code, which recordErrorCaseSubmission counts. An
            // entry that fails only because of an existing error message gets no code here.
            if (dataApproveStatusNotPass) {
                entry.set("errormsg", entry.get("approvedesc"));
                entry.set("submiterror", PresentErrorEnum.NOT_PASS.getCode());
            }
            if (errorMsgEmpty && !dataApproveStatusNotPass) {
                waitEntitys.add(entry);
            } else {
                entry.set("bizdatastatus", "2");
                failCount = failCount + 1;
            }
        }
        List<DynamicObject> bizDatas = new ArrayList<>();

        DynamicObjectCollection bizDataRecords = new DynamicObjectCollection();
        // Packaging is done by packageBizData. Its result map must hold the "bizDatas"
        // and "bizDataRecords" collections read below.
        Map<String, Object> bizDataMap = BizDataHelper.packageBizData(waitEntitys,
                bizDataBill);

        bizDatas.addAll((Collection<? extends DynamicObject>) bizDataMap.get("bizDatas"));
        bizDataRecords.addAll((Collection<? extends DynamicObject>) bizDataMap.get("bizDataRecords"));
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.length={}", bizDataBillId,
                bizDatas.size());

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(bizDatas);
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.save(dynamicObjects);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.save={}", bizDataBillId,
                bizDatas.size());

        if (bizDataRecords.size() >= 1) {
            HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.save(bizDataRecords);
            LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.saveRecord={}", bizDataBillId,
                    bizDataRecords.size());
        }

        // Entries are saved after the biz data rows, so their new statuses and the generated rows
        // commit together in the caller's transaction.
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entryEntitys);

        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entryEntitys.save={}", bizDataBillId,
                entryEntitys.size());

        recordErrorCaseSubmission(bizDataBill, entryEntitys);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entryEntitys.recordErrorCaseSubmission={}",
                bizDataBillId, entryEntitys.size());

        Map<String, Object> result = new HashMap<>(16);
        result.put("totalCount", totalCount);
        result.put("failCount", failCount);
        // The returned ids are the primary keys of the new biz data, which submissionDoForTask
        // publishes for transfer.
        result.put("bizDataIds", bizDatas.stream().map(bizData -> bizData.getPkValue()).collect(Collectors.toList()));
        return result;
    }

    /**
     * Builds biz data rows in memory: every detail row of every entry becomes one biz data row.
     * Horizontal bills (model type "2") also get one record row per entry. Ids are reserved up
     * front, one record id per entry and one biz data id per detail. Nothing is saved here; the
     * caller saves both returned lists.
     */
    public static Map<String, Object> packageBizData(List<DynamicObject> waitSubEntitys, DynamicObject bizDataBill) {
        Map<String, Object> bizDataMap = new HashMap<>(16);
        List<DynamicObject> bizDatas = new ArrayList<>();
        DynamicObjectCollection bizDataRecords = new DynamicObjectCollection();

        bizDataMap.put("bizDatas", bizDatas);
        bizDataMap.put("bizDataRecords", bizDataRecords);
        // Record ids are indexed by entry position i, so vertical bills reserve them without using
        // them.
        long[] recordIds = DB.genLongIds("hpdi_bizdatarecord", waitSubEntitys.size());

        int size = waitSubEntitys.stream()
                .collect(Collectors.summingInt(entry -> entry.getDynamicObjectCollection("entryentity")
                        .size()));
        // Example: entries with 3, 2 and 4 details reserve 9 biz data ids, which the iterator
        // hands out in loop order.
        long[] ids = DB.genLongIds("hpdi_bizdata", size);
        List<Long> detailIds = Arrays.stream(ids)
                .boxed()
                .collect(Collectors.toList());
        Iterator<Long> iterator = detailIds.iterator();
        // detail fields are copied from the detail row, not from the entry
        Set<String> ignoreFields = getBillEntDetailSet();
        boolean isHorizontal = "2".equals(
                bizDataBill.getDynamicObject("bizitemgroup")
                        .getString("modeltype"));
        for (int i = 0; i < waitSubEntitys.size(); i++) {
            DynamicObject entry = waitSubEntitys.get(i);
            // The status changes are made on the caller's entry objects, so saving the entries
            // afterwards stores status "1" and the to-be-pushed transfer status.
            entry.set("bizdatastatus", "1");
            entry.set("enttranssalarystatus",
                    kd.swc.hsbp.common.enums.BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode());
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            DynamicObject bizDataRecord = null;
            for (int j = 0; j < details.size(); j++) {
                DynamicObject detail = details.get(j);
                DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.generateEmptyDynamicObject();
                // Entry fields are copied first, without the detail fields; the detail is then
                // copied over them, so for any field both share the detail value wins.
                BizDataHelper.transferDynamicObject(entry, bizData, ignoreFields, null);

                // Currency is cleared unless the detail item's datatype number is "1020_S". The
                // detail copy that follows still sets currency if the detail has such a field.
                if (!"1020_S".equals(
                        detail.getDynamicObject("bizitem").getString("datatype.number"))) {
                    bizData.set("currency", null);
                }

                BizDataHelper.transferDynamicObject(detail, bizData, null, null);
                // Fixed values and bill-level values are set after both copies, so they override
                // anything copied.
                bizData.set("submitdate", new Date());
                bizData.set("submission", "1");
                bizData.set("bizitemgroup", bizDataBill.getDynamicObject("bizitemgroup"));
                bizData.set("applyno", bizDataBill.getString("billno"));
                bizData.set("adminorg", entry.getLong("empposorgrel.adminorg.id"));
                bizData.set("billtype", bizDataBill.getString("billtype"));
                bizData.set("bizdatastatus", "1");
                bizData.set("description", entry.getString("remark"));

                // The iterator holds one id for each detail counted above.
                if (iterator.hasNext()) {
                    bizData.set("id", iterator.next());
                }

                bizData.set("calfrequency", entry.getLong("calfrequency.id"));

                bizData.set("calperiod", bizDataBill.getLong("calperiod.id"));

                bizData.set("payrollgrp", entry.getLong("payrollgrp.id"));

                bizData.set("creator", bizDataBill.getLong("creator.id"));

                // horizontal bills get one record per entry, built from its first detail
                if (isHorizontal && 0 == j) {
                    // The record is copied from the first detail's finished biz data row, then
                    // given the reserved id, the entry's currency and the bill's creator.
                    bizDataRecord = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.generateEmptyDynamicObject();
                    BizDataHelper.transferDynamicObject(bizData, bizDataRecord, null, null);
                    bizDataRecord.set("id", recordIds[i]);
                    bizDataRecord.set("currency", entry.getLong("currency.id"));
                    bizDataRecord.set("creator", bizDataBill.getLong("creator.id"));
                    bizDataRecords.add(bizDataRecord);
                }
                // Later details of the same entry reuse the record built at j == 0. Vertical rows
                // get record 0, which splitBizData treats as plain rows that may be cut anywhere.
                if (isHorizontal) {
                    bizData.set("bizdatarecord", bizDataRecord);
                } else {
                    bizData.set("bizdatarecord", 0L);
                }
                bizDatas.add(bizData);
            }
        }
        return bizDataMap;
    }

    /**
     * Writes one error-log row when at least one entry has a submiterror code. The row holds the
     * bill, stage, group, current user, time, number of entries processed and one counter per
     * mapped error field; setErrorTotal then sums the counters. A call with no coded failures
     * writes nothing.
     */
    public static void recordErrorCaseSubmission(DynamicObject bizDataBill, DynamicObjectCollection entryEntitys) {

        // failCount is the number of entries with a non-empty submiterror: 10 entries of which 3
        // have a code give 3.
        int failCount = (int) (entryEntitys.size() - entryEntitys.stream()
                .filter(obj -> SWCStringUtils.isEmpty(obj.getString("submiterror")))
                .count());
        if (failCount > 0) {
            DynamicObject errorObject = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
            errorObject.set("billno", bizDataBill.getString("billno"));
            errorObject.set("operatestage", OperateStep.SUBMIT.getCode());
            errorObject.set("bizitemgroup", bizDataBill.getDynamicObject("bizitemgroup"));

            RequestContext requestContext = RequestContext.get();
            // Without a request context the creator field stays unset.
            if (requestContext != null) {
                errorObject.set("creator", RequestContext.get().getCurrUserId());
            }

            errorObject.set("operatetime", new Date());
            errorObject.set("operatenum", entryEntitys.size());
            errorObject.set("adminorg", bizDataBill.getDynamicObject("adminorg"));
            entryEntitys.stream()
                    .filter(obj -> !SWCStringUtils.isEmpty(obj.getString("submiterror")))
                    .forEach(obj -> {
                        // Codes missing from RELATION_MAP are skipped, so totalnum can be lower
                        // than failCount.
                        String errorField = RELATION_MAP.get(obj.getString("submiterror"));
                        if (errorField != null) {
                            errorObject.set(errorField, errorObject.getInt(errorField) + 1);
                        }
                    });
            setErrorTotal(errorObject);
            HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.saveOne(errorObject);
        }

    }

    /**
     * totalnum is the plain sum of the five counters, e.g. 2 + 0 + 1 + 0 + 4 = 7.
     */
    public static void setErrorTotal(DynamicObject errorObject) {
        int overInputNum = errorObject.getInt("overinputnum");
        int notInTimeWindowNum = errorObject.getInt("notintimewindownum");
        int notPassAuditNum = errorObject.getInt("notpassauditnum");
        int matchFailFileNum = errorObject.getInt("matchfailnum");
        int otherNum = errorObject.getInt("othernum");
        errorObject.set("totalnum", overInputNum + notInTimeWindowNum + notPassAuditNum + matchFailFileNum + otherNum);
    }

    /**
     * Copies values by field name, driven by the target's fields. Only the fields of the target's
     * own entity are visited, looked up by its entity name, so child entries are not copied. Names
     * in ignoreField are skipped, mappingField maps a target field to a different source field,
     * and fields the source lacks stay as they are. The target's type must be a MainEntityType or
     * the cast throws.
     */
    public static void transferDynamicObject(DynamicObject from, DynamicObject to,
            Set<String> ignoreField, Map<String, String> mappingField) {
        DynamicObjectType fromEntityType = from.getDataEntityType();
        String toEntity = to.getDataEntityType().getName();
        MainEntityType toMainEntityType = (MainEntityType) to.getDataEntityType();
        // The field map is rebuilt from metadata on every call; packageBizData calls this once or
        // twice per detail row.
        Map<String, List<IDataEntityProperty>> fieldMaps = BizDataHelper.getEntityPropertiesMap(toMainEntityType);

        for (IDataEntityProperty property : fieldMaps.get(toEntity)) {
            String fieldName = property.getName();
            if (null != ignoreField && ignoreField.contains(fieldName)) {
                continue;
            }
            setFieldValue(from, to, fromEntityType, property, fieldName, mappingField);
        }
    }

    /**
     * A mapped name takes priority and is read from the source without checking its type. An
     * unmapped name is copied only if the source has a property of that name.
     */
    private static void setFieldValue(DynamicObject from, DynamicObject to, DynamicObjectType fromEntityType,
            IDataEntityProperty property, String fieldName, Map<String, String> mappingField) {
        String fromField = null;
        if (null != mappingField) {
            fromField = mappingField.get(fieldName);
        }
        if (null != fromField) {
            to.set(fieldName, from.get(fromField));
            return;
        }

        fromField = fieldName;
        if (!fromEntityType.getProperties().containsKey(fromField)) {
            return;
        }

        // Multi-select base data is copied through copyMulBaseDataField instead of assigning the
        // source collection.
        if (property instanceof MulBasedataProp) {
            SWCEntityServiceHelper.copyMulBaseDataField(from, to, fieldName);
        } else {
            to.set(fieldName, from.get(fieldName));
        }

    }

    /**
     * Lists the fields of every entity of the type, keyed by entity name. transferDynamicObject
     * looks up the main entity's list by that entity's name.
     */
    public static Map<String, List<IDataEntityProperty>> getEntityPropertiesMap(MainEntityType mainEntityType) {
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();

        Map<String, List<IDataEntityProperty>> entityFieldsMap = new HashMap<>(entityTypeMap.size());
        for (Map.Entry<String, EntityType> entry : entityTypeMap.entrySet()) {
            String entity = entry.getKey();
            EntityType entityType = entry.getValue();

            Map<String, IDataEntityProperty> fieldsMap = entityType.getFields();
            List<IDataEntityProperty> fields = new ArrayList<>(fieldsMap.size());
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fieldsMap.entrySet()) {
                IDataEntityProperty entityProperty = fieldEntry.getValue();
                fields.add(entityProperty);
            }
            entityFieldsMap.put(entity, fields);
        }

        return entityFieldsMap;
    }

    /**
     * Counts one error per bill number in recordMap. The first call for a bill creates an
     * error-log object with the key field at 1; later calls add 1. Null or empty bill numbers are
     * ignored. The objects are only built here, and the caller saves them.
     */
    public static void initRecordMap(String billNo, Map<String, DynamicObject> recordMap, String keyField) {
        if (billNo == null || "".equals(billNo)) {
            return;
        }
        if (recordMap.get(billNo) != null) {
            DynamicObject errorObject = recordMap.get(billNo);
            errorObject.set(keyField, errorObject.getInt(keyField) + 1);
        } else {
            DynamicObject errorObject = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
            errorObject.set("billno", billNo);
            errorObject.set(keyField, 1);
            recordMap.put(billNo, errorObject);

        }
    }

    /**
     * Passes the list to the hsas service method queryPayNodeTimes and returns its map unchanged.
     */
    public static Map<String, Object> getCod(List<Map<String, Object>> params) {
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService(
                "hsas", "IHSASService",
                "queryPayNodeTimes", new Object[]{params});
    }

    /**
     * Applies calculation results to biz data. param holds "success", "message" and a "result"
     * list of maps keyed by "bizDataCode". Each matched row gets its calculation period. On
     * overall success, status "1" moves the row to "3"; any other status moves it to "4" with the
     * reason and adds an "othernum" count for its bill in recordMap. On overall failure every
     * matched row goes to "4" with the top-level message.
     */
    public static void updateBizData(Map<String, Object> param, Map<String, DynamicObject> recordMap) {
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) param.get("result");
        // When a code appears twice, the first result is kept.
        Map<String, Map<String, Object>> bizDataCodeMap = paramList.stream()
                .collect(Collectors.toMap(
                        map -> (String) map.get("bizDataCode"),
                        Function.identity(),
                        (key1, key2) -> key1));
        Set<String> bizDataCodeSet = bizDataCodeMap.keySet();
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter bizDataFilter = new QFilter("bizdatacode", "in",
                bizDataCodeSet);

        DynamicObject[] bizDataArr = bizDataHelper.query(
                "id, calperiod, bizdatastatus, errormsg, transsalaryerror, bizdatacode, "
                        + "calsalarydate, batchnum, applyno",
                new QFilter[]{bizDataFilter});

        Boolean success = (Boolean) param.get("success");
        String errorMsg = (String) param.get("message");

        for (DynamicObject bizDataDy : bizDataArr) {
            String billNo = bizDataDy.getString("applyno");
            // batchnum is set to applyno for every queried row before the match check, so rows
            // without a result are still updated with it.
            bizDataDy.set("batchnum", billNo);
            Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataDy.getString("bizdatacode"));
            if (CollectionUtils.isEmpty(bizDataMap)) {
                continue;
            }

            bizDataDy.set("calperiod", bizDataMap.get("calPeriodId"));
            if (Boolean.TRUE.equals(success)) {
                String status = String.valueOf(bizDataMap.get("status"));
                if ("1".equals(status)) {
                    bizDataDy.set("bizdatastatus", "3");
                    bizDataDy.set("calsalarydate", new Date());
                    // errormsg is reset to a single space, not null.
                    bizDataDy.set("errormsg", " ");
                } else {
                    String errorReason = (String) bizDataMap.get("errorReason");
                    bizDataDy.set("bizdatastatus", "4");
                    bizDataDy.set("errormsg", new LocaleString(errorReason));
                    if (billNo != null) {
                        initRecordMap(billNo, recordMap, "othernum");
                    }
                }
            } else {
                bizDataDy.set("bizdatastatus", "4");
                bizDataDy.set("errormsg", new LocaleString(errorMsg));
                if (billNo != null) {
                    initRecordMap(billNo, recordMap, "othernum");
                }
            }
        }
        bizDataHelper.update(bizDataArr);
    }

    /**
     * Returns the group's item entries, keyed by item id, for items that appear in some entry's
     * details and are also selected in the bill's mulbizitem. Any missing input returns an empty
     * map rather than null: no query map, no group, no group data, no items, no bill or no
     * mulbizitem.
     */
    public static Map<Long, DynamicObject> getBizItemFormBizItemGroup(Map<String, Object> queryMap,
            List<DynamicObject> bizDataBillEntries) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (queryMap == null || queryMap.isEmpty()) {
            return result;
        }

        DynamicObject bizItemGroup = (DynamicObject) queryMap.get("bizitemgroup");
        if (bizItemGroup == null) {
            return result;
        }

        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add((Long) bizItemGroup.getPkValue());
        DynamicObject[] itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        if (itemGroupList == null || itemGroupList.length == 0) {
            return result;
        }
        DynamicObject queryBizItemGroup = itemGroupList[0];
        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(bizItems)) {
            return result;
        }

        Map<Long, DynamicObject> bizItemMap = convertBizItemsToMap(bizItems);

        LOGGER.info("BizDataHelper-getBizItemFormBizItemGroup bizItemMap.keySet(): {}", bizItemMap.keySet().toString());

        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        String billNo = String.valueOf(queryMap.get("billno"));
        QFilter idFilter = new QFilter("billno", "=", billNo);
        DynamicObject bizDataBill = bizDataBillHelper.queryOne("mulbizitem", new QFilter[]{idFilter});
        if (bizDataBill == null) {
            return result;
        }

        MulBasedataDynamicObjectCollection billBizItemColl = (MulBasedataDynamicObjectCollection) bizDataBill.get(
                "mulbizitem");
        if (billBizItemColl == null) {
            return result;
        }
        // Each selected item is read through its fbasedataid reference.
        List<Long> billBizItemIds = billBizItemColl.stream()
                .map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toList());

        LOGGER.info("BizDataHelper-getBizItemFormBizItemGroup billBizItemIds: {}", billBizItemIds.toString());

        Long itemId;
        DynamicObject currentBizItem;
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject excelBizItem : details) {
                currentBizItem = excelBizItem.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(currentBizItem)) {
                    continue;
                }
                itemId = currentBizItem.getLong("id");
                // An item must be selected on the bill and also exist in the group to be returned.
                // The same item in several details sets the same entry again.
                if (!billBizItemIds.contains(itemId)) {
                    continue;
                }
                DynamicObject bizItem = bizItemMap.get(itemId);
                if (bizItem == null) {
                    continue;
                }
                result.put(itemId, bizItem);
            }
        }

        LOGGER.info("BizDataHelper-getBizItemFormBizItemGroup result.keySet(): {}", result.keySet().toString());

        return result;
    }

    /**
     * Duplicate item ids keep the first group entry.
     */
    private static Map<Long, DynamicObject> convertBizItemsToMap(DynamicObjectCollection bizItems) {
        return bizItems.stream()
                .collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
    }

    /**
     * Wraps getBizItemGroupData for one group. Any failure becomes a KDBizException that carries a
     * localized message and the original cause.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add((Long) bizItemGroup.getPkValue());
        Map<String, Object> bizItemGroupMap = null;
        try {
            bizItemGroupMap = HPDIServiceUtils.getBizItemGroupData(bizItemGrpIdList);
        } catch (Exception exception) {
            String errorMsg = ResManager.loadKDString("\u6570\u636e\u67e5\u8be2\u5931\u8d25\uff0c\u5f53\u524d\u4e1a\u52a1\u6570\u636e\u6a21\u677f\u4e0d\u5b58\u5728\uff0c\u8bf7\u66f4\u6362\u6a21\u677f\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "BizDataHelper_4", "swc-hpdi-business", new Object[0]);
            throw new KDBizException(exception, new ErrorCode("", errorMsg));
        }
        return bizItemGroupMap;
    }

    /**
     * Returns the ids of the group's items that are enabled ("1"), in status "C" and, when
     * usestatus is given, have that use status. Null or zero ids are dropped. A query failure is
     * logged and rethrown as a KDBizException.
     */
    public static List<Long> getBizItemGroupMapByGrpId(Long bizItemGrpId, String usestatus) {
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGrpId);
        Map<String, Object> bizItemGroupMap = null;
        try {
            bizItemGroupMap = HPDIServiceUtils.getBizItemGroupData(bizItemGrpIdList);
        } catch (Exception exception) {
            logger.error(exception);
            String errorMsg = ResManager.loadKDString("\u6570\u636e\u67e5\u8be2\u5931\u8d25\uff0c\u5f53\u524d\u4e1a\u52a1\u6570\u636e\u6a21\u677f\u4e0d\u5b58\u5728\uff0c\u8bf7\u66f4\u6362\u6a21\u677f\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "BizDataHelper_4", "swc-hpdi-business", new Object[0]);
            throw new KDBizException(exception, new ErrorCode("", errorMsg));
        }

        List<Long> bizItemIds = new ArrayList<>(10);

        List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
        if (org.apache.commons.collections.CollectionUtils.isEmpty(resultList)) {
            return bizItemIds;
        }
        for (Map<String, Object> bizItemMap : resultList) {
            List<Map<String, Object>> itemList = (List<Map<String, Object>>) bizItemMap.get("bizitem");
            for (Map<String, Object> item : itemList) {
                if (!"1".equals(MapUtils.getString(item, "enable"))) {
                    continue;
                }
                if (!"C".equals(MapUtils.getString(item, "status"))) {
                    continue;
                }
                if (usestatus != null && !usestatus.equals(MapUtils.getString(item, "usestatus"))) {
                    continue;
                }
                Long bizItemId = MapUtils.getLong(item, "bizitemid");
                if (null == bizItemId || 0L == bizItemId) {
                    continue;
                }
                bizItemIds.add(bizItemId);
            }
        }
        return bizItemIds;
    }

    /**
     * Maps each biz data code to the period number and name loaded on its row; when rows share a
     * code, the last one is kept.
     */
    public static Map<String, Map<String, Object>> getBizDataPeriod(List<DynamicObject> bizDatas) {
        Map<String, Map<String, Object>> calPeriodsToBeReturned = new HashMap<>(16);
        for (DynamicObject bizData : bizDatas) {
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String, Object> calPeriodToBeReturned = new HashMap<>(7);
            calPeriodToBeReturned.put("periodnumber", bizData.getString("calperiod.number"));
            calPeriodToBeReturned.put("periodname", bizData.getString("calperiod.name"));
            calPeriodsToBeReturned.put(bizDataCode, calPeriodToBeReturned);
        }
        return calPeriodsToBeReturned;
    }

    /**
     * Finds, for each entry, the period of the group's period type that contains the entry's date.
     * For hpdi_bizdatabillent rows the date is the first detail's effective date, otherwise the
     * row's own effective date. For bill types "2" and "3" it is replaced by the expiry date
     * queryMap supplies for that code. Rows without a date are skipped. The list must not be
     * empty, because its first element decides the entity type.
     */
    public static Map<String, Map<String, Object>> getMoneyPeriodFormBizItemGroup(Map<String, Object> queryMap,
            List<DynamicObject> bizDataEntries) {
        Map<String, Map<String, Object>> calPeriodsToBeReturned = new HashMap<>(16);
        DynamicObjectCollection calPeriods = BizDataHelper.getCalPeriods(queryMap);
        if (CollectionUtils.isEmpty(calPeriods)) {
            return calPeriodsToBeReturned;
        }
        String billType = (String) queryMap.get("billtype");
        String dataEntityName = bizDataEntries.get(0).getDataEntityType().getName();
        for (DynamicObject bizDataEntry : bizDataEntries) {
            String bizDataCode = bizDataEntry.getString("bizdatacode");
            Date effectDate;
            if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {
                DynamicObjectCollection details = bizDataEntry.getDynamicObjectCollection("entryentity");
                // Only the first detail's date is read, so an entry with no details throws here.
                DynamicObject detail = details.get(0);
                effectDate = detail.getDate("effectivedate");
            } else {
                effectDate = bizDataEntry.getDate("effectivedate");
            }
            if (effectDate == null) {
                continue;
            }
            effectDate = SWCDateTimeUtils.truncateDate(effectDate);
            if ("2".equals(billType)) {
                Map<String, Date> expiryDateMap = (Map<String, Date>) queryMap.get(
                        "BizDataUpdateCODFilter_expirydate");
                effectDate = expiryDateMap.get(bizDataCode);
            } else if ("3".equals(billType)) {
                Map<String, Date> uedExpiryDateMap = (Map<String, Date>) queryMap.get(
                        "UEDDataCODFilter_expirydate");
                effectDate = uedExpiryDateMap.get(bizDataCode);
            }
            if (effectDate == null) {
                logger.info(
                        "BizDataHelper.getMoneyPeriodFormBizItemGroup effectDate is null");
                continue;
            }
            getCalPeriodInfo(calPeriods, calPeriodsToBeReturned, effectDate, bizDataCode);
        }
        return calPeriodsToBeReturned;
    }

    /**
     * Loads the period entries of the group's calperiodtype. It returns null, not an empty
     * collection, when the map, group or period type is missing or not found; callers test the
     * result with isEmpty.
     */
    public static DynamicObjectCollection getCalPeriods(Map<String, Object> queryMap) {
        if (queryMap == null || queryMap.get("bizitemgroup") == null) {
            return null;
        }
        DynamicObject bizItemGroup = (DynamicObject) queryMap.get("bizitemgroup");
        DynamicObject calPeriodObj = bizItemGroup.getDynamicObject(KEY_CALPERIOD_TYPE);
        if (calPeriodObj == null) {
            return null;
        }
        DynamicObject calPeriodType = HPDIDataServiceHelper.HSBS_CALPERIODTYPE_HELPER.queryOne(
                "entryentity.startdate,entryentity.enddate,entryentity.periodnumber,entryentity.periodname",
                calPeriodObj.getPkValue());
        if (calPeriodType == null) {
            return null;
        }
        return calPeriodType.getDynamicObjectCollection("entryentity");
    }

    /**
     * Adds the period whose truncated start and end dates enclose effectDate, bounds included, so
     * a date equal to a period's end date matches that period. Periods missing either date are
     * skipped. If several periods match, the last one overwrites the earlier ones in the map.
     */
    public static void getCalPeriodInfo(DynamicObjectCollection calPeriods,
            Map<String, Map<String, Object>> calPeriodsToBeReturned,
            Date effectDate, String bizDataCode) {
        for (DynamicObject calPeriod : calPeriods) {
            Date startDate = calPeriod.getDate("startdate");
            Date endDate = calPeriod.getDate("enddate");
            if (startDate == null || endDate == null) {
                continue;
            }
            startDate = SWCDateTimeUtils.truncateDate(startDate);
            endDate = SWCDateTimeUtils.truncateDate(endDate);
            if (effectDate.before(startDate) || effectDate.after(endDate)) {
                continue;
            }
            Map<String, Object> calPeriodToBeReturned = new HashMap<>(7);
            calPeriodToBeReturned.put("startdate", startDate);
            calPeriodToBeReturned.put("enddate", endDate);
            calPeriodToBeReturned.put("periodnumber", calPeriod.getString("periodnumber"));
            calPeriodToBeReturned.put("periodname", calPeriod.getString("periodname"));
            calPeriodsToBeReturned.put(bizDataCode, calPeriodToBeReturned);
            logger.info(MessageFormat.format("periodStartDate is {0} periodEndDate is {1} periodNumber is {2}",
                    startDate, endDate, calPeriod.getString("periodnumber")));
        }
    }

    /**
     * Rejects biz data by code. Each parameter map may carry bizdatacode, userid and errormsg.
     * Matching rows in both the biz data and record tables get status "6", and their errormsg
     * becomes "<user name>:<message>" when a user is given. map receives success true only after
     * both updates; an empty list or no codes leaves it untouched.
     */
    public static void rejectBizData(Map<String, Object> map, List<Map<String, Object>> parameterList) {
        if (CollectionUtils.isEmpty(parameterList)) {
            return;
        }
        List<String> bizDataCodeList = new ArrayList<>();
        parameterList.stream()
                .forEach(obj -> {
                    if (obj.get("bizdatacode") != null) {
                        bizDataCodeList.add((String) obj.get("bizdatacode"));
                    }
                });
        if (CollectionUtils.isEmpty(bizDataCodeList)) {
            return;
        }
        List<Long> userIdList = new ArrayList<>();
        parameterList.stream()
                .forEach(obj -> {
                    if (obj.get("userid") != null) {
                        userIdList.add(Long.valueOf(obj.get("userid")
                                .toString()));
                    }
                });
        Map<String, String> userNameMap = getUserNameById(userIdList);
        // A later parameter with the same code replaces the earlier one.
        Map<String, Map<String, Object>> parameterListMap = parameterList.stream()
                .collect(Collectors.toMap(
                        param -> (String) param.get("bizdatacode"), param -> param, (k1, k2) -> k2));
        rejectDealBizData(bizDataCodeList, parameterListMap, userNameMap);
        rejectDealBizDataRecord(bizDataCodeList, parameterListMap, userNameMap);
        map.put("success", true);
        map.put("errormsg", "");
    }

    /**
     * Every row matched by code gets status "6"; errormsg changes only when its parameter has a
     * userid.
     */
    private static void rejectDealBizData(List<String> bizDataCodeList,
            Map<String, Map<String, Object>> parameterListMap,
            Map<String, String> userNameMap) {
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode,bizdatastatus,errormsg",
                new QFilter[]{new QFilter("bizdatacode", "in", bizDataCodeList)});
        for (DynamicObject bizData : bizDatas) {
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String, Object> parameterMap = parameterListMap.get(bizDataCode);
            if (parameterMap == null) {
                continue;
            }
            bizData.set("bizdatastatus", "6");
            StringBuilder errorSb = new StringBuilder();
            if (parameterMap.get("userid") != null) {
                // The user name is looked up by the id's string form, matching the keys built by
                // getUserNameById.
                errorSb.append(userNameMap.get(parameterMap.get("userid")
                        .toString()));
                errorSb.append(':');
                errorSb.append((String) parameterMap.get("errormsg"));
                bizData.set("errormsg", new LocaleString(errorSb.toString()));
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDatas);
    }

    /**
     * Mirrors rejectDealBizData on the record entity, so a rejected code is updated in both
     * tables.
     */
    private static void rejectDealBizDataRecord(List<String> bizDataCodeList,
            Map<String, Map<String, Object>> parameterListMap,
            Map<String, String> userNameMap) {
        DynamicObject[] bizDataRecords = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
                "bizdatacode,bizdatastatus,errormsg",
                new QFilter[]{new QFilter("bizdatacode", "in", bizDataCodeList)});
        for (DynamicObject bizData : bizDataRecords) {
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String, Object> parameterMap = parameterListMap.get(bizDataCode);
            if (parameterMap == null) {
                continue;
            }
            bizData.set("bizdatastatus", "6");
            StringBuilder errorSb = new StringBuilder();
            if (parameterMap.get("userid") != null) {
                errorSb.append(userNameMap.get(parameterMap.get("userid")
                        .toString()));
                errorSb.append(':');
                errorSb.append((String) parameterMap.get("errormsg"));
                bizData.set("errormsg", new LocaleString(errorSb.toString()));
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.update(bizDataRecords);
    }

    /**
     * Maps each user id, as a string, to the user's name. String keys let callers look up ids
     * taken from loosely typed parameter maps. Duplicate ids keep the last name.
     */
    public static Map<String, String> getUserNameById(List<Long> userIdList) {
        SWCDataServiceHelper helper = HPDIDataServiceHelper.BOS_USER_HELPER;
        QFilter[] filters = {new QFilter("id", "in", userIdList)};
        DynamicObject[] users = helper.query("name", filters);
        Map<String, String> userNameMap = new HashMap<>(16);
        if (users != null) {
            userNameMap = Arrays.asList(users)
                    .stream()
                    .collect(Collectors.toMap(user -> user.getString("id"), user -> user.getString("name"),
                            (k1, k2) -> k2));
        }
        return userNameMap;
    }

    /**
     * Returns a new DynamicObject() rather than null when the lookup fails or returns no data, so
     * callers must check its content. The reply's success value must be present, because it is
     * unboxed.
     */
    public static DynamicObject getBizDataRuleByVersion(Long ruleId, Long versionId) {
        DynamicObject result = new DynamicObject();
        Map<String, Object> map = HPDIServiceUtils.getBizDataRuleObj(initRuleFilter(ruleId, versionId));
        if (SWCObjectUtils.isEmpty(map) || !(Boolean) map.get("success")
                || map.get("data") == null) {
            return result;
        }
        result = (DynamicObject) map.get("data");
        LOGGER.info(String.valueOf(result.getLong("id")));
        return result;
    }

    /**
     * Filter for a rule version; without a rule id the current default rule is used.
     */
    public static QFilter initRuleFilter(Long ruleId, Long versionId) {
        if (ruleId == null || ruleId == 0L) {
            return new QFilter("default", "=", Boolean.TRUE)
                    .and(new QFilter("iscurrentversion", "=", "1"));
        }
        // With a rule id but no version id, every version of that rule (by boid) matches. With
        // both ids, only the version whose id is versionId matches.
        QFilter result = new QFilter("boid", "=", ruleId);
        if (versionId == null || versionId == 0L) {
            return result;
        }
        result.and(new QFilter("id", "=", versionId));
        return result;
    }

    /**
     * Stores the string from getRuleVersionByBizItemGroup in the bill's bizdataruleversion field;
     * the form's model must hold the bill.
     */
    public static void setRuleVersionCaseSaveBizItemGroup(IFormView formView) {
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        bizDataBill.set("bizdataruleversion",
                getRuleVersionByBizItemGroup(formView));
    }

    /**
     * Builds "ruleId-versionId" from the current version of the group's rule, found by rule
     * number: boid 101 with sourcevid 205 gives "101-205". Without a bill, group, rule number or
     * current rule version it returns "0-0".
     */
    public static String getRuleVersionByBizItemGroup(IFormView formView) {
        Long ruleId = 0L;
        Long versionId = 0L;
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        LOGGER.info("getRuleVersionByBizItemGroup-begin");
        if (bizDataBill != null) {
            LOGGER.info("bizDataBill-is-not-null");
            DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
            if (bizItemGroup != null) {
                String ruleNumber = bizItemGroup.getString("bizdataobjrule.number");
                LOGGER.info(MessageFormat.format("rulenumber is {0}", ruleNumber));
                if (ruleNumber != null && !"".equals(ruleNumber)) {
                    DynamicObject ruleObj = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(
                            "sourcevid,boid",
                            new QFilter[]{new QFilter("number", "=", ruleNumber).and(
                                    new QFilter("iscurrentversion", "=", "1"))});
                    LOGGER.info("ruleObj-is-not-null");
                    if (ruleObj != null) {
                        versionId = ruleObj.getLong("sourcevid");
                        LOGGER.info(MessageFormat.format("versionId is {0}", versionId));
                        ruleId = ruleObj.getLong("boid");
                        LOGGER.info(MessageFormat.format("ruleId is {0}", ruleId));
                    }
                }
            }
        }
        StringBuilder ruleVersion = new StringBuilder();
        ruleVersion.append(ruleId);
        ruleVersion.append('-');
        ruleVersion.append(versionId);
        return ruleVersion.toString();
    }

    /**
     * Asks the usage-period service for each biz data code's period, drops codes answered with -1
     * and loads the remaining periods. They are returned under "periodResult" as code to period
     * object. An unsuccessful or empty reply returns a map without that key, and any service
     * exception becomes a KDBizException.
     */
    public static Map<String, Object> getSalaryPeriod(List<Map<String, Object>> bizDataCodeList) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(1);

        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("opsystem", "hpdi");
        paramMap.put("data", bizDataCodeList);
        Map<String, Object> queryUsagePeriodMap;
        try {
            queryUsagePeriodMap = HPDIServiceUtils.queryUsagePeriod(paramMap);
        } catch (Throwable throwable) {
            LOGGER.error("BizDataHelper-getSalaryPeriod:queryUsagePeriod exception");
            throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
        }
        // A reply counts only when it is non-empty and its success flag is true; the flag must be
        // present because it is unboxed.
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(queryUsagePeriodMap) && (boolean) queryUsagePeriodMap.get(
                "success")) {
            List<Map<String, Object>> result = (List<Map<String, Object>>) queryUsagePeriodMap.get("result");
            List<Object> notFoundResult = new ArrayList<>(1);
            // -1 marks a biz data code without a usage period
            result = result.stream()
                    .filter(map -> {
                        Object usagePeriod = map.get("usageperiod");
                        if (usagePeriod instanceof Integer && (int) usagePeriod == -1) {
                            notFoundResult.add(map.get("bizdatacode"));
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            if (SWCListUtils.isEmpty(result)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod:queryUsagePeriodResult is empty");
                return resultMap;
            }
            // Only non-null periods are mapped; a code that appears twice keeps its last period.
            Map<Object, Object> periodAndCodeMap = new HashMap<>(16);
            for (Map<String, Object> map : result) {
                Object period = map.get("usageperiod");
                if (null != period) {
                    periodAndCodeMap.put(map.get("bizdatacode"), period);
                }
            }
            // Period values must be Long, because the lookup below casts them to Long and
            // periodMap is keyed by Long ids.
            List<Long> usagePeriodIds = (List) result.stream()
                    .filter(item -> item.get("usageperiod") != null)
                    .map(map -> map.get("usageperiod"))
                    .collect(Collectors.toList());
            if (SWCListUtils.isEmpty(usagePeriodIds)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod:usagePeriodIds is empty");
                return resultMap;
            }
            LOGGER.info(MessageFormat.format("BizDataHelper-getSalaryPeriod:usagePeriodIds={0}",
                    usagePeriodIds.toString()));
            DynamicObject[] periods;
            try {
                periods = HPDIServiceUtils.queryPeriodData(usagePeriodIds);
            } catch (Throwable throwable) {
                LOGGER.error(MessageFormat.format("BizDataHelper-getSalaryPeriod:queryPeriodData exception:{0}",
                        throwable));
                throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
            }
            if (SWCArrayUtils.isEmpty(periods)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod:queryPeriodData is empty");
            } else {
                List<Long> idList = new ArrayList<>(periods.length);
                Arrays.stream(periods)
                        .forEach(item -> idList.add(item.getLong("id")));
                LOGGER.info(MessageFormat.format("BizDataHelper-getSalaryPeriod:queryPeriodData ids is {0}", idList));
            }
            // Duplicate period ids keep the first object.
            Map<Long, DynamicObject> periodMap = Arrays.stream(periods)
                    .collect(Collectors.toMap(period -> period.getLong("id"), Function.identity(), (
                            oldValue, newValue) -> oldValue));

            Map<String, DynamicObject> bizDataCodePeriodMap = new HashMap<>(16);
            for (Map.Entry<Object, Object> periodAndCode : periodAndCodeMap.entrySet()) {
                Long usageperiod = (Long) periodAndCode.getValue();
                DynamicObject period = periodMap.get(usageperiod);
                if (null != period) {
                    bizDataCodePeriodMap.put(String.valueOf(periodAndCode.getKey()), period);
                }
            }
            resultMap.put("periodResult", bizDataCodePeriodMap);
        }
        return resultMap;
    }

    /**
     * Groups the person's non-cycle biz data for the given items, and for the period when one is
     * given, by item id. The returned lists are new and belong to the caller.
     */
    public static Map<Long, List<DynamicObject>> getSubmittedDataMap(List<Long> filterItemList,
            DynamicObject calPeriod, Long empPosorgRelId) {
        DynamicObjectCollection bizDataColl = getBizData(filterItemList, calPeriod, empPosorgRelId);
        Map<Long, List<DynamicObject>> itemAndBizDataMap = new HashMap<>(16);

        Boolean cycle;
        Long bizItemId;
        List<DynamicObject> bizDataList;
        for (DynamicObject bizDataObj : bizDataColl) {
            cycle = bizDataObj.getBoolean("bizitem.cycle");
            bizItemId = bizDataObj.getLong("bizitem.id");
            if (!cycle) {
                bizDataList = itemAndBizDataMap.getOrDefault(bizItemId, new ArrayList<>());
                bizDataList.add(bizDataObj);
                itemAndBizDataMap.put(bizItemId, bizDataList);
            }
        }
        return itemAndBizDataMap;
    }

    /**
     * Adds to itemAndBizDataMap, keyed by item id, the person's entries for these items from open
     * bills that are not yet submitted. For the bill being edited, unless the form is the
     * new-entry form, rows deleted in the page are left out and rows edited in the page are
     * replaced by their cached version, so the counts reflect the unsaved state.
     */
    public static void getUnSubmittedDataMap(List<Long> filterItemList, DynamicObject calPeriod, Long empPosorgRelId,
            Map<Long,
                    List<DynamicObject>> itemAndBizDataMap, Long currentDataEntityId, IFormView formView) {

        Map<String, List<DynamicObject>> billMap = getUnSubmitBizData(filterItemList, calPeriod, empPosorgRelId,
                currentDataEntityId);
        Boolean cycle;
        Long bizItemId;
        List<DynamicObject> bizDataList = null;

        boolean isAddEntryShowForm = HPDI_BIZDATABILL_NEWENTRY.equals(
                formView.getFormShowParameter().getFormId());

        Set<Long> deleteEntryIds = new HashSet<>(10);

        if (!isAddEntryShowForm) {
            // The cached value is a comma-separated id list, and each part must parse as a long.
            String deleteEntryIdsStr = formView.getPageCache().get(KEY_DELETEENTRYIDS);
            if (null != deleteEntryIdsStr) {
                String[] deleteEntryIdStrArray = deleteEntryIdsStr.split(",");
                for (String entryId : deleteEntryIdStrArray) {
                    deleteEntryIds.add(Long.valueOf(entryId));
                }
            }
        }

        // cache holding the rows edited in the current bill
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,
                "hpdi_bizdatabill_entry_changed_%s", currentDataEntityId));

        // Edited row ids are listed under "changed_entry_id_collection", and each edited row is
        // stored under its own id as a compressed Base64 string.
        Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection",
                HashSet.class);

        for (Map.Entry<String, List<DynamicObject>> entry : billMap.entrySet()) {
            for (DynamicObject dy : entry.getValue()) {
                cycle = dy.getBoolean("entryentity.bizitem.cycle");
                bizItemId = dy.getLong("entryentity.bizitem.id");
                if (!cycle) {
                    DynamicObject obj = dy;
                    // currentDataEntityId must not be null, because equals is called on it.
                    boolean isCurrentBillEntry = currentDataEntityId.equals(
                            dy.getLong("bizdatabillid"));
                    if (!isAddEntryShowForm && isCurrentBillEntry) {
                        // rows deleted in the open bill are not counted
                        if (deleteEntryIds.contains(dy.getLong("id"))) {
                            continue;
                        }

                        // edited rows are taken from the cache instead of the database
                        boolean isChangedRow = org.apache.commons.collections.CollectionUtils.isNotEmpty(changedEntryIds)
                                && changedEntryIds.contains(dy.getLong("id"));
                        if (isChangedRow) {
                            obj = DynamicObjectCompressUtil.decompressFromBase64(
                                    appCache.get(String.valueOf(dy.getLong("id")),
                                            String.class));
                            // The item id is taken from the cached row, so an entry moved to
                            // another item in the page is counted under its new item.
                            bizItemId = obj.getLong("bizitem.id");
                        }
                    }

                    bizDataList = itemAndBizDataMap.getOrDefault(bizItemId, new ArrayList<>());
                    bizDataList.add(obj);
                    itemAndBizDataMap.put(bizItemId, bizDataList);
                }
            }
        }
    }

    /**
     * Single-person overload of getBizData.
     */
    public static DynamicObjectCollection getBizData(List<Long> filterItemList, DynamicObject calPeriod,
            Long empPosorgRelId) {
        List<Long> empPosorgRelIds = new ArrayList<>(1);
        empPosorgRelIds.add(empPosorgRelId);
        return getBizData(filterItemList, calPeriod, empPosorgRelIds);
    }

    /**
     * Queries the biz data of the given items and persons, excluding statuses "5", "6" and "8" and
     * cycle items, optionally limited to one period, newest effective date first.
     */
    public static DynamicObjectCollection getBizData(List<Long> filterItemList, DynamicObject calPeriod,
            Collection<Long> empPosorgRelIds) {
        QFilter filter = new QFilter("bizitem", "in", filterItemList);
        filter.and("empposorgrel", "in", empPosorgRelIds);

        filter.and("bizdatastatus", "not in", new String[]{"5", "6", "8"});
        filter.and("bizitem.cycle", "=", '0');
        if (!SWCObjectUtils.isEmpty(calPeriod)) {
            filter.and("calperiod", "=", calPeriod.getLong("id"));
        }

        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        return helper.queryOriginalCollection(
                "id, bizitem, bizitem.cycle, bizitem.id, empposorgrel.id, calperiod.id, bizdatacode, effectivedate, applyno, empposorgrel.employee.name",
                new QFilter[]{filter}, "effectivedate desc");
    }

    /**
     * Uses the same fields and order as getBizData, with a filter built by the caller.
     */
    public static DynamicObjectCollection getBizData(QFilter filter) {
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        String selectFields = "id, bizitem, bizitem.cycle, bizitem.id, empposorgrel.id, calperiod.id, bizdatacode, effectivedate";
        return helper.queryOriginalCollection(
                selectFields,
                new QFilter[]{filter}, "effectivedate desc");
    }

    /**
     * Finds the person's non-cycle entries for the items, groups them by bill, and keeps bills
     * whose billstatus is not "C", "E" or "F" and whose period matches when one is given. Returns
     * bill number to that bill's entries; bills with no matching entries never appear.
     */
    public static Map<String, List<DynamicObject>> getUnSubmitBizData(List<Long> filterItemList,
            DynamicObject calPeriod, Long empPosorgRelId, Long currentDataEntityId) {
        QFilter entFilter = new QFilter("empposorgrel", "=", empPosorgRelId);
        entFilter.and("entryentity.bizitem", "in", filterItemList);
        entFilter.and("entryentity.bizitem.cycle", "=", '0');
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        DynamicObjectCollection entCollection = entHelper.queryOriginalCollection(
                "id, bizdatabillid, bizdatacode, entryentity.bizitem, entryentity.bizitem.cycle, "
                        + "entryentity.bizitem.id, entryentity.effectivedate", entFilter.toArray());
        Map<Long, List<DynamicObject>> entMap = entCollection.stream()
                .collect(Collectors.groupingBy(ent -> ent.getLong("bizdatabillid")));
        QFilter billFilter = new QFilter("id", "in", entMap.keySet());
        billFilter.and("billstatus", "not in",
                new String[]{"C", "E", "F"});
        if (!SWCObjectUtils.isEmpty(calPeriod)) {
            billFilter.and("calperiod", "=", calPeriod.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        DynamicObjectCollection billCollection = helper.queryOriginalCollection("billno, id",
                new QFilter[]{billFilter});
        Map<String, List<DynamicObject>> map = new HashMap<>(entMap.size());
        billCollection.forEach(bill -> map.put(bill.getString("billno"),
                entMap.get(bill.getLong("id"))));
        return map;

    }

    /**
     * Groups the current bill's rows by position relation id and item id. Rows without an item are
     * skipped, and every row needs an empposorgrel.
     */
    public static Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(
            DynamicObjectCollection entryEntities) {
        List<DynamicObject> bizItemList = null;
        // rows keyed by employee position relation and biz item
        HashBasedTable<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        Long bizItemId;
        Long empPosorgRelId;
        for (DynamicObject obj : entryEntities) {
            bizItemId = obj.getLong("bizitem.id");
            empPosorgRelId = obj.getDynamicObject("empposorgrel")
                    .getLong("id");
            if (SWCObjectUtils.isEmpty(bizItemId) || bizItemId == 0) {
                continue;
            }
            bizItemList = table.get(empPosorgRelId, bizItemId);
            if (bizItemList == null) {
                bizItemList = new ArrayList<>();
            }
            bizItemList.add(obj);
            table.put(empPosorgRelId, bizItemId, bizItemList);
        }
        return table;
    }

    /**
     * Returns the items whose existing and current entries have reached the maximum input count.
     */
    public static List<Long> getNeedRemoveItemIdList(DynamicObjectCollection bizItemColl,
            Map<Long, Integer> bizDataMaxInputTimeMap, Map<Long, List<DynamicObject>> itemAndBizDataMap,
            Table<Long, Long, List<DynamicObject>> currentDataEntityItemTable, Long empPosorgRelId) {
        List<Long> needRemoveItemIdList = new ArrayList<>(10);
        for (DynamicObject bizItemEntry : bizItemColl) {
            Long bizItemId = bizItemEntry.getLong("bizitem.id");
            // Every item in bizItemColl needs an entry in bizDataMaxInputTimeMap, because a
            // missing value throws when it is unboxed.
            int maxInputTime = bizDataMaxInputTimeMap.get(bizItemId);
            // When the item already has a list, the current rows are added into that same list, so
            // the caller's itemAndBizDataMap is changed.
            List<DynamicObject> bizData = itemAndBizDataMap.getOrDefault(bizItemId, new ArrayList<>());
            List<DynamicObject> currentList = currentDataEntityItemTable.get(empPosorgRelId, bizItemId);
            if (!SWCObjectUtils.isEmpty(currentList)) {
                bizData.addAll(currentList);
            }
            // Example: a maximum of 3 with 2 stored rows and 1 current row gives 3, which reaches
            // the limit, so the item is returned for removal. An item with no rows at all is
            // always kept.
            if (bizData.size() == 0 || bizData.size() < maxInputTime) {
                continue;
            }
            needRemoveItemIdList.add(bizItemId);
        }
        return needRemoveItemIdList;
    }

    /**
     * True only when success reads "true" and the first result entry has status "1"; later entries
     * are not checked. resp must contain a success value.
     */
    public static boolean isSuccessFromApi(Map<String, Object> resp) {
        boolean result = false;
        if (resp != null && "true".equals(resp.get("success")
                .toString())) {
            List<Map<String, Object>> resultDelList = (List<Map<String, Object>>) resp.get("result");
            if (!CollectionUtils.isEmpty(resultDelList) && SWCStringUtils.equals(
                    (String) resultDelList.get(0)
                            .get("status"),
                    "1")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Appends the header and entry field keys a bill query needs, then any extension entry fields;
     * the list must be mutable.
     */
    public static void addFieldKeys(List<String> fieldKeys) {
        // bill header fields
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        fieldKeys.add("adminorg");
        fieldKeys.add("auditdate");
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("datastatus");
        fieldKeys.add("bizdatafailcount");
        fieldKeys.add("billtype");
        fieldKeys.add("handletype");
        fieldKeys.add("calperiod");
        fieldKeys.add("bizdatacount");
        fieldKeys.add("transsalarystatus");
        fieldKeys.add("ischange");
        fieldKeys.add("mulbizitem");
        fieldKeys.add("creator.id");
        fieldKeys.add("bizitemgroup.createorg");

        // entry fields
        fieldKeys.add("entryentity.bizitem");
        fieldKeys.add("entryentity.empposorgrel");
        fieldKeys.add("entryentity.bizdate");
        fieldKeys.add("entryentity.payrollgrp");
        fieldKeys.add("entryentity.effectivedate");
        fieldKeys.add("entryentity.expirydate");
        fieldKeys.add("entryentity.currency");
        fieldKeys.add("entryentity.value");
        fieldKeys.add("entryentity.remark");
        fieldKeys.add("entryentity.dataapprovestatus");
        fieldKeys.add("entryentity.approvedesc");
        fieldKeys.add("entryentity.bizdatastatus");
        fieldKeys.add("entryentity.errormsg");
        fieldKeys.add("entryentity.submiterror");
        fieldKeys.add("entryentity.bizdatacode");
        fieldKeys.add("entryentity.calfrequency");
        fieldKeys.add("entryentity.enttranssalarystatus");
        AfterAddFieldContainerEventArgs event = new AfterAddFieldContainerEventArgs();
        // Extension field names get the "entryentity." prefix, so they are read as entry fields.
        Map<String, String> extRelationMap = invokeAfterAddFieldContainer(event);
        if (extRelationMap != null) {
            for (String prop : extRelationMap.keySet()) {
                fieldKeys.add("entryentity." + prop);
            }
        }
    }

    /**
     * Lets a registered IBizDataBillAddEntryFieldExtPlugin fill the event through the HR plugin
     * proxy, with BizDataBillAddEntryFieldExtPlugin as the default. Returns the field relation map
     * from the event; only its keys are used.
     */
    private static Map<String, String> invokeAfterAddFieldContainer(AfterAddFieldContainerEventArgs args) {
        IBizDataBillAddEntryFieldExtPlugin extService = new BizDataBillAddEntryFieldExtPlugin();
        HRPluginProxy<IBizDataBillAddEntryFieldExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                IBizDataBillAddEntryFieldExtPlugin.class,
                "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillAddEntryFieldExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.afterAddFieldContainer(args);
            return null;
        });
        return args.getFieldRelationMap();
    }

    /**
     * Recounts the bill's rows, writes the counts to the bill header and returns them.
     */
    public static Map<String, Integer> refreshBillDataCount(Long bizDataBillId) {
        Map<String, Integer> countMap = getBillDataCount(bizDataBillId);
        updateOverviewData(bizDataBillId, countMap);
        return countMap;
    }

    /**
     * Counts the bill's entry rows, distinct persons and distinct items under a sharding hint on
     * the bill id. The map keys match the header fields that updateOverviewData writes.
     */
    public static Map<String, Integer> getBillDataCount(Long bizDataBillId) {
        Map<String, Integer> countMap = new HashMap<>(5);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdatabillent",
                new HintCondition[]{new HintCondition("fid", FilterType.eq, bizDataBillId)})) {
            QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
            int entryNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count(
                    "hpdi_bizdatabillent", new QFilter[]{qFilter});
            int empposNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count(
                    "hpdi_bizdatabillent", "empposorgrel", new QFilter[]{qFilter},
                    WithDistinctable.get());
            int itemNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count(
                    "hpdi_bizdatabillent", "entryentity.bizitem", new QFilter[]{qFilter},
                    WithDistinctable.get());

            countMap.put("bizdatacount", entryNum);
            countMap.put("personcount", empposNum);
            countMap.put("bizitemcount", itemNum);
        }
        return countMap;
    }

    /**
     * A bill that is not found is skipped without error.
     */
    private static void updateOverviewData(Long bizdatabillid, Map<String, Integer> countMap) {
        DynamicObject obj = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(
                "bizdatacount,bizitemcount,personcount",
                new QFilter[]{new QFilter("id", "=", bizdatabillid)});
        if (!SWCObjectUtils.isEmpty(obj)) {
            obj.set("personcount", countMap.get("personcount"));
            obj.set("bizitemcount", countMap.get("bizitemcount"));
            obj.set("bizdatacount", countMap.get("bizdatacount"));
            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.updateOne(obj);
        }

    }

    /**
     * Fields that belong to a detail row. packageBizData skips them when copying the entry, so
     * each biz data row takes them from its own detail.
     */
    private static Set<String> getBillEntDetailSet() {
        Set<String> detailFields = new HashSet<>();
        detailFields.add("bizitem");
        detailFields.add("value");
        detailFields.add("effectivedate");
        detailFields.add("expirydate");
        return detailFields;
    }

    /**
     * Formats the time left until endTime as days, hours, minutes and seconds. A null end gives an
     * empty string, and an end at or before nowDate gives all zeros.
     */
    public static String getCountDownByTime(Date endTime, Date nowDate) {
        StringBuilder result = new StringBuilder();
        if (SWCObjectUtils.isEmpty(endTime)) {
            return result.toString();
        }
        // Integer division drops the milliseconds.
        long remainingSeconds = (endTime.getTime() - nowDate.getTime()) / 1000;
        Map<String, Long> countDownMap = getCountDownMap(remainingSeconds);
        result.append(ResManager.loadKDString("{0}\u5929{1}\u5c0f\u65f6{2}\u5206{3}\u79d2", "BizDataBillEdit_10", "swc-hpdi-business",
                countDownMap.get("day"), countDownMap.get("hour"), countDownMap.get("minute"),
                countDownMap.get("second")));
        return result.toString();
    }

    /**
     * Example: 93784 seconds give 1563 minutes 4 seconds, then 26 hours 3 minutes, then 1 day 2
     * hours. Totals at or below 0 give zeros.
     */
    private static Map<String, Long> getCountDownMap(long totalSeconds) {
        Map<String, Long> result = Maps.newHashMapWithExpectedSize(4);
        long second = 0;
        long minute = 0;
        long hour = 0;
        long day = 0;
        if (totalSeconds > 0) {
            second = totalSeconds;
            if (second >= 60) {
                minute = second / 60;
                second = second % 60;
                if (minute >= 60) {
                    hour = minute / 60;
                    minute = minute % 60;
                    if (hour >= 24) {
                        day = hour / 24;
                        hour = hour % 24;
                    }
                }
            }
        }
        result.put("second", second);
        result.put("minute", minute);
        result.put("hour", hour);
        result.put("day", day);
        return result;
    }

    /**
     * True when the group has at least one item with status "C", enable "1" and cycle "1". A
     * missing group, an id of 0 or no items give false.
     */
    public static boolean isContainLoopItem(long id) {
        DynamicObject bizItemGroupInfo = BizDataHelper.getBizItemGroupDetail(id);
        if (bizItemGroupInfo == null || bizItemGroupInfo.getLong("id") == 0) {
            logger.info("BizDataBillEdit.isContainLoopItem:query hsbs_bizitemgroup is empty");
            return false;
        }
        DynamicObjectCollection bizItems = bizItemGroupInfo.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(bizItems)) {
            return false;
        }
        return bizItems.stream()
                .anyMatch(item -> {
                    String status = item.getString("bizitem.status");
                    String enable = item.getString("bizitem.enable");
                    String cycle = item.getString("bizitem.cycle");
                    return SWCStringUtils.equals(status, "C") && SWCStringUtils.equals(
                            enable, "1") && SWCStringUtils.equals(cycle, "1");
                });
    }

    /**
     * An id of 0 returns null without a service call; otherwise the first group returned is used.
     */
    private static DynamicObject getBizItemGroupDetail(long bizItemGroupId) {
        if (bizItemGroupId == 0) {
            return null;
        }

        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGroupId);
        DynamicObject[] itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        if (itemGroupList == null || itemGroupList.length < 1) {
            return null;
        }
        return itemGroupList[0];
    }

    /**
     * Multi-person variant that returns a flat list. Entries whose code is in bizDataCodes are
     * dropped first. An entry is then kept only if its bill is open (not "C", "E" or "F") and
     * matches the period when one is given. Returns "billNoMap" (bill id to bill) and
     * "bizDataColl".
     */
    public static Map<String, Object> getUnSubmitBizData(List<Long> filterItemList, DynamicObject calPeriod,
            Collection<Long> empPosorgRelIds, Collection<String> bizDataCodes) {
        QFilter entFilter = new QFilter("empposorgrel", "in", empPosorgRelIds);
        entFilter.and("entryentity.bizitem", "in", filterItemList);
        entFilter.and("entryentity.bizitem.cycle", "=", '0');
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        DynamicObjectCollection entCollection = entHelper.queryOriginalCollection(
                "id, bizdatabillid, bizdatacode, empposorgrel.id, empposorgrel.employee.name, entryentity.bizitem, entryentity.bizitem.cycle, "
                        + "entryentity.bizitem.id, entryentity.effectivedate", entFilter.toArray());
        List<DynamicObject> filterEntCol = entCollection.stream()
                .filter(ent -> !bizDataCodes.contains(ent.getString("bizdatacode")))
                .collect(Collectors.toList());

        Map<Long, List<DynamicObject>> entMap = filterEntCol.stream()
                .collect(Collectors.groupingBy(ent -> ent.getLong("bizdatabillid")));
        QFilter billFilter = new QFilter("id", "in", entMap.keySet());
        billFilter.and("billstatus", "not in",
                new String[]{"C", "E", "F"});
        if (!SWCObjectUtils.isEmpty(calPeriod)) {
            billFilter.and("calperiod", "=", calPeriod.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        DynamicObjectCollection billCollection = helper.queryOriginalCollection("billno, id",
                new QFilter[]{billFilter});
        Map<Long, DynamicObject> billNoMap = billCollection.stream()
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill,
                        (k1, k2) -> k1));
        List<DynamicObject> bizDataColl = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> entry : entMap.entrySet()) {
            if (!billNoMap.containsKey(entry.getKey())) {
                continue;
            }
            bizDataColl.addAll(entry.getValue());
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("billNoMap", billNoMap);
        result.put("bizDataColl", bizDataColl);

        return result;

    }

    /**
     * Maps result entries by bizdatacode, keeping the first for each code. Returns null, not an
     * empty map, when the reply is missing, unsuccessful or has no results.
     */
    public static Map<String, Map<String, Object>> getBizDataCodeResultMap(Map<String, Object> resp) {
        Map<String, Map<String, Object>> bizDataCodeResultMap = null;
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(resp) && "true".equals(resp.get("success")
                .toString())) {
            List<Map<String, Object>> resultDelList = (List<Map<String, Object>>) resp.get("result");
            if (CollectionUtils.isEmpty(resultDelList)) {
                return bizDataCodeResultMap;
            }
            bizDataCodeResultMap = resultDelList.stream()
                    .collect(Collectors.toMap(map -> (String) map.get("bizdatacode"), map -> map, (k1, k2) -> k1));
        }
        return bizDataCodeResultMap;
    }

    /**
     * Returns null when the user has permission on all orgs, meaning no restriction; otherwise a
     * base-data filter on hsbs_bizitemgroup for the permitted orgs.
     */
    public static QFilter getOrgFilterBizOrgPerm(String appId) {

        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId,
                "hpdi_bizdatabill", "47150e89000000ac");

        if (permOrgResult.hasAllOrgPerm()) {
            return null;
        }

        List<Long> allOrgList = permOrgResult.getHasPermOrgs();

        return SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
    }

    /**
     * Turns the org restriction into a filter on bizitemgroup ids. When no group is visible it
     * returns "1 != 1", which matches nothing, instead of an empty "in".
     */
    public static QFilter assembleOrgFilterByBizOrgPerm(String appId) {
        QFilter filter = getOrgFilterBizOrgPerm(appId);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        DynamicObject[] dys = helper.query("id", new QFilter[]{filter});

        if (SWCArrayUtils.isEmpty(dys)) {
            return new QFilter("1", "!=", 1);
        }

        List<Long> bizItemGroupIds = Arrays.stream(dys)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());

        return new QFilter("bizitemgroup", "in", bizItemGroupIds);
    }

    /**
     * True when the user has all-org permission or orgId is in the permitted list.
     */
    public static boolean hasOrgPermission(Long orgId, String appId) {

        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId,
                "hpdi_bizdatabill", "47150e89000000ac");

        if (permOrgResult.hasAllOrgPerm()) {
            return true;
        }

        List<Long> orgIDList = permOrgResult.getHasPermOrgs();

        return null != orgIDList && orgIDList.contains(orgId);
    }

    /**
     * Loads all fields of the rule that is default, enabled and current version; returns null when
     * there is none.
     */
    public static DynamicObject queryDefaultBizDataObjRule() {
        SWCDataServiceHelper bdroHelper = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER;
        QFilter filter = new QFilter("default", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        return bdroHelper.queryOne(
                SWCEntityServiceHelper.getSelectProperties("hsbs_bizdataobjrule"), filter.toArray());
    }

    /**
     * Narrows bizItemIds to the items visible for orgId under base-data control and, when such a
     * rule exists, the current user's data rule on the bizitem field of hpdi_bizdatabillent. Needs
     * a request context.
     */
    public static Set<Long> getBizItemIdsHasPerm(Long orgId, Set<Long> bizItemIds) {
        Set<Long> hasPermBizItemIds = new HashSet<>(bizItemIds.size());
        QFilter filter = new QFilter("id", "in", bizItemIds);
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId));

        QFilter bizitemFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get()
                        .getCurrUserId(), "0NXW1VOPH+QV", "hpdi_bizdatabillent",
                "bizitem", "47150e89000000ac");
        LOGGER.info("getDataRuleForBdProp.hpdi_bizdatabillent.bizitem getBizItemIdsHasPerm...{}", bizitemFilter);
        if (bizitemFilter != null) {
            filter.and(bizitemFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObject[] bizItemArr = helper.query("id", new QFilter[]{filter});
        for (DynamicObject bizItem : bizItemArr) {
            hasPermBizItemIds.add(bizItem.getLong("id"));
        }

        return hasPermBizItemIds;
    }

    /**
     * A null argument returns the other one; equal dates return date1.
     */
    public static Date getMaxDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }

        return date1.before(date2) ? date2 : date1;
    }

    /**
     * A null argument returns the other one; equal dates return date2.
     */
    public static Date getMinDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }

        return date1.before(date2) ? date1 : date2;
    }

    /**
     * Returns the ids of orgId's sub admin orgs, skipping null or zero ids. A null or zero org
     * gives a new mutable list, but no sub orgs gives Collections.emptyList(), which cannot be
     * added to.
     */
    public static List<Long> querySubOrgIdList(Long orgId) {
        List<Long> subOrgIds = new ArrayList<>(10);

        if (orgId == null || orgId == 0) {
            return subOrgIds;
        }

        List<Map<String, Object>> allSubAdminOrg = AdminOrgHelper.getAllSubAdminOrg(orgId);
        if (CollectionUtils.isEmpty(allSubAdminOrg)) {
            return Collections.emptyList();
        }
        for (Map<String, Object> subAdminOrg : allSubAdminOrg) {
            Long tempId = org.apache.commons.collections4.MapUtils.getLong(subAdminOrg, "orgId");

            if (tempId == null || tempId == 0) {
                continue;
            }

            subOrgIds.add(tempId);
        }

        return subOrgIds;
    }

    /**
     * The type is matched ignoring case and a new instance is returned on each call. Any other
     * type, including null, throws a KDBizException.
     */
    public static AbstractBizDataUpdateService getBizDataUpdateService(String type) {
        if ("HORIZONTAL".equalsIgnoreCase(type)) {
            return new HorizontalBizDataUpdateServiceImpl();
        } else if ("VERTICAL".equalsIgnoreCase(type)) {
            return new VerticalBizDataUpdateServiceImpl();
        } else {
            throw new KDBizException(type + " not supported yet");
        }

    }
}

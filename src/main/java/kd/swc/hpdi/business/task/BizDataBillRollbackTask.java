/*
 * Rolls back business data at status "9" in two passes: first the vertical rows of the bizdata
 * entity whose record id is 0, then the rows of the record entity. Each pass picks one bill at a
 * time by loading the lowest-id remaining row whose applyno is not yet in its processed set. It
 * runs that bill in id-ordered batches through BizDataRollBackHelper.doRollBackForNoCircle and
 * afterwards refreshes the bill's trans-salary status. Codes reported as failed, or every code of
 * a batch that threw, are reloaded and, if still at "9", given the error and set to "3". Apart
 * from constants no state is shared, and each pass keeps its own processed set.
 */
package kd.swc.hpdi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * 业务数据回滚执行任务
 *
 * <p>
 * 本任务专门处理发薪状态为"回滚中"的业务数据（包括纵表业务数据和横表业务数据记录），
 * 直接执行实际的回滚操作；回滚失败的数据写入错误信息并还原为"推送成功"。
 * </p>
 *
 * <p>
 * 处理逻辑：
 * <ul>
 * <li>纵表：查询所有发薪状态为"回滚中"的业务数据，按单据号逐单处理，单单据内分批次回滚</li>
 * <li>横表：查询所有发薪状态为"回滚中"的业务数据记录，按单据号逐单处理，根据业务项目数量动态调整批次大小</li>
 * </ul>
 * </p>
 */
public class BizDataBillRollbackTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BizDataBillRollbackTask.class);

    /**
     * 纵表业务数据的全部字段（从 hpdi_bizdata 实体动态读取）
     */
    private static final String ALL_COLS = SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata");

    /**
     * 横表业务数据记录的全部字段（从 hpdi_bizdatarecord 实体动态读取）
     */
    private static final String ALL_COLS_RECORD = SWCEntityServiceHelper.getSelectProperties("hpdi_bizdatarecord");

    /**
     * 单次批量处理数据量上限（纵表直接使用；横表按业务项目数量均分）
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Any exception out of either pass is logged and swallowed here, so the scheduler sees a
     * normal finish.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        LOGGER.info("BizDataBillRollbackTask start execution!");
        try {
            processRollingBackBizData();
        } catch (Exception e) {
            LOGGER.error("BizDataBillRollbackTask error:", e);
        }
        LOGGER.info("BizDataBillRollbackTask execute finish. Total spend time: {}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * 处理回滚中的业务数据（纵表与横表分别处理）
     */
    private static void processRollingBackBizData() {
        // 先处理纵表回滚中的业务数据
        LOGGER.info("BizDataBillRollbackTask: start processVertical");
        // Runs before the horizontal pass; an exception escaping the vertical pass skips the
        // horizontal pass for this run.
        processVerticalRollingBackBizData();
        // 再处理横表回滚中的业务数据
        LOGGER.info("BizDataBillRollbackTask: start processHorizontal");
        processHorizontalRollingBackBizData();
    }

    /**
     * 纵表「回滚中」业务数据处理
     */
    private static void processVerticalRollingBackBizData() {
        // 纵表条件：fbizdatarecordid=0
        QFilter rollingBackFilter = new QFilter("bizdatastatus", "=", "9");
        // Vertical rows are the bizdata rows not linked to a record, that is, with record id 0.
        QFilter verticalFilter = new QFilter("bizdatarecord.id", "=", 0L);
        // 逐单处理：每次查询剩余数据中首条的 applyno，处理完后将其加入已处理集合，循环直到没有剩余单据
        Set<String> processedBillNos = new HashSet<>(16);

        int totalBills = 0;
        // Each iteration adds one bill number to the exclusion set, so no bill is picked twice in
        // a run even if some of its rows are still at status 9 afterwards. The loop ends when no
        // status-9 vertical row outside the set remains. For rows id 5 (bill A), 7 (bill B) and 9
        // (bill A) it handles A, then B, then stops.
        while (true) {
            List<QFilter> filters = new ArrayList<>(Arrays.asList(rollingBackFilter, verticalFilter));
            if (!processedBillNos.isEmpty()) {
                filters.add(new QFilter("applyno", "not in", processedBillNos));
            }
            // Sorted by id ascending with a limit of 1, so only the applyno of the lowest-id
            // remaining row is read.
            DynamicObject[] oneArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load("applyno", filters.toArray(new QFilter[0]), "id ASC", 1);
            if (oneArr == null || oneArr.length == 0) {
                break;
            }
            String billNo = oneArr[0].getString("applyno");
            LOGGER.info("BizDataBillRollbackTask[vertical]: processing billNo={}", billNo);
            // 专门处理本次查询的单据数据
            processVerticalBillInBatches(billNo, rollingBackFilter);
            // 单单据处理完成后，统一刷新业务数据单据处理结果的发薪状态
            refreshBillTransStatus(billNo);
            // 处理完成后，加入已处理，这样就只会处理后续的单据数据
            processedBillNos.add(billNo);
            totalBills++;
        }
        LOGGER.info("BizDataBillRollbackTask[vertical]: total bills processed = {}", totalBills);
    }

    /**
     * 横表「回滚中」业务数据记录处理
     */
    private static void processHorizontalRollingBackBizData() {
        QFilter rollingBackFilter = new QFilter("bizdatastatus", "=", "9");
        // 逐单处理：每次查询剩余数据中首条的 applyno，处理完后将其加入已处理集合，循环直到没有剩余单据
        Set<String> processedBillNos = new HashSet<>();
        int totalBills = 0;
        while (true) {
            // 单据查询对象中排除已处理的单据号
            List<QFilter> filters = new ArrayList<>(Collections.singletonList(rollingBackFilter));
            if (!processedBillNos.isEmpty()) {
                filters.add(new QFilter("applyno", "not in", processedBillNos));
            }
            DynamicObject[] oneArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.load("applyno", filters.toArray(new QFilter[0]),
                "id ASC", 1);
            if (oneArr == null || oneArr.length == 0) {
                break;
            }
            String billNo = oneArr[0].getString("applyno");
            LOGGER.info("BizDataBillRollbackTask[horizontal]: processing billNo={}", billNo);
            // 每张单据按业务项目数量动态计算批次大小
            int recordBatchSize = resolveHorizontalRecordBatchSize(billNo);
            // 专门处理本次查询的单据数据
            processHorizontalBillInBatches(billNo, rollingBackFilter, recordBatchSize);
            // 单单据处理完成后，统一刷新业务数据单据处理结果的发薪状态
            refreshBillTransStatus(billNo);
            // 处理完成后，加入已处理，这样就只会处理后续的单据数据
            processedBillNos.add(billNo);
            totalBills++;
        }
        LOGGER.info("BizDataBillRollbackTask[horizontal]: total bills processed = {}", totalBills);
    }

    /**
     * 横表按单据动态解析分批大小
     * 
     * @param billNo
     *            单据号
     */
    private static int resolveHorizontalRecordBatchSize(String billNo) {
        // 单据查询条件
        QFilter billNoFilter = new QFilter("billno", "=", billNo);
        // The bill is matched by its billno against the applyno of the data rows; only the
        // mulbizitem collection is loaded.
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadOne("mulbizitem", new QFilter[] {billNoFilter});
        int bizItemCount = 1;
        if (bill != null) {
            // 获得单据的多业务项目
            DynamicObjectCollection mulBizItemColl = bill.getDynamicObjectCollection("mulbizitem");
            if (mulBizItemColl != null && mulBizItemColl.size() > 0) {
                bizItemCount = mulBizItemColl.size();
            }
        }
        // 按业务项目数量均分 BATCH_SIZE，至少为 1
        int recordBatchSize = Math.max(1, BATCH_SIZE / bizItemCount);
        LOGGER.info("BizDataBillRollbackTask[horizontal]: billNo={}, bizItemCount={}, recordBatchSize={}", billNo, bizItemCount,
            recordBatchSize);
        return recordBatchSize;
    }

    /**
     * 处理一张纵表单据，在单张单据内分批回滚
     * 
     * @param billNo
     *            单据号
     * @param rollingBackFilter
     *            回滚中业务数据
     */
    private static void processVerticalBillInBatches(String billNo, QFilter rollingBackFilter) {
        // Sets a sharding hint on t_hpdi_bizdata for fapplyno equal to this bill around all batch
        // loads below. Try-with-resources closes it once the bill is done, so the next bill and
        // the horizontal pass query without it.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdata",
            new HintCondition[] {new HintCondition("fapplyno", FilterType.eq, billNo)})) {
            // 单据查询条件
            QFilter billNoFilter = new QFilter("applyno", "=", billNo);
            // 纵表查询条件：fbizdatarecordid=0
            QFilter verticalFilter = new QFilter("bizdatarecord.id", "=", 0L);
            QFilter[] batchFilters = new QFilter[] {rollingBackFilter, billNoFilter, verticalFilter};
            int batchIndex = 0;
            // 使用固定批量，每次从 applyno 对应分表中取前 BATCH_SIZE 条
            DynamicObject[] batchArr;
            // Every iteration loads the first BATCH_SIZE status-9 rows of the bill starting again
            // from the lowest id, so it advances only because rows of the previous batch no longer
            // have status 9. With 1200 rows it loads 500, 500 and 200 and stops on the short
            // batch; with exactly 1000 the third load is empty and breaks.
            do {
                // 按 id 升序取前 BATCH_SIZE 条
                batchArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load(ALL_COLS, batchFilters, "id ASC", BATCH_SIZE);
                if (batchArr == null || batchArr.length == 0) {
                    break;
                }
                batchIndex++;
                LOGGER.info("BizDataBillRollbackTask[vertical]: billNo={}, batch={}, count={}", billNo, batchIndex, batchArr.length);
                try {
                    // The helper is called with an empty parameter map and false for the vertical
                    // layout.
                    Map<String, Object> param = new HashMap<>(16);
                    // doRollBackForNoCircle 返回失败信息 Map：key=业务数据Code，value=错误信息
                    Map<String, String> errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, batchArr, false);
                    if (!errorMap.isEmpty()) {
                        LOGGER.warn("BizDataBillRollbackTask[vertical]: billNo={}, batch={}, failed={}", billNo, batchIndex,
                            errorMap.keySet());
                        updateErrorMsgAndRevertStatus(errorMap, /* isHorizontal= */ false);
                    }
                } catch (Exception e) {
                    LOGGER.error("BizDataBillRollbackTask[vertical]: error on billNo={}, batch={}", billNo, batchIndex, e);
                    // When the helper throws, every row of the batch is treated as failed with the
                    // same exception message, so the whole batch is reverted to status 3 rather
                    // than left at 9.
                    updateErrorMsgAndRevertStatus(buildExceptionErrorMap(batchArr, e.getMessage()), /* isHorizontal= */ false);
                }
            } while (batchArr.length >= BATCH_SIZE);
            LOGGER.info("BizDataBillRollbackTask[vertical]: billNo={} finished, total batches={}", billNo, batchIndex);
        }
    }

    /**
     * 处理一张横表单据，在单张单据内使用动态批次分批回滚
     * 
     * @param billNo
     *            单据号
     * @param rollingBackFilter
     *            回滚中业务数据记录
     * @param recordBatchSize
     *            分批数量
     */
    private static void processHorizontalBillInBatches(String billNo, QFilter rollingBackFilter, int recordBatchSize) {
        QFilter billNoFilter = new QFilter("applyno", "=", billNo);
        QFilter[] batchFilters = new QFilter[] {rollingBackFilter, billNoFilter};
        int batchIndex = 0;
        while (true) {
            // ---- 第一步：按 recordBatchSize 取横表记录 ----
            DynamicObject[] recordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.load(ALL_COLS_RECORD, batchFilters, "id ASC",
                recordBatchSize);
            if (recordArr == null || recordArr.length == 0) {
                break;
            }
            batchIndex++;
            LOGGER.info("BizDataBillRollbackTask[horizontal]: billNo={}, batch={}, recordCount={}", billNo, batchIndex,
                recordArr.length);
            // ---- 第二步：提取 recordId 集合，用 HintCondition 按 fbizdatarecordid 精准提示 ----
            Set<Long> recordIds = new HashSet<>(16);
            // The collected record ids both drive the sharding hint and filter the bizdata rows
            // linked to these records.
            for (DynamicObject record : recordArr) {
                recordIds.add(record.getLong("id"));
            }
            DynamicObject[] bizDataArr = null;
            // The hint on fbizdatarecordid covers only this query; it is closed before the
            // rollback runs.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdata",
                new HintCondition[] {new HintCondition("fbizdatarecordid", FilterType.in_range, recordIds)})) {
                // ---- 第三步：在 Hint 命中的分表上查 bizdata ----
                bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(ALL_COLS,
                    new QFilter[] {new QFilter("bizdatarecord.id", "in", recordIds)});
            }
            if (bizDataArr == null || bizDataArr.length == 0) {
                LOGGER.warn("BizDataBillRollbackTask[horizontal]: no bizdata found for recordIds={}", recordIds);
                // A full batch with no linked bizdata moves on to the records after it, and a short
                // one ends the bill; this is the same length test used at the end of the loop.
                if (recordArr.length >= recordBatchSize) {
                    batchFilters = new QFilter[] {rollingBackFilter, billNoFilter,
                        new QFilter("id", ">", recordArr[recordArr.length - 1].getLong("id"))};
                    continue;
                }
                break;
            }
            LOGGER.info("BizDataBillRollbackTask[horizontal]: billNo={}, batch={}, bizDataCount={}", billNo, batchIndex,
                bizDataArr.length);
            // Unlike the vertical pass, the rollback here receives the linked bizdata rows rather
            // than the record rows, with true for the horizontal layout; failed codes are then
            // looked up in the record entity.
            try {
                Map<String, Object> param = new HashMap<>(16);
                // doRollBackForNoCircle 返回失败信息 Map：key=业务数据Code，value=错误信息
                Map<String, String> errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, bizDataArr, /* isHorizontal= */true);
                if (!errorMap.isEmpty()) {
                    LOGGER.warn("BizDataBillRollbackTask[horizontal]: billNo={}, batch={}, failed={}", billNo, batchIndex,
                        errorMap.keySet());
                    updateErrorMsgAndRevertStatus(errorMap, /* isHorizontal= */true);
                }
            } catch (Exception e) {
                LOGGER.error("BizDataBillRollbackTask[horizontal]: error on billNo={}, batch={}", billNo, batchIndex, e);
                updateErrorMsgAndRevertStatus(buildExceptionErrorMap(bizDataArr, e.getMessage()), /* isHorizontal= */true);
            }
            // 本次查询不满批次大小，说明已查完，避免多余的空查询
            if (recordArr.length < recordBatchSize) {
                break;
            }
        }
        LOGGER.info("BizDataBillRollbackTask[horizontal]: billNo={} finished, total batches={}", billNo, batchIndex);
    }

    /**
     * 刷新一张单据的业务数据转发放单据处理结果字段的发薪状态值
     *
     * @param billNo
     *            单据号
     */
    private static void refreshBillTransStatus(String billNo) {
        // The bill is found by billno; when none matches, the refresh is skipped with a warning
        // and the caller still marks the bill processed.
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadOne("id", new QFilter[] {new QFilter("billno", "=", billNo)});
        if (bill == null) {
            LOGGER.warn("BizDataBillRollbackTask: bill not found for billNo={}, skip refreshBillTransStatus.", billNo);
            return;
        }
        Long billId = bill.getLong("id");
        // Refreshed once per bill after all its batches, with a one-element id list.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(Collections.singletonList(billId));
        LOGGER.info("BizDataBillRollbackTask: refreshed transSalaryStatus for billNo={}, billId={}.", billNo, billId);
    }

    /**
     * 当事务执行发生异常时，为整个批次的所有业务数据生成统一的错误信息 Map。
     * <p>
     * 适用于 {@code doRollBackForNoCircle} 抛出异常、导致单条数据的错误信息无法独立获取的场景，
     * 将同一条异常信息同时设置到该批次所有业务数据的 Code 上。
     *
     * @param bizDataArr
     *            当前批次的业务数据数组（纵表或横表均可）
     * @param exceptionMsg
     *            异常消息；为 {@code null} 时使用空字符串，避免产生 {@code null} 错误信息
     * @return Map，key=业务数据Code，value=异常错误信息文本；可直接传给 {@link #updateErrorMsgAndRevertStatus}
     */
    private static Map<String, String> buildExceptionErrorMap(DynamicObject[] bizDataArr, String exceptionMsg) {
        String errMsg = (exceptionMsg != null) ? exceptionMsg : "";
        // Capacity twice the batch length leaves room under the default load factor; rows sharing
        // a code collapse into one key holding the same message.
        Map<String, String> errorMap = new HashMap<>(bizDataArr.length * 2);
        for (DynamicObject bizData : bizDataArr) {
            errorMap.put(bizData.getString("bizdatacode"), errMsg);
        }
        return errorMap;
    }

    /**
     * 根据错误信息 Map 回写失败数据的错误信息，并将状态从"回滚中"还原为"推送成功"
     * <p>
     * 逻辑：以 errorMap 的 key（业务数据Code）为锚点，将当前数据库版本重新加载，
     * 同时改写 errormsg（写入对应失败原因）和 bizdatastatus（从 9 回滚为 3/PUSHED_SALARY）。
     * 跳过在此期间状态已被其他操作改变（非"回滚中"）的数据，避免误覆盖。
     *
     * @param errorMap
     *            失败数据错误信息 Map：key=业务数据Code，value=错误信息文本
     * @param isHorizontal
     *            {@code true}=横表（HPDI_BIZDATARECORD_HELPER），{@code false}=纵表（HPDI_BIZDATA_HELPER）
     */
    private static void updateErrorMsgAndRevertStatus(Map<String, String> errorMap, boolean isHorizontal) {
        Set<String> failedCodes = errorMap.keySet();
        SWCDataServiceHelper helper = isHorizontal ? HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER
            : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        DynamicObject[] failedArr = helper.query("id, bizdatacode, bizdatastatus, errormsg",
            new QFilter[] {new QFilter("bizdatacode", "in", failedCodes),
                new QFilter("bizdatastatus", "=", "9")});
        // Nothing is written when every failed code has already left status 9 or has no row in
        // this entity.
        if (failedArr == null || failedArr.length == 0) {
            return;
        }
        for (DynamicObject bizData : failedArr) {
            String code = bizData.getString("bizdatacode");
            // Every returned row matched the in-filter on failedCodes, so its code is a key of
            // errorMap.
            bizData.set("errormsg", errorMap.get(code));
            bizData.set("bizdatastatus", "3");
        }
        // All matched rows are saved in one update call.
        helper.update(failedArr);
        LOGGER.info("BizDataBillRollbackTask: reverted {} failed {} to PUSHED_SALARY(3) with errormsg.", failedArr.length,
            isHorizontal ? "records" : "bizdata");
    }
}

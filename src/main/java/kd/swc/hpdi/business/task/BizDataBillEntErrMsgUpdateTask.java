/*
 * Copies error messages from business data rows onto the bill entry rows that carry the same
 * bizdatacode, then switches off its own schedule. execute calls doUpdate, which streams code and
 * message pairs from the business data entity into a map. Each time the map reaches BATCH_SIZE
 * distinct codes it is flushed through updateBillentByErrMsgMap, and whatever remains is flushed
 * once at the end. Each flush loads the matching entries, overwrites their errormsg, saves them
 * and returns how many were written, and doUpdate sums these counts for the log.
 */
package kd.swc.hpdi.business.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDITaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 单据分录错误信息同步任务
 * 
 * 该任务从业务数据中读取错误信息，按业务数据编码关联回刷到单据分录，执行完成后禁用自身调度任务。
 */
public class BizDataBillEntErrMsgUpdateTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BizDataBillEntErrMsgUpdateTask.class);

    // 单次更新数量
    private static final int BATCH_SIZE = 10000;

    /**
     * Status values left out of the source query by the not-in filter in doUpdate; they are
     * compared as strings against bizdatastatus.
     */
    private static final String[] TRANS_SALARY_FAIL_STATUS = {"1", "2", "3"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        LOGGER.info("BizDataBillEntErrMsgUpdateTask start execution!");

        try {
            int totalUpdated = doUpdate();
            LOGGER.info("BizDataBillEntErrMsgUpdateTask execute finish. totalUpdated={}, spend time: {}ms", totalUpdated,
                System.currentTimeMillis() - startTime);
            LOGGER.info("BizDataBillEntErrMsgUpdateTask: execution done, disable schedule task.");
            // Reached only when doUpdate returns normally. Failed batches return 0 instead of
            // throwing, so the schedule is disabled even if some batches were skipped, while an
            // exception escaping doUpdate is rethrown below and leaves the schedule active.
            HPDITaskUtils.disableTask(this.taskId);
        } catch (Exception ex) {
            LOGGER.error("BizDataBillEntErrMsgUpdateTask execute error", ex);
            throw ex;
        }
    }

    /**
     * 执行同步操作
     * 
     * 同步规则：
     * 1. 查询错误信息非空、且状态不在 TRANS_SALARY_FAIL_STATUS 中的业务数据
     * 2. 以业务数据编码关联单据分录，将错误信息覆盖写入单据分录
     * 3. 同一编码出现多条时，以遍历中最后读到的错误信息为准
     * 
     * @return 更新的记录数
     */
    private int doUpdate() {
        // The query drops rows whose errormsg is a single space; null or empty messages that still
        // come through are skipped by the isEmpty check in the loop.
        QFilter errMsgFilter = new QFilter("errormsg", "!=", " ");
        QFilter entTransFilter = new QFilter("bizdatastatus", "not in", TRANS_SALARY_FAIL_STATUS);
        SWCDataServiceHelper bizdataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        SWCDataServiceHelper billEntHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        int totalUpdated = 0;
        int batchIndex = 0;
        // 使用流式查询，避免全量加载到内存
        try (DataSet dataSet = bizdataHelper.queryDataSet("BizDataBillEntErrMsgUpdateTask_query",
            "bizdatacode,errormsg", new QFilter[] {errMsgFilter, entTransFilter})) {
            // Capacity 20000 lets BATCH_SIZE keys fit under the default 0.75 load factor without
            // rehashing.
            Map<String, String> errMsgMap = new HashMap<>(20000);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String code = row.getString("bizdatacode");
                String errMsg = row.getString("errormsg");
                if (!StringUtils.isEmpty(code) && !StringUtils.isEmpty(errMsg)) {
                    // Keyed by code, so a repeated code replaces its earlier message and does not
                    // grow the map; rows A/m1, B/m2, A/m3 leave A=m3 and B=m2. A code that
                    // reappears after a flush is written again by the later batch.
                    errMsgMap.put(code, errMsg);
                }
                // 划分批次再更新
                if (errMsgMap.size() >= BATCH_SIZE) {
                    batchIndex++;
                    // The count added is the number of entries loaded, so one code matching
                    // several entries counts each of them.
                    int batchUpdated = updateBillentByErrMsgMap(billEntHelper, errMsgMap, batchIndex);
                    totalUpdated += batchUpdated;
                    // Clearing after the write lets the same map collect the next batch; the
                    // callee built its filter from its own copy of the keys.
                    errMsgMap.clear();
                }
            }
            // 处理最后一批（不足BATCH_SIZE也要处理）
            if (!errMsgMap.isEmpty()) {
                batchIndex++;
                int batchUpdated = updateBillentByErrMsgMap(billEntHelper, errMsgMap, batchIndex);
                totalUpdated += batchUpdated;
            }
        }
        if (0 == totalUpdated) {
            LOGGER.info("BizDataBillEntErrMsgUpdateTask: no data to update.");
        }
        return totalUpdated;
    }

    /**
     * 根据错误信息映射批量更新单据分录
     *
     * @param entityHelper 实体服务助手
     * @param errMsgMap 错误信息映射
     * @param batchIndex 批次索引（用于日志）
     * @return 更新的记录数
     */
    private int updateBillentByErrMsgMap(SWCDataServiceHelper entityHelper, Map<String, String> errMsgMap, int batchIndex) {
        try {
            QFilter codeFilter = new QFilter("bizdatacode", "in", new HashSet<>(errMsgMap.keySet()));
            DynamicObject[] entArr = entityHelper.load("id,bizdatacode,errormsg", new QFilter[] {codeFilter});
            if (entArr == null || entArr.length == 0) {
                LOGGER.info("BizDataBillEntErrMsgUpdateTask: batch {}, no billent to update.", batchIndex);
                return 0;
            }
            for (DynamicObject ent : entArr) {
                String code = ent.getString("bizdatacode");
                // 更新错误信息字段（允许覆盖更新）
                ent.set("errormsg", errMsgMap.get(code));
            }

            // 更新单据分录表
            entityHelper.update(entArr);
            LOGGER.info("BizDataBillEntErrMsgUpdateTask: batch {}, errMsgMapSize={}, updated={}", batchIndex, errMsgMap.size(),
                entArr.length);
            return entArr.length;
        } catch (Exception e) {
            // A failed batch is logged and counted as 0, so doUpdate moves on to the next batch
            // instead of stopping.
            LOGGER.error("BizDataBillEntErrMsgUpdateTask: batch {} update failed, skip and continue.", batchIndex, e);
            return 0;
        }
    }
}

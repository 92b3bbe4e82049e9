/*
 * Controls exclusive access to business data bills and updates their intermediate status. Lock and
 * release requests are built by buildParamList, which makes one parameter map per non-zero bill id
 * with a fixed entity key and group, and are sent to DataMutex in one batch. If only some locks
 * are taken, the ones that succeeded are released again. checkBillMutex reads the current locks
 * for the same entity and group and turns them into user messages that name the holder, the bill
 * number and the operation. Two data helpers map business data ids to bill ids through the bill
 * number, and update the status rows of one bill inside a sharding hint.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务数据单据级互斥锁工具类
 */
public final class BizDataBillMutexHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataBillMutexHelper.class);

    /**
     * 互斥锁实体Key（锁作用目标对象 hpdi_bizdatabill）
     */
    private static final String ENTITY_KEY = "hpdi_bizdatabill";

    /**
     * 互斥锁分组ID（控制锁范围）
     */
    private static final String GROUP_ID = "hpdi_bill_op_mutex";

    /**
     * 调用来源标识
     */
    private static final String DATA_CALL_SOURCE = "BizDataBillMutexHelper";

    /**
     * 批次大小
     */
    public static final int BATCH_SIZE = 10000;

    /**
     * 操作Key描述映射（国际化）
     */
    private static final Map<String, String> OP_DESC_MAP = ImmutableMap.of(
        "calsalary", ResManager.loadKDString("推送算薪",
                "BizDataBillMutexHelper_1",
                "swc-hpdi-business", new Object[0]),
        "rollbackbizdata", ResManager.loadKDString("撤回",
                "BizDataBillMutexHelper_2",
                "swc-hpdi-business", new Object[0]),
        "abandonbizdata", ResManager.loadKDString("废弃",
                "BizDataBillMutexHelper_3",
                "swc-hpdi-business", new Object[0]),
        "bizdatamodify", ResManager.loadKDString("修改业务数据",
                "BizDataBillMutexHelper_4",
                "swc-hpdi-business", new Object[0])
    );

    private BizDataBillMutexHelper() {
    }

    // ==================== 加锁 ====================

    /**
     * 单单据加锁
     * @param billId 业务数据主单 id
     * @param opKey 操作Key（如 "calsalary"）
     * @return true-加锁成功，false-失败
     */
    public static boolean requireBillMutex(Long billId, String opKey) {
        // A null or zero id means there is nothing to lock, so the call succeeds without touching
        // the mutex service. The batch overload applies the same filter to each id.
        if (billId == null || billId == 0L) {
            return true;
        }
        return requireBillMutex(Collections.singletonList(billId), opKey);
    }

    /**
     * 批量加锁
     * @param billIds 单据id列表
     * @param opKey 操作Key
     * @return true-全部加锁成功，false-任一失败
     */
    public static boolean requireBillMutex(List<Long> billIds, String opKey) {
        // A null or empty list is treated as fully locked.
        if (CollectionUtils.isEmpty(billIds)) {
            return true;
        }
        List<Map<String, Object>> params = buildParamList(billIds, opKey);
        // batchrequire returns one flag per request, keyed by the dataObjId string built in
        // buildParamList. Those keys are parsed back into bill ids below when the locks are rolled
        // back. The mutex is closed once the request is answered.
        Map<String, Boolean> result;
        try (DataMutex dataMutex = DataMutex.create()) {
            result = dataMutex.batchrequire(params);
        }
        // Locking is all or nothing. With ids 1, 2 and 3, where 3 is already held elsewhere, the
        // result is {1:true, 2:true, 3:false}, so allSuccess is false and bills 1 and 2 are
        // released again. The caller therefore never keeps a partial set of locks.
        boolean allSuccess = result.values().stream().allMatch(v -> v);
        if (!allSuccess) {
            // 部分加锁失败时，释放已加锁的
            List<Long> successIds = result.entrySet().stream()
                    .filter(Map.Entry::getValue)
                    .map(e -> Long.valueOf(e.getKey()))
                    .collect(Collectors.toList());
            // The rollback uses the same opKey, so the release parameter maps match the ones used
            // to acquire.
            releaseBillMutex(successIds, opKey);
        }
        return allSuccess;
    }

    // ==================== 释放锁 ====================

    /**
     * 单单据释放锁
     */
    public static boolean releaseBillMutex(Long billId, String opKey) {
        // The same null and zero rule as for locking applies here.
        if (billId == null || billId == 0L) {
            return true;
        }
        return releaseBillMutex(Collections.singletonList(billId), opKey);
    }

    /**
     * 批量释放锁
     * @param billIds 单据id列表
     * @param opKey 操作Key
     * @return true-全部释放成功，false-任一失败
     */
    public static boolean releaseBillMutex(List<Long> billIds, String opKey) {
        if (CollectionUtils.isEmpty(billIds)) {
            return true;
        }
        List<Map<String, Object>> params = buildParamList(billIds, opKey);
        // The mutex is opened in try-with-resources, so it is closed on every path, including the
        // early return after a forced release.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> result = dataMutex.batchRelease(params);
            boolean hasFailure = result.values().stream().anyMatch(v -> !v);
            // Entries that did not release normally are force-released one at a time by id, entity
            // key and opKey. The method still returns false, so callers can tell that the ordinary
            // release did not fully succeed.
            if (hasFailure) {
                // 强制释放失败的
                result.entrySet().stream()
                        .filter(e -> !e.getValue())
                        .forEach(e -> dataMutex.forcerelease(e.getKey(), ENTITY_KEY, opKey));
                return false;
            }
            return true;
        } catch (Exception ex) {
            // Any exception from the mutex service is logged at info level and reported as false
            // instead of being thrown.
            LOGGER.info("BizDataBillMutexHelper.releaseBillMutex error.", ex);
            return false;
        }
    }

    // ==================== 检查是否已加锁 ====================

    /**
     * 检查单据列表中哪些已被其他进程加锁，并返回可读的错误消息
     * @param billIds 单据id列表
     * @return 被加锁的单据错误消息列表，空列表表示无冲突
     */
    public static List<String> checkBillMutex(List<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return Collections.emptyList();
        }

        // Null and zero ids are dropped. Each remaining id is wrapped with the same entity key and
        // group used for locking, so only locks taken under this helper's group are found.
        List<MutexBaseInfo> mutexInfos = billIds.stream()
                .filter(id -> id != null && id != 0L)
                .map(id -> new MutexBaseInfo(String.valueOf(id), ENTITY_KEY, GROUP_ID))
                .collect(Collectors.toList());

        if (mutexInfos.isEmpty()) {
            return Collections.emptyList();
        }

        List<MutexLockDataInfo> lockInfos;
        try (DataMutex dataMutex = DataMutex.create()) {
            lockInfos = dataMutex.getLockInfo(mutexInfos);
        } catch (Exception ex) {
            // A failed lock lookup is logged and returns an empty list, which callers read as no
            // conflict.
            LOGGER.info("BizDataBillMutexHelper.checkBillMutex error.", ex);
            return Collections.emptyList();
        }

        if (CollectionUtils.isEmpty(lockInfos)) {
            return Collections.emptyList();
        }

        // 按加锁用户归集被锁单据，并记录各单据的操作Key
        Map<Long, List<Long>> userBillMap = new LinkedHashMap<>();
        Map<Long, String> billOpKeyMap = new HashMap<>(lockInfos.size());
        // Locks are grouped by holder in first-seen order, so all messages for one user stay
        // together. If a bill appears in more than one lock record, the last record's operation
        // key wins in billOpKeyMap, and the bill id is added again under its user.
        for (MutexLockDataInfo info : lockInfos) {
            Long userId = Long.valueOf(info.getUserId());
            Long billId = Long.valueOf(info.getDataObjId());
            userBillMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(billId);
            billOpKeyMap.put(billId, info.getOperationKey());
        }

        // 批量查询用户名
        List<Map<String, Object>> userDataList = UserServiceHelper.get(new ArrayList<>(userBillMap.keySet()));
        // When user rows repeat an id, the first name is kept. Users missing from the result fall
        // back to their numeric id in the message.
        Map<Long, String> userNameMap = userDataList.stream()
                .collect(Collectors.toMap(
                        m -> MapUtils.getLong(m, "id"),
                        m -> MapUtils.getString(m, "username"),
                        (a, b) -> a));

        // 批量查询单据编号（一次性查询）
        List<Long> lockedBillIds = lockInfos.stream()
                .map(i -> Long.valueOf(i.getDataObjId()))
                .collect(Collectors.toList());
        // One query fetches the bill numbers for all locked ids. Ids with no matching bill fall
        // back to the id text.
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "id, billno", new QFilter[]{new QFilter("id", "in", lockedBillIds)});
        Map<Long, String> billNoMap = Arrays.stream(bills)
                .collect(Collectors.toMap(
                        b -> b.getLong("id"),
                        b -> b.getString("billno"),
                        (a, b) -> a));

        // 按用户汇总，每个单据生成一条错误消息
        List<String> messages = new ArrayList<>();
        // Each locked bill produces its own message. For example, user 100 holding bills 7 and 8
        // under calsalary yields two messages, each with the user's name, the bill number and the
        // localized calsalary text. An operation key not in OP_DESC_MAP is shown raw, and a
        // missing one shows as an empty string.
        userBillMap.forEach((userId, lockedIds) -> {
            String userName = userNameMap.getOrDefault(userId, String.valueOf(userId));
            for (Long billId : lockedIds) {
                String billNo = billNoMap.getOrDefault(billId, String.valueOf(billId));
                String opKey = billOpKeyMap.getOrDefault(billId, "");
                String action = OP_DESC_MAP.getOrDefault(opKey, opKey);
                messages.add(ResManager.loadKDString(
                        "用户（{0}）正在对业务数据（{1}）操作“{2}”，请稍后再试。",
                        "BizDataBillMutexHelper_0",
                        "swc-hpdi-business",
                        new Object[]{userName, billNo, action}));
            }
        });
        return messages;
    }

    // ==================== 辅助方法 ====================

    /**
     * 根据业务数据 id 列表查询对应的单据 id 列表
     * @param dataHelper SWCDataServiceHelper 对象（业务数据）
     * @param dataIds 业务数据 id 列表
     * @return 对应单据 id 列表
     */
    public static List<Long> getBillIdsByDataIds(SWCDataServiceHelper dataHelper, List<Long> dataIds) {
        // Business data rows link to bills through their applyno field, which is matched against
        // the bill's billno.
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyList();
        }
        DynamicObject[] dataArr = dataHelper.query("id, applyno", new QFilter[]{
                new QFilter("id", "in", dataIds)
        });
        if (dataArr == null || dataArr.length == 0) {
            return Collections.emptyList();
        }
        // Null or empty apply numbers are dropped and duplicates collapse in the set. Many data
        // rows of one bill therefore resolve to that bill only once.
        Set<String> billNos = Arrays.stream(dataArr)
                .map(bd -> bd.getString("applyno"))
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toSet());
        if (billNos.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id", new QFilter[]{
                new QFilter("billno", "in", billNos)
        });
        if (bills == null || bills.length == 0) {
            return Collections.emptyList();
        }
        // The returned ids follow the order of the bill query, not the order of the input data
        // ids.
        return Arrays.stream(bills)
                .map(b -> b.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Sets fbizdatastatus to targetStatus on every row of one bill (matched by fapplyno) whose
     * current status is in sourceStatus. It returns the affected row count reported by
     * SWCDbUtil.update. isHorizontal chooses t_hpdi_bizdatarecord instead of t_hpdi_bizdata; the
     * SQL is otherwise the same.
     */
    public static int batchUpdateBizDataIntermediateStatus(String billNo, Set<String> sourceStatus,
                                                           String targetStatus, int batchSize,
                                                           boolean isHorizontal) {
        int totalUpdated = 0;
        // There is one ? per source status. The parameters must follow the SQL order: target
        // status, bill number, then the source statuses in the same set iteration order used to
        // build the placeholders. For {"A","B"} the clause becomes in (?, ?) with params [target,
        // billNo, A, B].
        String inPlaceholders = sourceStatus.stream().map(s -> "?").collect(Collectors.joining(", "));

        List<Object> paramList = new ArrayList<>();
        paramList.add(targetStatus);
        paramList.add(billNo);
        paramList.addAll(sourceStatus);
        Object[] params = paramList.toArray();

        if (isHorizontal) {
            // 横向扩展表：t_hpdi_bizdatarecord
            String shardTable = "t_hpdi_bizdatarecord";
            // The sharding hint routes the update to the shard holding fapplyno = billNo and is
            // cleared when the try block closes.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(shardTable,
                    new HintCondition("fapplyno", FilterType.eq, billNo))) {
                String updateSql = "update " + shardTable
                        + " set fbizdatastatus = ? where fapplyno = ? "
                        + "and fbizdatastatus in (" + inPlaceholders + ")";
                totalUpdated = SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSql, params);
                LOGGER.info("BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus [horizontal] "
                                + "billNo={}, targetStatus={}, totalUpdated={}",
                        billNo, targetStatus, totalUpdated);
            }
        } else {
            // 普通表：t_hpdi_bizdata
            String shardTable = "t_hpdi_bizdata";
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(shardTable,
                    new HintCondition("fapplyno", FilterType.eq, billNo))) {
                String updateSql = "update " + shardTable
                        + " set fbizdatastatus = ? where fapplyno = ? "
                        + "and fbizdatastatus in (" + inPlaceholders + ")";
                totalUpdated = SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSql, params);
                LOGGER.info("BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus [vertical] "
                                + "billNo={}, targetStatus={}, totalUpdated={}",
                        billNo, targetStatus, totalUpdated);
            }
        }

        return totalUpdated;
    }

    /**
     * 构建锁参数列表
     */
    private static List<Map<String, Object>> buildParamList(List<Long> billIds, String opKey) {
        // Null and zero ids are skipped here as well, so the lock result map only ever holds real
        // bill ids. Each map carries the fixed group, entity key and call source, with isStrict
        // set to true. Acquire and release share this builder, so both send matching keys.
        return billIds.stream()
                .filter(id -> id != null && id != 0L)
                .map(id -> {
                    Map<String, Object> param = new HashMap<>(8);
                    param.put("dataObjId", String.valueOf(id));
                    param.put("groupId", GROUP_ID);
                    param.put("entityKey", ENTITY_KEY);
                    param.put("operationKey", opKey);
                    param.put("isStrict", true);
                    param.put("callSource", DATA_CALL_SOURCE);
                    return param;
                })
                .collect(Collectors.toList());
    }
}

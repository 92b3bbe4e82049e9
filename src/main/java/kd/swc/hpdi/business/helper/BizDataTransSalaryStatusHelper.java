/*
 * Recomputes the overall salary-transfer status of transfer bills flagged with ischange "1" from
 * the statuses of their entry rows, then saves them in batches of 500. A bill whose status is one
 * of three intermediate statuses is first checked for business data still in the matching
 * intermediate status. If any remains, the bill is left alone. Otherwise its mutex for the mapped
 * operation key is released before the status is recomputed. The mid-status check reads
 * hpdi_bizdatarecord or hpdi_bizdata depending on the bill's item-group model type, and results
 * are written onto the loaded objects and only persisted by the batch update.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataTransSalaryStatusHelper {

    private static final Log logger = LogFactory.getLog(BizDataTransSalaryStatusHelper.class);

    /**
     * Maps one entry status to the matching "ALL_" bill status; it is consulted only when every
     * non-empty entry of a bill has the same status.
     */
    private static Map<String, String> statusMap = ImmutableMap.of(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode(), BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode(),
            BizDataStatusEnum.PUSHED_SALARY.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED.getCode(),
            BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL.getCode(),
            BizDataStatusEnum.DISABLED.getCode(), BizDataTransSalaryStatusEnum.ALL_ABANDON.getCode(),
            BizDataStatusEnum.SALARY_REJECT.getCode(), BizDataTransSalaryStatusEnum.ALL_HSAS_REJECT.getCode(),
            BizDataStatusEnum.WITHDRAWN.getCode(), BizDataTransSalaryStatusEnum.ALL_ROLLBACK.getCode(),
            BizDataStatusEnum.HSAS_DISABLED.getCode(), BizDataTransSalaryStatusEnum.ALL_HSAS_ABANDON.getCode());

    /**
     * 刷新状态
     * @param bizDataBillIdList
     */
    public static void refreshBizDataBillTransStatus(List<Long> bizDataBillIdList) {
        // Only bills still flagged as changed come back, so calling this again right after a run
        // finds nothing for bills that were recomputed.
        DynamicObject[] bizDataBillArr = getStatusHasChangedBills(bizDataBillIdList);
        if (SWCArrayUtils.isEmpty(bizDataBillArr)) {
            logger.info("No bizDataBill to be refreshed!");
            return;
        }
        logger.info("Number of bizDataBill to be refreshed is : {}", bizDataBillArr.length);

        List<DynamicObject> bizDataBills = new ArrayList<>(Arrays.asList(bizDataBillArr));
        // 分批更新
        List<List<DynamicObject>> partitionList = Lists.partition(bizDataBills, 500);
        // Guava's partition yields consecutive views of at most 500 elements, so 1,203 bills give
        // batches of 500, 500 and 203, each saved by one update call.
        for (List<DynamicObject> subList : partitionList) {
            updateBizDataBillTransStatus(subList);
        }
    }

    /** 中间状态传输单状态 -> 需要对应的业务数据中间状态 */
    private static final Map<String, List<String>> BILL_MID_STATUS_TO_BIZDATA_MID_STATUS = ImmutableMap.of(
            BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode(), Collections.singletonList("2"),
            BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode(), Collections.singletonList("9"),
            BizDataTransSalaryStatusEnum.ABANDONING.getCode(), Collections.singletonList("10")
    );

    /** 中间状态传输单状态 -> 操作API Key */
    private static final Map<String, String> BILL_MID_STATUS_TO_OP_KEY = ImmutableMap.of(
            BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode(), "calsalary",
            BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode(), "rollbackbizdata",
            BizDataTransSalaryStatusEnum.ABANDONING.getCode(), "abandonbizdata"
    );

    /**
     * The status map and the op-key map share the same three keys, so any bill that passes the
     * mid-status check also has an operation key to release.
     */
    private static void updateBizDataBillTransStatus(List<DynamicObject> bizDataBills) {
        List<DynamicObject> billsToUpdate = new ArrayList<>(bizDataBills.size());

        for (DynamicObject bizDataBill : bizDataBills) {
            String transSalaryStatus = bizDataBill.getString("transsalarystatus");
            
            // 检查是否是中间状态传输单，如果是，查询对应业务数据是否还有对应的中间状态
            List<String> bizDataMidStatusList = BILL_MID_STATUS_TO_BIZDATA_MID_STATUS.get(transSalaryStatus);
            // A null lookup means the bill is not in an intermediate status and goes straight to
            // recomputation with no mutex handling.
            if (bizDataMidStatusList != null) {
                String billNo = bizDataBill.getString("billno");
                Long billId = bizDataBill.getLong("id");
                boolean hasMidBizData = hasMidStatusBizData(billNo, bizDataMidStatusList);
                // A skipped bill is not added to the update list, so its stored ischange stays "1"
                // and the next refresh picks it up again.
                if (hasMidBizData) {
                    logger.info("BizDataBill {} is in intermediate status {}, still has mid-status bizdata, skip refresh.", billNo, transSalaryStatus);
                    continue;
                }
                // 没有中间状态业务数据了，自动释放互锁
                String opKey = BILL_MID_STATUS_TO_OP_KEY.get(transSalaryStatus);
                // The mutex is released before the status is recomputed, so it is freed even if
                // the recomputed value ends up unchanged.
                BizDataBillMutexHelper.releaseBillMutex(billId, opKey);
                logger.info("BizDataBill {} released mutex lock for op: {}.", billNo, opKey);
            }
            
            // 正常处理传输单状态
            summaryTransSalaryStatus(bizDataBill);
            billsToUpdate.add(bizDataBill);
        }
        // If every bill in the batch was skipped, no update call is made at all.
        if (!billsToUpdate.isEmpty()) {
            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(billsToUpdate.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询业务数据是否还有对应的中间状态
     * 根据传输单业务项目组的 modeltype 判断是横排还是竖排，分别从不同的表查询
     *
     * @param billNo 传输单号（业务数据的 applyno）
     * @param midStatusList 中间状态列表
     * @return true 表示还有中间状态业务数据，false 表示没有
     */
    private static boolean hasMidStatusBizData(String billNo, List<String> midStatusList) {
        // 判断是横排还是竖排：通过查询传输单的 modeltype 判断
        boolean isHorizontal = isHorizontalBill(billNo);
        
        // Business data is tied to the bill through applyno holding the bill number, not through
        // the bill id.
        QFilter billNoFilter = new QFilter("applyno", "=", billNo);
        QFilter statusFilter = new QFilter("bizdatastatus", "in", midStatusList);
        
        // Both branches load at most one id, so the query answers only whether a matching row
        // exists.
        if (isHorizontal) {
            // 横排：查询 hpdi_bizdatarecord 表
            DynamicObject[] midRecords = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.load(
                    "id",
                    new QFilter[]{billNoFilter, statusFilter},
                    "id ASC", 1);
            return midRecords != null && midRecords.length > 0;
        } else {
            // 竖排：查询 hpdi_bizdata 表，只查 bizdatarecord = 0 的数据
            QFilter verticalFilter = new QFilter("bizdatarecord.id", "=", 0L);
            // Vertical business data is limited to rows whose bizdatarecord id is 0, so rows
            // attached to a record are not counted here.
            DynamicObject[] midBizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load(
                    "id",
                    new QFilter[]{billNoFilter, statusFilter, verticalFilter},
                    "id ASC", 1);
            return midBizData != null && midBizData.length > 0;
        }
    }

    /**
     * 判断传输单是横排还是竖排
     *
     * @param billNo 传输单号
     * @return true 表示横排，false 表示竖排
     */
    private static boolean isHorizontalBill(String billNo) {
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadOne(
                "bizitemgroup.modeltype",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        // A bill number that finds no bill falls back to the vertical branch rather than failing.
        if (bill == null) {
            return false;
        }
        DynamicObject bizItemGroup = bill.getDynamicObject("bizitemgroup");
        String modelType = bizItemGroup != null ? bizItemGroup.getString("modeltype") : null;
        // modeltype = "2" 表示横排，其余按竖排处理
        return "2".equals(modelType);
    }

    /**
     * 计算出传输单的总体薪酬传输状态
     */
    private static void summaryTransSalaryStatus(DynamicObject bizDataBill) {
        if (SWCObjectUtils.isEmpty(bizDataBill)) {
            return;
        }
        // Entries are matched by bizdatabillid, and only their enttranssalarystatus is read.
        QFilter filter = new QFilter("bizdatabillid", "=", bizDataBill.getLong("id"));
        DynamicObject[] bizDataBillEntArr = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("enttranssalarystatus", new QFilter[] { filter });
        if (SWCArrayUtils.isEmpty(bizDataBillEntArr)) {
            return;
        }
        // Collects the distinct non-empty entry statuses; blank entry statuses are ignored and do
        // not count toward the mixed-status checks.
        Set<String> statusSet = new HashSet<>(16);
        String transSalaryStatus = null;
        for (DynamicObject ent : bizDataBillEntArr) {
            String entStatus = ent.getString("enttranssalarystatus");
            if (!SWCStringUtils.isEmpty(entStatus)) {
                statusSet.add(entStatus);
                // 存在多种状态且其中有待传，即为子待传
                if (statusSet.size() > 1 && statusSet.contains(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode())) {
                    // Checked after every add, so the loop stops as soon as a second distinct
                    // status appears alongside TO_BE_PUSH_SALARY and the remaining entries are not
                    // read.
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH.getCode();
                    break;
                }
            }
        }
        // If every entry status is blank, the bill keeps its old status and ischange value.
        if (statusSet.isEmpty()) {
            return;
        }
        // With several statuses and none of them to-be-pushed, the first match in the order
        // failed, rejected, withdrawn, disabled, HSAS-disabled wins; for example {PUSHED_SALARY,
        // SALARY_REJECT, PUSHED_SALARY_FAIL} gives SUB_PUSHED_FAIL.
        if (SWCStringUtils.isEmpty(transSalaryStatus)) {
            boolean onlyOneState = (1 == statusSet.size());
            if (onlyOneState) {
                // For example, if all entries are PUSHED_SALARY, the bill becomes ALL_PUSHED.
                transSalaryStatus = statusMap.get(statusSet.iterator().next());
            } else {
                // 只要有一个传输失败即为子传输失败
                if (statusSet.contains(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode())) {
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL.getCode();
                }
                // 只要有一个薪酬被驳回，即为子驳回
                else if (statusSet.contains(BizDataStatusEnum.SALARY_REJECT.getCode())) {
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT.getCode();
                }
                // 只要有一个已撤回，即为子撤回
                else if (statusSet.contains(BizDataStatusEnum.WITHDRAWN.getCode())) {
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_ROLLBACK.getCode();
                }
                // 只要有一个作废，即为子作废
                else if (statusSet.contains(BizDataStatusEnum.DISABLED.getCode())) {
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_ABANDON.getCode();
                }
                // 只要有一个薪酬不处理，即为子不处理
                else if (statusSet.contains(BizDataStatusEnum.HSAS_DISABLED.getCode())) {
                    transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON.getCode();
                }
            }
        }

        logger.info("...{} transSalaryStatus is : {}", bizDataBill.getString("billno"), transSalaryStatus);
        bizDataBill.set("transsalarystatus", transSalaryStatus);
        // Clearing the flag keeps the bill out of later refreshes until something marks it as
        // changed again.
        bizDataBill.set("ischange", "0");
    }

    /**
     * An empty id list adds no id restriction, so every flagged bill in the entity is returned.
     */
    private static DynamicObject[] getStatusHasChangedBills(List<Long> bizDataBillIdList) {
        QFilter filter = new QFilter("ischange", "=", "1");
        if (!CollectionUtils.isEmpty(bizDataBillIdList)) {
            filter.and("id", "in", bizDataBillIdList);
        }
        // The selected fields are exactly those that are read or written later, so the batch
        // update works on these partially loaded objects.
        return HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno, transsalarystatus, ischange", new QFilter[]{ filter });
    }
}

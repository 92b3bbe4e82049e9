package kd.swc.hpdi.business.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordService;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Runs the hpdi employee coordination flow on top of the shared coordination service. Before
 * generation it pushes changed employee data into payroll and refreshes cost staff assignment
 * settings. It then asks each configured coordination object's own service for a pre-check and
 * stores the per-record results in the context. Any failure ends that step with a map whose
 * success is false and whose message explains why. While verification bills are saved, it copies
 * employee references into the payroll fields and chooses each bill's deal way before the base
 * class runs.
 */
public class HpdiEmployeeCoordService extends AbstractEmployeeCoordService {

    private static final Log LOGGER = LogFactory.getLog(HpdiEmployeeCoordService.class);

    @Override
    public String coordAppId() {return "hpdi";}

    @Override
    public String coordCloudId() {return "swc";}

    @Override
    public String sceneNumber() {
        return "hpdi_empcoordination";
    }

    @Override
    protected String ruleParamEntityName() {
        return "hpdi_empcoordruleparam";
    }

    /**
     * 生成流程前准备
     *
     * @param changedRecords 人员异动记录
     * @return 执行结果
     */
    @Override
    protected Map<String, Object> beforeGenerate(DynamicObject[] changedRecords, EmployeeCoordContext employeeCoordContext) {
        // 按变更实体归集数据id
        Map<String, List<Long>> idsOfEntity = Maps.newHashMapWithExpectedSize(8);
        // Collects data ids from every changed record's entries, grouped by change entity number;
        // e.g. entries with dataid 5 and 7 under entity X give {X: [5, 7]}.
        for (DynamicObject changedRecord : changedRecords) {
            DynamicObjectCollection details = changedRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                // Entries without a dataid are skipped and contribute nothing.
                if (detail.get("dataid") != null) {
                    long dataId = detail.getLong("dataid");
                    List<Long> ids = idsOfEntity.computeIfAbsent(detail.getString("chgentity.number"), ky -> Lists.newLinkedList());
                    ids.add(dataId);
                }
            }
        }

        // 同步人员数据到薪酬
        Map<String, Object> syncEmployeeResult = (Map) SWCMServiceUtils.invokeSWCService("hsbs",
            "IEmployeeService", "syncEmployeeEntityData", new Object[]{idsOfEntity});
        // A missing result or success key counts as failure. A failure returns at once, so the
        // cost update and the object pre-checks never run after a failed sync.
        Boolean isSyncSuccess = MapUtils.getBoolean(syncEmployeeResult, "success", Boolean.FALSE);

        if (!isSyncSuccess) {
            return error(null, ResManager.loadKDString("同步计薪人员失败：traceId（{0}）{1}",
                "HpdiEmployeeCoordService_0", "swc-hsas-business",
                RequestContext.get().getTraceId(), MapUtils.getString(syncEmployeeResult, "message", "")));
        }

        // 更新成本人员任职经历
        List<Long> employeeIds = Arrays.stream(changedRecords).map(item -> item.getLong("employee.id")).distinct()
            .collect(Collectors.toList());
        // Each distinct employee id from the changed records is sent once.
        Map<String, Object> pcsSyncResult = (Map) SWCMServiceUtils.invokeSWCService("pcs", "IPCSCostCfgService",
            "updateCostEmpCfgValueByEmployee", new Object[]{employeeIds});
        // Same rule: no success flag means failure, and the method stops before the per-object
        // calls.
        Boolean isPcsSyncSuccess = MapUtils.getBoolean(pcsSyncResult, "success", Boolean.FALSE);
        if (!isPcsSyncSuccess) {
            return error(null, ResManager.loadKDString("更新成本人员任职经历失败：traceId（{0}）{1}",
                "HpdiEmployeeCoordService_1", "swc-hsas-business",
                RequestContext.get().getTraceId(), MapUtils.getString(pcsSyncResult, "message", "")));
        }

        Map<String, DynamicObject> objectMap = employeeCoordContext.getCoordObjectMap();

        boolean isAllSuccess = true;
        List<String> messageList = new ArrayList<>(10);
        // Every coordination object is called even after an earlier one fails. Failures and
        // exceptions only collect messages, which are all returned together at the end.
        for (Map.Entry<String, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject object = entry.getValue();
            try {
                // The cloud and app numbers are lower-cased with the root locale for dispatch.
                Map<String, Object> tempResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(
                        object.getString("bizapp.bizcloud.number").toLowerCase(Locale.ROOT),
                        object.getString("bizapp.number").toLowerCase(Locale.ROOT),
                        object.getString("coordservice"),
                        "beforeGenerate",
                        new Object[]{Lists.newArrayList(changedRecords)});
                // Unlike the two calls above, a missing success key counts as success here, so an
                // object service that returns nothing is not an error.
                Boolean isSuccess = MapUtils.getBoolean(tempResult, "success", Boolean.TRUE);
                if (!isSuccess) {
                    isAllSuccess = false;
                    messageList.add(MapUtils.getString(tempResult, "message"));
                } else {
                    // Data items lacking a chgrecordid or result are ignored. The rest are stored
                    // in the context against this object's id along with their message.
                    List<Map<String, Object>> data = (List<Map<String, Object>>) MapUtils.getObject(tempResult, "data");
                    if (!CollectionUtils.isEmpty(data)) {
                        long objectId = object.getLong("id");
                        for (Map<String, Object> datum : data) {
                            Long chgRecordId = MapUtils.getLong(datum, "chgrecordid");
                            String dealResult = MapUtils.getString(datum, "result");
                            if (chgRecordId != null && dealResult != null) {
                                String dealMessage = MapUtils.getString(datum, "message");
                                employeeCoordContext.prevBizResult(chgRecordId, objectId, dealResult, dealMessage);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception from one object marks the whole step failed but does not stop the
                // loop.
                isAllSuccess = false;
                LOGGER.info("[{}] beforeGenerate error. Exception message : {}", entry.getKey(), ex.getMessage());
                messageList.add(ex.getMessage());
            }
        }

        // Messages are joined with the platform line separator. With no failures, the result is
        // success with null data and null message.
        if (!isAllSuccess) {
            return error(null, messageList.stream().collect(Collectors.joining(System.lineSeparator())));
        } else {
            return success(null, null);
        }
    }

    /**
     * Builds the result map that callers read through its success, data and message keys; success
     * below has the same shape with success true.
     */
    private Map<String, Object> error(Object data, String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

    private Map<String, Object> success(Object data, String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

    @Override
    protected void beforeVerifBillSave(DynamicObject[] verifBills, VerifBillStageEnum stage, EmployeeCoordContext context) {
        // Only the two stages below change bills, but every stage, the default included, still
        // reaches the base class call at the end.
        switch (stage) {
            case AFTER_CREATE:
                // 若无需处理，则处理方式设置为无需处理
                for (DynamicObject verifBill : verifBills) {
                    // Copies the ids of employeev, assignment and empposorgrel into the
                    // sal-prefixed fields, and the rule parameter into coordruleparam1.
                    verifBill.set("salemployeev", verifBill.getLong("employeev.id"));
                    verifBill.set("salassignment", verifBill.getLong("assignment.id"));
                    verifBill.set("salempposorgrel", verifBill.getLong("empposorgrel.id"));
                    verifBill.set("coordruleparam1", verifBill.get("coordruleparam"));
                    if ("9".equalsIgnoreCase(verifBill.getString("dealresult"))) {
                        verifBill.set("dealway", VerifBillDealWayEnum.NO_NEED.getValue());
                    }
                }
                break;
            case AFTER_STRATEGY_EXECUTE:
                LOGGER.info("[coord] AFTER_STRATEGY_EXECUTE verifBills.length()={}", verifBills.length);
                for (DynamicObject verifBill : verifBills) {
                    String group = verifBill.getString("group");
                    String dealResult = verifBill.getString("dealresult");
                    LOGGER.info("[verifBillId={}] group = {}, chgevent = {}, oldempnumber = {}, revokedbillid = {},"
                            + " dealresult = {}, employeev.isdeleted = {}",
                        verifBill.getLong("id"), verifBill.getString("group"),
                        getBasedataLongId(verifBill, "coordruleparam.chgevent_z"), verifBill.getString("employeev.oldempnumber"),
                        verifBill.getLong("revokedbillid"), verifBill.getString("dealresult"), verifBill.getBoolean("employeev.isdeleted"));
                    // Only bills in group 9990_S whose deal result is not the no-need value get a
                    // deal way here; other bills keep the one they had.
                    if ("9990_S".equalsIgnoreCase(group) && !VerifBillDealResultEnum.NO_NEED.getValue().equals(dealResult)) {
                        // Auto deal needs all three: change event id 1010, a deleted employee
                        // version and a non-zero revokedbillid. Missing any one gives manual deal.
                        if (getBasedataLongId(verifBill, "coordruleparam.chgevent_z") == 1010L && verifBill.getBoolean("employeev.isdeleted")
                                && verifBill.getLong("revokedbillid") != 0) {
                            LOGGER.info("[verifBillId={}] 9990_S auto deal verif bill", verifBill.getLong("id"));
                            verifBill.set("dealway", VerifBillDealWayEnum.AUTO_DEAL.getValue());
                        } else {
                            LOGGER.info("[verifBillId={}] 9990_S manual deal verif bill", verifBill.getLong("id"));
                            verifBill.set("dealway", VerifBillDealWayEnum.MANUAL_DEAL.getValue());
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Runs after the switch, so the base class sees the fields set above.
        super.beforeVerifBillSave(verifBills, stage, context);
    }

    /**
     * Reads a base data field as an id. A Long is returned as is and a DynamicObject gives its id.
     * A null object, an empty name, a null value or any other type gives 0, so comparisons such as
     * == 1010L never meet null.
     */
    private Long getBasedataLongId(DynamicObject object, String fieldName) {
        if (object == null || StringUtils.isEmpty(fieldName)) {
            return 0L;
        }
        Object value = object.get(fieldName);
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        } else {
            return 0L;
        }
    }
}

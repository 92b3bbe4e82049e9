// Stand-in for the HR base's employee coordination service: the plain flow of one scene. It loads the scene's change
// records not yet verified (hrcs_empcoordchgrecord without a hrcs_empcoordverifbill of the scene), builds the context with the
// scene's coordination objects (hrcs_coordbizobject), calls beforeGenerate (a failure stops the run with its message),
// creates one verification bill per record (dealresult from the objects' answers: no need when all said so; a no-need
// record still gets its bill, which keeps the answer and its message, marks the record as verified and is what the
// scene's service turns into deal way "no need" at AFTER_CREATE), hands them to beforeVerifBillSave(AFTER_CREATE),
// saves, runs the rule strategy (the scene's hrcs_coordrule rows tested on each bill's rule parameter row, entity
// ruleParamEntityName(); no rule = manual deal; no-need bills are skipped), hands them to
// beforeVerifBillSave(AFTER_STRATEGY_EXECUTE) and saves again.
package kd.hr.hbp.business.coordination.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Settings;

public abstract class AbstractEmployeeCoordService {

    private static final Log LOGGER = LogFactory.getLog(AbstractEmployeeCoordService.class);
    private static final String RECORD_FIELDS = "id, employee, employeev, assignment, empposorgrel, group, chgevent, revokedbillid, entryentity";

    public abstract String coordAppId();

    public abstract String coordCloudId();

    public abstract String sceneNumber();

    protected abstract String ruleParamEntityName();

    protected abstract Map<String, Object> beforeGenerate(DynamicObject[] changedRecords, EmployeeCoordContext context);

    protected void beforeVerifBillSave(DynamicObject[] verifBills, VerifBillStageEnum stage, EmployeeCoordContext context) {
    }

    /** The service registered for the scene in the module settings ("coordinationScenes"). */
    public static AbstractEmployeeCoordService ofScene(String sceneNumber) {
        String className = (String) Settings.binding("coordinationScenes", sceneNumber);
        if (className == null) {
            throw new KDBizException("No coordination service for scene " + sceneNumber);
        }
        try {
            return (AbstractEmployeeCoordService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Runs the flow; answers {success, message, data: the saved verification bills}. */
    public Map<String, Object> generate() {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hrcs_empcoordverifbill");
        Set<Long> verified = new HashSet<>();
        for (DynamicObject bill : billHelper.query("chgrecord", new QFilter[]{new QFilter("scene", "=", sceneNumber())})) {
            verified.add(bill.getLong("chgrecord.id"));
        }
        List<DynamicObject> pending = new ArrayList<>();
        for (DynamicObject record : new SWCDataServiceHelper("hrcs_empcoordchgrecord").load(RECORD_FIELDS, new QFilter[0])) {
            if (!verified.contains(record.getLong("id"))) {
                pending.add(record);
            }
        }
        DynamicObject[] records = pending.toArray(new DynamicObject[0]);
        if (records.length == 0) {
            return result(true, "No change records to verify.", new DynamicObject[0]);
        }
        EmployeeCoordContext context = new EmployeeCoordContext();
        for (DynamicObject object : new SWCDataServiceHelper("hrcs_coordbizobject").query("id, number, coordservice, bizapp",
                new QFilter[]{new QFilter("scene", "=", sceneNumber())})) {
            context.getCoordObjectMap().put(object.getString("number"), object);
        }
        Map<String, Object> prepared = beforeGenerate(records, context);
        if (prepared != null && Boolean.FALSE.equals(prepared.get("success"))) {
            LOGGER.info("[coord] scene {} stopped before generation: {}", sceneNumber(), prepared.get("message"));
            return result(false, (String) prepared.get("message"), new DynamicObject[0]);
        }
        DynamicObject[] bills = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            bills[i] = createBill(billHelper, records[i], context);
        }
        beforeVerifBillSave(bills, VerifBillStageEnum.AFTER_CREATE, context);
        billHelper.save(bills);
        executeStrategy(bills);
        beforeVerifBillSave(bills, VerifBillStageEnum.AFTER_STRATEGY_EXECUTE, context);
        billHelper.save(bills);
        return result(true, "", bills);
    }

    private DynamicObject createBill(SWCDataServiceHelper billHelper, DynamicObject record, EmployeeCoordContext context) {
        SWCDataServiceHelper paramHelper = new SWCDataServiceHelper(ruleParamEntityName());
        DynamicObject ruleParam = paramHelper.generateEmptyDynamicObject();
        ruleParam.set("chgevent_z", record.getLong("chgevent"));
        ruleParam.set("group_z", record.getString("group"));
        paramHelper.save(new DynamicObject[]{ruleParam});
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        bill.set("scene", sceneNumber());
        bill.set("chgrecord", record);
        for (String field : new String[]{"employee", "employeev", "assignment", "empposorgrel"}) {
            bill.set(field, record.get(field));
        }
        bill.set("group", record.getString("group"));
        bill.set("revokedbillid", record.getLong("revokedbillid"));
        bill.set("coordruleparam", ruleParam);
        StringBuilder message = new StringBuilder();
        Map<Long, String[]> answers = context.getPrevBizResults(record.getLong("id"));
        boolean allNoNeed = !answers.isEmpty();
        for (String[] answer : answers.values()) {
            allNoNeed &= VerifBillDealResultEnum.NO_NEED.getValue().equals(answer[0]);
            if (answer[1] != null && !answer[1].isEmpty()) {
                message.append(message.length() == 0 ? "" : System.lineSeparator()).append(answer[1]);
            }
        }
        bill.set("dealresult", (allNoNeed ? VerifBillDealResultEnum.NO_NEED : VerifBillDealResultEnum.PENDING).getValue());
        bill.set("message", message.toString());
        return bill;
    }

    /** Sets each bill's deal way from the first of the scene's rules that its rule parameter row meets. */
    private void executeStrategy(DynamicObject[] bills) {
        DynamicObject[] rules = new SWCDataServiceHelper("hrcs_coordrule").query("id, param, value, dealway",
                new QFilter[]{new QFilter("scene", "=", sceneNumber())}, "seq");
        Map<Long, DynamicObject> params = new HashMap<>(16);
        List<Long> paramIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            paramIds.add(bill.getLong("coordruleparam.id"));
        }
        for (DynamicObject param : new SWCDataServiceHelper(ruleParamEntityName()).query("id, chgevent_z, group_z",
                new QFilter[]{new QFilter("id", "in", paramIds)})) {
            params.put(param.getLong("id"), param);
        }
        for (DynamicObject bill : bills) {
            if (VerifBillDealResultEnum.NO_NEED.getValue().equals(bill.getString("dealresult"))) {
                continue;
            }
            DynamicObject param = params.get(bill.getLong("coordruleparam.id"));
            String dealWay = VerifBillDealWayEnum.MANUAL_DEAL.getValue();
            for (DynamicObject rule : rules) {
                String field = rule.getString("param");
                if (field == null || field.isEmpty() || param != null && Objects.equals(rule.getString("value"), param.getString(field))) {
                    dealWay = rule.getString("dealway");
                    break;
                }
            }
            bill.set("dealway", dealWay);
        }
    }

    private static Map<String, Object> result(boolean success, String message, DynamicObject[] bills) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        result.put("data", bills);
        return result;
    }
}

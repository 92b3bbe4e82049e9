// Stand-in for the salary app's (hsas) business-data service IBizDataService: keeps the business data pushed to
// payroll in hsas_bizdata, refusing data of an employee without a salary file (hsas_salaryfile), and deletes,
// rolls back, updates and reports on what it holds. Answers per code: status "1" done, else "0" with an errorcode.
package standin.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HsasBizDataService {

    /** Error codes of the answers: no salary file for the employee; the code is not held; the data is already used. */
    static final String NO_SALARY_FILE = "1032";
    static final String NOT_HELD = "1039";
    static final String USED = "2021";

    private final SWCDataServiceHelper bizData = new SWCDataServiceHelper("hsas_bizdata");

    public Map<String, Object> synBizData(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> item : list(param, "data")) {
            String code = (String) item.get("bizdatacode");
            long salaryFileId = salaryFileOf(toLong(item.get("empposorgrelid")));
            if (salaryFileId == 0L) {
                result.add(answer(code, NO_SALARY_FILE, "The employee has no salary file."));
                continue;
            }
            DynamicObject row = held(code, item.get("bizitemid"));
            if (row == null) {
                row = bizData.generateEmptyDynamicObject();
                row.set("bizdatacode", code);
            }
            row.set("salaryfile", salaryFileId);
            row.set("empposorgrel", toLong(item.get("empposorgrelid")));
            row.set("bizitem", toLong(item.get("bizitemid")));
            row.set("payrollgrp", toLong(item.get("calpayrollid")));
            row.set("bizdatarecord", toLong(item.get("bizdatarecord")));
            row.set("value", item.get("value") == null ? null : String.valueOf(item.get("value")));
            row.set("startdate", item.get("startdate"));
            row.set("enddate", item.get("enddate"));
            row.set("batchcode", item.get("batchcode"));
            row.set("srcsystem", item.get("srcsystem"));
            rows.add(row);
            result.add(answer(code, null, null));
        }
        bizData.save(rows.toArray(new DynamicObject[0]));
        return reply(result);
    }

    public Map<String, Object> delBizData(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list(param, "data")) {
            String code = (String) item.get("bizdatacode");
            DynamicObject row = held(code, item.get("bizitemid"));
            if (row == null) {
                result.add(answer(code, NOT_HELD, "The business data is not held."));
            } else if (row.getLong("usageperiod") != 0L) {
                result.add(answer(code, USED, "The business data is used in a payroll period."));
            } else {
                bizData.delete(new Object[]{row.getPkValue()});
                result.add(answer(code, null, null));
            }
        }
        return reply(result);
    }

    /** Rolls back cyclic data: as delBizData, the data leaves payroll. */
    public Map<String, Object> rollBackBizData(Map<String, Object> param) {
        return delBizData(param);
    }

    /** Each code's usage period id (Long), or Integer -1 when the code is not held or not yet used. */
    public Map<String, Object> queryUsagePeriod(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list(param, "data")) {
            DynamicObject row = held((String) item.get("bizdatacode"));
            Map<String, Object> one = new HashMap<>(4);
            one.put("bizdatacode", item.get("bizdatacode"));
            one.put("usageperiod", row == null || row.getLong("usageperiod") == 0L ? (Object) Integer.valueOf(-1) : (Object) row.getLong("usageperiod"));
            result.add(one);
        }
        return reply(result);
    }

    /** Each code's usage count; 0 when the code is not held. */
    public Map<String, Object> queryUsageCount(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list(param, "data")) {
            DynamicObject row = held((String) item.get("bizdatacode"));
            Map<String, Object> one = new HashMap<>(4);
            one.put("bizdatacode", item.get("bizdatacode"));
            one.put("usagecount", row == null ? 0 : row.getInt("usagecount"));
            result.add(one);
        }
        return reply(result);
    }

    /** Ends each held code's data on the given date (bsled). */
    public Map<String, Object> updateBlsed(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list(param, "data")) {
            String code = (String) item.get("bizdatacode");
            DynamicObject row = held(code, item.get("bizitemid"));
            if (row == null) {
                result.add(answer(code, NOT_HELD, "The business data is not held."));
                continue;
            }
            row.set("enddate", item.get("bsled"));
            bizData.update(new DynamicObject[]{row});
            result.add(answer(code, null, null));
        }
        return reply(result);
    }

    private DynamicObject held(String code) {
        return held(code, null);
    }

    /** The data held under the code, for that item when one is given (a horizontal record's items share its code). */
    private DynamicObject held(String code, Object bizItemId) {
        QFilter filter = new QFilter("bizdatacode", "=", code);
        if (toLong(bizItemId) != 0L) {
            filter.and(new QFilter("bizitem", "=", toLong(bizItemId)));
        }
        return bizData.queryOne("id, bizdatacode, usageperiod, usagecount, enddate", new QFilter[]{filter});
    }

    /** The salary file of the employment relation's employee, 0 when there is none. */
    private static long salaryFileOf(long empPosOrgRelId) {
        DynamicObject rel = new SWCDataServiceHelper("hsbs_empposorgrel").queryOne("employee", new QFilter[]{new QFilter("id", "=", empPosOrgRelId)});
        if (rel == null || rel.getLong("employee.id") == 0L) {
            return 0L;
        }
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne("id",
                new QFilter[]{new QFilter("employee", "=", rel.getLong("employee.id"))});
        return file == null ? 0L : file.getLong("id");
    }

    private static Map<String, Object> answer(String code, String errorCode, String errorMsg) {
        Map<String, Object> one = new HashMap<>(4);
        one.put("bizdatacode", code);
        one.put("status", errorCode == null ? "1" : "0");
        if (errorCode != null) {
            one.put("errorcode", errorCode);
            one.put("errormsg", errorMsg);
        }
        return one;
    }

    private static Map<String, Object> reply(List<Map<String, Object>> result) {
        Map<String, Object> reply = new HashMap<>(4);
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("result", result);
        return reply;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> param, String key) {
        Object value = param == null ? null : param.get(key);
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    static long toLong(Object value) {
        return DynamicObject.toLong(value);
    }
}

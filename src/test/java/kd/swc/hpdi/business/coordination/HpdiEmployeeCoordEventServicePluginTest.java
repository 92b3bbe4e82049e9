/*
 * Raises hpdi_empcoordination_event and checks the verification bills in hrcs_empcoordverifbill
 * made from employee coordination change records. The seed registers coordination object
 * hsas_salaryfile, in app HSAS of cloud SWC, for scene hpdi_empcoordination; employee 1 has a
 * salary file and a primary employment relation in company 501. The first test expects a prepared
 * bill for employee 1 and a no-need bill for employee 2. The second expects a change record whose
 * employee has no primary relation to fail the scheduled task with no bill saved.
 */
package kd.swc.hpdi.business.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class HpdiEmployeeCoordEventServicePluginTest {

    /**
     * The change record, deal result and way, both rule-parameter references, the salary-side
     * employee version, assignment and relation, and the message are read back from each bill.
     */
    private static final String BILL_FIELDS = "id, chgrecord, dealresult, dealway, coordruleparam, coordruleparam1, "
            + "salemployeev, salassignment, salempposorgrel, message";

    @BeforeEach
    void seed() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hrpi_employee':[{'id':1,'empnumber':'E001'},{'id':2,'empnumber':'E002'}],"
                + "'hrpi_assignment':[{'id':21},{'id':22}],"
                + "'hrpi_empposorgrel':[{'id':31,'employee':1,'isprimary':true,'company':501}],"
                + "'bos_entityobject':[{'id':90,'number':'hrpi_employee'}],"
                + "'bos_devportal_bizcloud':[{'id':70,'number':'SWC'}],'bos_devportal_bizapp':[{'id':71,'number':'HSAS','bizcloud':70}],"
                + "'hrcs_coordbizobject':[{'id':10,'number':'hsas_salaryfile','bizapp':71,'coordservice':'ISalaryFileCoordService',"
                + "'scene':'hpdi_empcoordination'}],"
                + "'hsas_salaryfile':[{'id':40,'employee':1}],"
                + "'hrcs_empcoordchgrecord':[{'id':1001,'employee':1,'employeev':1,'assignment':21,'empposorgrel':31,'group':'9990_S',"
                + "'entryentity':[{'dataid':1,'chgentity':90}]}]}"));
    }

    @Test
    void eventPreparesTheBillsOfTheChangedEmployees() {
        // Employee 2 gets a primary relation and a change record but no salary file.
        Store.seed(JSON.parseObject("{'hrpi_empposorgrel':[{'id':32,'employee':2,'isprimary':true}],"
                + "'hrcs_empcoordchgrecord':[{'id':1002,'employee':2,'employeev':2,'assignment':22,'empposorgrel':32,'group':'9990_S',"
                + "'entryentity':[{'dataid':2,'chgentity':90}]}]}"));
        Host.raiseEvent("hpdi_empcoordination_event", JSON.parseObject("{}"));
        Host.drain();

        assertTrue(Host.failures().isEmpty(), String.valueOf(Host.failures()));
        // Both employees are written to hsbs_employee, and employee 1 gets a pcs_costempcfg row
        // holding company 501 from its primary relation.
        assertEquals(2, new SWCDataServiceHelper("hsbs_employee").query("id", new QFilter[0]).length);
        assertEquals(501L, new SWCDataServiceHelper("pcs_costempcfg").queryOne("company",
                new QFilter[]{new QFilter("employee", "=", 1L)}).getLong("company.id"));
        SWCDataServiceHelper bills = new SWCDataServiceHelper("hrcs_empcoordverifbill");
        DynamicObject prepared = bills.queryOne(BILL_FIELDS, new QFilter[]{new QFilter("dealresult", "!=", "9")});
        // The prepared bill copies employee version, assignment and relation from change record
        // 1001, points both rule-parameter fields at the same record, and has deal way 2.
        assertEquals(1001L, prepared.getLong("chgrecord.id"));
        assertEquals(1L, prepared.getLong("salemployeev"));
        assertEquals(21L, prepared.getLong("salassignment"));
        assertEquals(31L, prepared.getLong("salempposorgrel"));
        assertEquals(prepared.getLong("coordruleparam.id"), prepared.getLong("coordruleparam1.id"));
        assertEquals("2", prepared.getString("dealway"));
        // the employee the salary file object has no data of: answered "no need", kept out of the deal
        DynamicObject noNeed = bills.queryOne(BILL_FIELDS, new QFilter[]{new QFilter("dealresult", "=", "9")});
        assertEquals(1002L, noNeed.getLong("chgrecord.id"));
        assertEquals("9", noNeed.getString("dealway"));
        assertTrue(noNeed.getString("message").contains("hsas_salaryfile"));
    }

    @Test
    void failingBeforeGenerateStopsTheRunWithItsMessage() {
        // Change record 1002 has no assignment or relation, and employee 2 has no primary relation
        // in this test.
        Store.seed(JSON.parseObject("{'hrcs_empcoordchgrecord':[{'id':1002,'employee':2,'group':'9990_S',"
                + "'entryentity':[{'dataid':2,'chgentity':90}]}]}"));
        Host.raiseEvent("hpdi_empcoordination_event", JSON.parseObject("{}"));
        Host.drain();

        List<Throwable> failures = Host.failures();
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).getMessage().contains("Employee 2 has no primary employment relation."), failures.get(0).getMessage());
        // The failure marks the sch_task FAILED, and no bill is saved at all, not even the one for
        // employee 1.
        assertEquals("FAILED", new SWCDataServiceHelper("sch_task").queryOne("status", new QFilter[0]).getString("status"));
        assertEquals(0, new SWCDataServiceHelper("hrcs_empcoordverifbill").query("id", new QFilter[0]).length);
    }
}
